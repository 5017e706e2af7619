/*
 * Targets the builder class by its string name with remapping off, so the class is never linked at
 * compile time. After link returns, the builder's program handle is passed to Albedo.sodiumLinked.
 * Because require is 0, the injection is skipped quietly if link cannot be found.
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

/** Reports each linked GlProgram to Albedo. @Pseudo makes it optional when the target class is absent. */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.gl.shader.GlProgram$Builder", remap = false)
public abstract class EmbeddiumProgramMixin {

    /**
     * The builder's GL program handle, read only once link has returned.
     */
    @Final
    @Shadow(remap = false)
    private int program;

    @Inject(method = "link", at = @At("RETURN"), require = 0, remap = false)
    private void lambent$linked(Function<?, ?> factory, CallbackInfoReturnable<Object> cir) {
        // Runs at every return point of link.
        Albedo.sodiumLinked(this.program);
    }
}
