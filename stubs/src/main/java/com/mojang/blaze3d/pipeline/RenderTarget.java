// Stand-in for Minecraft's RenderTarget: a real framebuffer with a colour and a depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
    public final int width;
    public final int height;
    public final int frameBufferId;
    private final GlTexture color;
    private final GlTexture depth;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        color = new GlTexture(GpuFormat.RGBA8_UNORM, width, height, 1);
        depth = new GlTexture(GpuFormat.D32_FLOAT, width, height, 1);
        frameBufferId = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color.glId(), 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth.glId(), 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public GpuTexture getColorTexture() {
        return color;
    }

    public GpuTexture getDepthTexture() {
        return depth;
    }

    public int getColorTextureId() {
        return color.glId();
    }

    public int getDepthTextureId() {
        return depth.glId();
    }
}
