// Stand-in for Minecraft's GpuDevice: the OpenGL device, making real textures.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo("OpenGL", false);
    private final CommandEncoder encoder = new CommandEncoder();

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /**
     * Label, usage and layers are ignored here; Minecraft's device uses them.
     */
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int layers, int mips) {
        return new GlTexture(format, width, height, mips);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }
}
