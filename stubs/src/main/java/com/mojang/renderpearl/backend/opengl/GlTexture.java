// Stand-in for Minecraft's GlTexture: a real OpenGL texture.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(GpuFormat format, int width, int height, int mips) {
        super(format);
        id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mips - 1);
        for (int mip = 0; mip < mips; mip++) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, mip, format.internalFormat, Math.max(1, width >> mip),
                    Math.max(1, height >> mip), 0, format.pixelFormat, format.type, (ByteBuffer) null);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    public int glId() {
        return id;
    }

    @Override
    public void close() {
        if (!isClosed()) {
            GL11.glDeleteTextures(id);
        }
        super.close();
    }
}
