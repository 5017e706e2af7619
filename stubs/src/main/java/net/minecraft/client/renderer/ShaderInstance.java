// Stand-in for the older Minecraft ShaderInstance: a core shader program.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Shader;

public class ShaderInstance implements Shader {
    private final int id;
    private final Program vertex;
    private final Program fragment;

    /**
     * Only holds the given id and programs, where Minecraft's loads them from resources.
     */
    public ShaderInstance(int id, Program vertex, Program fragment) {
        this.id = id;
        this.vertex = vertex;
        this.fragment = fragment;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Program getVertexProgram() {
        return vertex;
    }

    @Override
    public Program getFragmentProgram() {
        return fragment;
    }
}
