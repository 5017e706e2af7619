// Stand-in for Minecraft's GlStateManager: forwards each call to LWJGL.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Each call here goes straight to OpenGL. Minecraft's GlStateManager keeps the last blend, depth,
 * cull, scissor and texture binding state and skips calls that would not change it.
 */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void _bindTexture(int id) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }

    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    public static void _deleteTexture(int id) {
        GL11.glDeleteTextures(id);
    }

    public static void _pixelStore(int name, int value) {
        GL11.glPixelStorei(name, value);
    }

    public static void _blendFuncSeparate(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcColor, dstColor, srcAlpha, dstAlpha);
    }

    public static void _enableBlend(int buffer) {
        GL30.glEnablei(GL11.GL_BLEND, buffer);
    }

    public static void _disableBlend(int buffer) {
        GL30.glDisablei(GL11.GL_BLEND, buffer);
    }

    public static void _clear(int mask) {
        GL11.glClear(mask);
    }

    public static void _colorMask(int mask) {
        GL11.glColorMask((mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
    }

    public static void _depthFunc(int func) {
        GL11.glDepthFunc(func);
    }

    public static void _depthMask(boolean mask) {
        GL11.glDepthMask(mask);
    }

    public static void _enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void _disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void _enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void _disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void _enableScissorTest() {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    public static void _disableScissorTest() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        GL11.glScissor(x, y, width, height);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    public static int glGenFramebuffers() {
        return GL30.glGenFramebuffers();
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        GL30.glDeleteFramebuffers(framebuffer);
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
        GL30.glFramebufferTexture2D(target, attachment, textureTarget, texture, level);
    }

    public static void _glBlitFrameBuffer(int x0, int y0, int x1, int y1, int dx0, int dy0, int dx1, int dy1,
                                          int mask, int filter) {
        GL30.glBlitFramebuffer(x0, y0, x1, y1, dx0, dy0, dx1, dy1, mask, filter);
    }
}
