/*
 * Mixin accessor that lets client code read the pixel image behind the game's lightmap texture.
 */
package com.brarira.lambent.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the lightmap's pixel buffer. */
@Mixin(LightTexture.class)
public interface LightTextureAccessor {
    /**
     * Binds to the private field named lightPixels in LightTexture.
     */
    @Accessor("lightPixels")
    NativeImage lambent$pixels();
}
