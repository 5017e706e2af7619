// Stand-in for NeoForge's RenderLevelStageEvent: a point in level rendering, with the frame's matrices.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4fc;

/**
 * Only AfterLevel extends this here; NeoForge has a subclass for each stage, such as AfterSky.
 */
public abstract class RenderLevelStageEvent extends Event {
    private final Matrix4fc modelView;
    private final Matrix4fc projection;
    private final Camera camera;
    private final float partialTick;

    protected RenderLevelStageEvent(Matrix4fc modelView, Matrix4fc projection, Camera camera, float partialTick) {
        this.modelView = modelView;
        this.projection = projection;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Matrix4fc getModelViewMatrix() {
        return modelView;
    }

    public Matrix4fc getProjectionMatrix() {
        return projection;
    }

    public Camera getCamera() {
        return camera;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** After the whole level has been drawn. */
    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(Matrix4fc modelView, Matrix4fc projection, Camera camera, float partialTick) {
            super(modelView, projection, camera, partialTick);
        }
    }
}
