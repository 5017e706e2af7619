/*
 * Manages GL framebuffers in two ways. Each instance owns a color texture, an optional float depth
 * texture and an FBO, and resize() rebuilds all three when the size changes. The static part keeps
 * one cached FBO over the main RenderTarget's textures and rebuilds it when either texture object
 * changes or the color texture is closed. Both bindWrite methods bind for drawing and can set a
 * matching viewport.
 */
package com.brarira.lambent.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * An owned GL framebuffer with a color texture and optional depth.
 */
final class Target {

    /**
     * The color texture's internal format; RGBA and unsigned byte in create() only describe the
     * null upload.
     */
    final int format;
    private final boolean hasDepth;
    int width, height;
    /**
     * -1 marks an object not allocated, which destroy() checks.
     */
    int fbo = -1, color = -1, depth = -1;

    Target(int width, int height, int format, boolean hasDepth) {
        this.format = format;
        this.hasDepth = hasDepth;
        create(width, height);
    }

    private void create(int w, int h) {
        width = w;
        height = h;

        // Color is filtered linearly; depth uses nearest filtering.
        color = texture(format, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, w, h, GL11.GL_LINEAR);
        if (hasDepth) depth = texture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT,
                GL11.GL_FLOAT, w, h, GL11.GL_NEAREST);

        fbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, color, 0);
        if (hasDepth) {
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depth, 0);
        }
        // Leaves framebuffer 0 bound, whatever was bound before the call.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Uses unit 0 and leaves texture 0 bound there.
     */
    static int texture(int format, int pixelFormat, int type, int w, int h, int filter) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        // A null pointer allocates storage without uploading anything, so the contents start
        // undefined.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, w, h, 0,
                pixelFormat, type, (ByteBuffer) null);
        GlStateManager._bindTexture(0);
        return id;
    }

    void resize(int w, int h) {
        // Any other size deletes and reallocates everything: ids change and contents are lost.
        if (w == width && h == height) return;
        destroy();
        create(w, h);
    }

    void bindWrite(boolean viewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        if (viewport) {
            GlStateManager._viewport(0, 0, width, height);
        }
    }

    void destroy() {
        if (fbo >= 0) GlStateManager._glDeleteFramebuffers(fbo);
        if (color >= 0) GlStateManager._deleteTexture(color);
        if (depth >= 0) GlStateManager._deleteTexture(depth);
        fbo = color = depth = -1;
    }

    // -- vanilla's target --

    /** A framebuffer over vanilla's main target textures, rebuilt whenever
     * those textures change or are closed. */
    private static int mainFbo = -1;
    /**
     * Compared by identity to decide whether mainFbo still fits.
     */
    private static GpuTexture mainColor, mainDepth;

    static int colorId(RenderTarget target) {
        GpuTexture t = target.getColorTexture();
        // Returns 0 when the target has no texture.
        return t == null ? 0 : ((GlTexture) t).glId();
    }

    static int depthId(RenderTarget target) {
        GpuTexture t = target.getDepthTexture();
        return t == null ? 0 : ((GlTexture) t).glId();
    }

    static int fbo(RenderTarget target) {
        GpuTexture c = target.getColorTexture();
        GpuTexture d = target.getDepthTexture();
        // Reused only while both texture objects are the same ones and the color texture is
        // present and still open.
        if (mainFbo >= 0 && c == mainColor && d == mainDepth
                && c != null && !c.isClosed()) return mainFbo;

        if (mainFbo >= 0) GlStateManager._glDeleteFramebuffers(mainFbo);
        mainColor = c;
        mainDepth = d;

        mainFbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorId(target), 0);
        if (d != null) {
            // A depth format with stencil is attached to the combined depth-stencil point.
            boolean stencil = d.getFormat().hasStencilAspect();
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                    stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depthId(target), 0);
        }
        // When rebuilt, mainFbo is left bound; the cached path binds nothing.
        return mainFbo;
    }

    static void bindWrite(RenderTarget target, boolean viewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo(target));
        if (viewport) {
            GlStateManager._viewport(0, 0, target.width, target.height);
        }
    }

    /**
     * Forces the next fbo() call to build a fresh framebuffer.
     */
    static void releaseMain() {
        if (mainFbo >= 0) GlStateManager._glDeleteFramebuffers(mainFbo);
        mainFbo = -1;
        mainColor = mainDepth = null;
    }
}
