// Stand-in for Minecraft's RenderPass: records its scissor and how many draws ran in it.
package com.mojang.renderpearl.api.commands;

public class RenderPass implements AutoCloseable {
    public final int[] scissor = new int[4];
    public int draws;

    /**
     * The stub only records the box; Minecraft's pass applies it.
     */
    public void enableScissor(int x, int y, int width, int height) {
        scissor[0] = x;
        scissor[1] = y;
        scissor[2] = width;
        scissor[3] = height;
    }

    @Override
    public void close() {
    }
}
