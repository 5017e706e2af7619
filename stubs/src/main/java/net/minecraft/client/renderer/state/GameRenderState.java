// Stand-in for Minecraft's GameRenderState: the frame's render state.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
    public final LightmapRenderState lightmapRenderState = new LightmapRenderState();
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
