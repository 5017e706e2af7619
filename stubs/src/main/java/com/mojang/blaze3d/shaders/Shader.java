// Stand-in for the older Minecraft Shader: a linked program and its stages.
package com.mojang.blaze3d.shaders;

public interface Shader {
    int getId();

    Program getVertexProgram();

    Program getFragmentProgram();
}
