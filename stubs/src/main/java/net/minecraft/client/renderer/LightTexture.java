// Stand-in for the older Minecraft LightTexture: the lightmap and its pixels.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

public class LightTexture {
    private final NativeImage lightPixels = new NativeImage();
}
