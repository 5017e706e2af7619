// Stand-in for Minecraft's RenderSystem: the device, the render thread and the projection/model-view state.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f SAVED_PROJECTION = new Matrix4f();
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static ProjectionType savedProjectionType = ProjectionType.PERSPECTIVE;
    private static Thread renderThread;

    private RenderSystem() {
    }

    /** Called by the host on the thread that holds the GL context. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void setProjectionMatrix(Matrix4fc projection, ProjectionType type) {
        PROJECTION.set(projection);
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        SAVED_PROJECTION.set(PROJECTION);
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() {
        PROJECTION.set(SAVED_PROJECTION);
        projectionType = savedProjectionType;
    }

    /**
     * This stub binds nothing; Minecraft's bindDefaultUniforms attaches the shared uniform
     * buffers, such as the projection one, to the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }
}
