/*
 * Forces the game's shader-transparency check to answer false whenever shadow maps are active,
 * skipping the original method. Otherwise the original check runs unchanged.
 */
package com.brarira.lambent.mixin.client;

import com.brarira.lambent.client.render.ShadowMaps;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Turns shader transparency off while shadow maps are active, so plain targets are used. */
@Mixin(Minecraft.class)
public class MinecraftMixin {
    /**
     * The injection is cancellable and sits at the method head, so setting a return value skips
     * the vanilla body entirely.
     */
    @Inject(method = "useShaderTransparency", at = @At("HEAD"), cancellable = true)
    private static void lambent$plainTargetsInShadowMaps(CallbackInfoReturnable<Boolean> cir) {
        if (ShadowMaps.active()) {
            cir.setReturnValue(false);
        }
    }
}
