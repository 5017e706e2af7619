// Stand-in for Minecraft's GpuFormat: texture formats, with their GL equivalents.
package com.mojang.renderpearl.api;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public enum GpuFormat {
    RGBA8_UNORM(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE),
    D32_FLOAT(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);

    public final int internalFormat;
    public final int pixelFormat;
    public final int type;

    GpuFormat(int internalFormat, int pixelFormat, int type) {
        this.internalFormat = internalFormat;
        this.pixelFormat = pixelFormat;
        this.type = type;
    }

    public boolean hasStencilAspect() {
        return false;
    }
}
