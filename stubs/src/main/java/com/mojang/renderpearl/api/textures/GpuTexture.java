// Stand-in for Minecraft's GpuTexture: a texture on the graphics device.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public abstract class GpuTexture implements AutoCloseable {
    private final GpuFormat format;
    private boolean closed;

    protected GpuTexture(GpuFormat format) {
        this.format = format;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
