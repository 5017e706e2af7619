/*
 * Hooks the client level's block-update method so that the light renderer hears of each
 * client-side block change whose state actually differs, before the game handles the update
 * itself.
 */
package com.brarira.lambent.mixin.client;

import com.brarira.lambent.client.render.LightRenderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public class BlockChangeMixin {

    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void lambent$blockChanged(BlockPos pos, BlockState before, BlockState after, int flags,
                                      CallbackInfo ci) {
        // The states are compared by reference, so an update that keeps the same state object is
        // not passed on.
        if (before != after) {
            LightRenderer.blockChanged((ClientLevel) (Object) this, pos, before, after);
        }
    }
}
