// Stand-in for Minecraft's CommandEncoder: opens render passes.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public class CommandEncoder {
    /**
     * This stub ignores its arguments; Minecraft's encoder clears the given targets.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }
}
