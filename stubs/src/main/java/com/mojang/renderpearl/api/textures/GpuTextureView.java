// Stand-in for Minecraft's GpuTextureView: a view of a texture, as render passes take it.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    @Override
    public void close() {
    }
}
