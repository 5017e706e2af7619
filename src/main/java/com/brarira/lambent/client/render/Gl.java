/*
 * Brackets the light passes' GL work and forwards single state changes to GlStateManager, while
 * clearColor and clearDepth go straight to GL11. begin saves the bound program and resets
 * samplers, scissor and unpack settings; end unbinds the vertex array, array buffer and
 * framebuffer, restores the saved program and leaves texture unit 0 active. A depth counter lets
 * begin and end pairs nest, with only the outermost pair touching state.
 */
package com.brarira.lambent.client.render;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

// Thin wrapper over the GL state used by the light passes.
final class Gl {
    /**
     * Texture units 0 to 8, the ones releaseSamplers clears.
     */
    static final int UNITS = 9;

    private static int program;
    private static int depth;

    private Gl() {
    }

    // Only the outermost call saves the current program and clears samplers, scissor and unpack state;
    // nested calls just count depth.
    static void begin() {
        if (depth++ > 0) {
            return;
        }
        program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        releaseSamplers();
        GlStateManager._disableScissorTest();
        // Zeroed unpack settings make texture uploads read tightly packed rows from the start of
        // the data.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
    }

    // Unbinds any sampler object from the texture units we use.
    static void releaseSamplers() {
        for (int unit = 0; unit < UNITS; unit++) {
            // With sampler 0 bound, each texture's own filtering and wrap settings apply again.
            GL33.glBindSampler(unit, 0);
        }
    }

    static void end() {
        // An end without a matching begin drives depth to 0 or below, still restores state and
        // resets the counter to 0.
        if (--depth > 0) {
            return;
        }
        depth = 0;
        GlStateManager._glBindVertexArray(0);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        // Puts back the program that was current at the outermost begin.
        GlStateManager._glUseProgram(program);
        GlStateManager._disableScissorTest();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    static void bindTexture(int id) {
        GlStateManager._bindTexture(id);
    }

    static void depthMask(boolean mask) {
        GlStateManager._depthMask(mask);
    }

    static void enableDepthTest() {
        GlStateManager._enableDepthTest();
    }

    static void disableDepthTest() {
        GlStateManager._disableDepthTest();
    }

    static void depthFunc(int func) {
        GlStateManager._depthFunc(func);
    }

    static void enableBlend() {
        GlStateManager._enableBlend(0);
    }

    static void disableBlend() {
        GlStateManager._disableBlend(0);
    }

    // The same factors for color and alpha.
    static void blendFunc(int source, int dest) {
        GlStateManager._blendFuncSeparate(source, dest, source, dest);
    }

    static void blendFuncSeparate(int sourceColor, int destColor, int sourceAlpha, int destAlpha) {
        GlStateManager._blendFuncSeparate(sourceColor, destColor, sourceAlpha, destAlpha);
    }

    // Ordinary alpha blending: source alpha over the color, one plus inverse source alpha for alpha.
    static void defaultBlendFunc() {
        GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    static void enableCull() {
        GlStateManager._enableCull();
    }

    static void disableCull() {
        GlStateManager._disableCull();
    }

    static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        // Packs the four flags into a bit mask, red 1, green 2, blue 4, alpha 8; colour without
        // alpha gives 7.
        GlStateManager._colorMask((red ? 1 : 0) | (green ? 2 : 0) | (blue ? 4 : 0) | (alpha ? 8 : 0));
    }

    static void viewport(int x, int y, int width, int height) {
        GlStateManager._viewport(x, y, width, height);
    }

    static void clearColor(float red, float green, float blue, float alpha) {
        GL11.glClearColor(red, green, blue, alpha);
    }

    static void clearDepth(double value) {
        GL11.glClearDepth(value);
    }

    static void clear(int mask) {
        GlStateManager._clear(mask);
    }
}
