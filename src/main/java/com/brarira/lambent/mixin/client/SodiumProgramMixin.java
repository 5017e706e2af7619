/*
 * Optional hook into Sodium's shader program builder that passes the builder's GL program handle
 * to Albedo after each link call returns. @Pseudo lets the mixin apply even though the target
 * class may be absent, and remap = false keeps Sodium's names unmapped.
 */
package com.brarira.lambent.mixin.client;

import com.brarira.lambent.client.render.Albedo;

import java.util.function.Function;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports programs linked by Sodium's program builder to {@link Albedo}.
 * {@code require = 0} keeps a missing target from failing.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.GlProgram$Builder", remap = false)
public abstract class SodiumProgramMixin {
    /**
     * Shadow of the builder's program handle field, read once link has returned.
     */
    @Shadow(remap = false)
    @Final
    private int program;

    /**
     * A RETURN injection fires at every return point of link, after the program has been linked.
     */
    @Inject(method = "link", at = @At("RETURN"), require = 0, remap = false)
    private void lambent$linked(Function<?, ?> factory, CallbackInfoReturnable<Object> cir) {
        Albedo.sodiumLinked(program);
    }
}
