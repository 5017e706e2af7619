// Stand-in for the older Minecraft ProgramManager: links shaders.
package com.mojang.blaze3d.shaders;

import org.lwjgl.opengl.GL20;

public final class ProgramManager {
    private ProgramManager() {
    }

    /**
     * This stub only links; Minecraft's ProgramManager also attaches the shader's stages first and
     * logs a warning when linking fails.
     */
    public static void linkShader(Shader shader) {
        GL20.glLinkProgram(shader.getId());
    }
}
