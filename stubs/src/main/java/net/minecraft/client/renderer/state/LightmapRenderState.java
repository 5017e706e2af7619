// Stand-in for Minecraft's LightmapRenderState: what the lightmap is made from this frame.
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

public class LightmapRenderState {
    public float skyFactor = 1.0F;
    public float nightVisionEffectIntensity;
    public final Vector3f nightVisionColor = new Vector3f(1.0F);
    public final Vector3f ambientColor = new Vector3f(0.04F);
    public final Vector3f skyLightColor = new Vector3f(1.0F);
    public float bossOverlayWorldDarkening;
    public float darknessEffectScale;
    public float brightness = 0.5F;
}
