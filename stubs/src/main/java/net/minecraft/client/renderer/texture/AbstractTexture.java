// Stand-in for Minecraft's AbstractTexture: a texture known to the texture manager.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTexture;

public abstract class AbstractTexture {
    public abstract GpuTexture getTexture();
}
