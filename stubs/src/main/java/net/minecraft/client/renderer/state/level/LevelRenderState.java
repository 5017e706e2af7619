// Stand-in for Minecraft's LevelRenderState: the level's part of the frame's render state.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
