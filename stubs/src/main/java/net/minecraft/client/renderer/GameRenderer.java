// Stand-in for Minecraft's GameRenderer: the main target, camera and frame state, and drawing the level each frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final Matrix4f modelView = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Made by the host once the GL context is current. */
    public void createMainTarget(int width, int height) {
        mainRenderTarget = new RenderTarget(width, height);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public FeatureRenderDispatcher featureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    /** The last frame's model-view: the camera's rotation only. */
    public Matrix4f modelViewMatrix() {
        return modelView;
    }

    /** The last frame's projection, mapping near to depth 1 (reversed depth). */
    public Matrix4f projectionMatrix() {
        return projection;
    }

    /**
     * Clears the main target (depth to 0) and, in a world, draws the level from the player's eye.
     * Returns whether a level was drawn.
     */
    public boolean render(float partialTick) {
        // Only the level is drawn here, where Minecraft's render also draws the hand, GUI and
        // screens.
        var level = minecraft.level;
        float day = level == null ? 1.0F : daylight(level.getDayTime());
        LightmapRenderState light = gameRenderState.lightmapRenderState;
        light.skyFactor = 0.2F + 0.8F * day;
        light.skyLightColor.set(0.6F, 0.65F, 1.0F).lerp(new Vector3f(1.0F), day);

        RenderTarget main = mainRenderTarget;
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.frameBufferId);
        GL11.glViewport(0, 0, main.width, main.height);
        Vector3f sky = new Vector3f(0.01F, 0.01F, 0.03F).lerp(new Vector3f(0.47F, 0.65F, 1.0F), day);
        GL11.glClearColor(sky.x, sky.y, sky.z, 1.0F);
        GL11.glClearDepth(0.0);
        GL11.glDepthMask(true);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        if (level == null || minecraft.player == null) {
            return false;
        }

        mainCamera.setup(minecraft.player, partialTick);
        // The projection below has a fixed 70 degree field of view and a 512 block far plane,
        // where Minecraft takes both from the options and render distance.
        gameRenderState.levelRenderState.cameraRenderState.pos = mainCamera.position();
        // A standard perspective with z negated: near lands on +1, far on -1.
        projection.scaling(1.0F, 1.0F, -1.0F)
                .perspective((float) Math.toRadians(70.0), main.width / (float) main.height, 0.05F, 512.0F);
        // Yaw 0 looks along +Z and positive pitch looks down.
        modelView.rotationX((float) Math.toRadians(mainCamera.getXRot()))
                .rotateY((float) Math.toRadians(mainCamera.getYRot() + 180.0F));
        // Every block is lit as full sky light, whatever the level's brightness there.
        minecraft.levelRenderer.renderLevel(level, new Matrix4f(projection).mul(modelView), mainCamera.position(), light(15));
        return true;
    }

    /** 1 at noon (6000), 0 at midnight (18000), 0.5 at sunrise and sunset. */
    private static float daylight(long dayTime) {
        double angle = (dayTime % 24000L) / 24000.0 - 0.25;
        return Mth.clamp((float) Math.cos(angle * 2.0 * Math.PI) * 2.0F + 0.5F, 0.0F, 1.0F);
    }

    /** The lightmap's colour for a sky light level (no block light). */
    private Vector3f light(int sky) {
        LightmapRenderState s = gameRenderState.lightmapRenderState;
        float level = sky / 15.0F;
        float bright = level / (4.0F - 3.0F * level) * s.skyFactor;
        Vector3f c = new Vector3f(s.ambientColor).max(new Vector3f(s.nightVisionColor).mul(s.nightVisionEffectIntensity));
        c.add(new Vector3f(s.skyLightColor).mul(bright));
        float boss = s.bossOverlayWorldDarkening;
        c.mul(1.0F - 0.3F * boss, 1.0F - 0.4F * boss, 1.0F - 0.4F * boss).sub(new Vector3f(s.darknessEffectScale));
        c.set(Mth.clamp(c.x, 0, 1), Mth.clamp(c.y, 0, 1), Mth.clamp(c.z, 0, 1));
        float max = Math.max(c.x, Math.max(c.y, c.z));
        if (max > 0.0F) {
            float inv = 1.0F - max;
            c.lerp(new Vector3f(c).mul((1.0F - inv * inv * inv * inv) / max), s.brightness);
        }
        return c;
    }
}
