// Stand-in for the older Minecraft GlStateManager: forwards each call to LWJGL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    public static void _deleteTexture(int id) {
        GL11.glDeleteTextures(id);
    }
}
