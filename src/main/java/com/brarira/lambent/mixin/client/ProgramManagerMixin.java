/*
 * Hooks shader linking in the program manager. Albedo gets the shader and its fragment program's
 * GL id before linking, then the shader again once linking finishes.
 */
package com.brarira.lambent.mixin.client;

import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.shaders.Shader;
import com.brarira.lambent.client.render.Albedo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells {@link Albedo} before and after each shader is linked. */
@Mixin(ProgramManager.class)
public class ProgramManagerMixin {
    @Inject(method = "linkShader", at = @At("HEAD"))
    private static void lambent$linking(Shader shader, CallbackInfo ci) {
        // The fragment program is cast to the ProgramAccessor invoker mixin to read its GL id.
        Albedo.linking(shader, ((ProgramAccessor) shader.getFragmentProgram()).lambent$getId());
    }

    @Inject(method = "linkShader", at = @At("TAIL"))
    private static void lambent$linked(Shader shader, CallbackInfo ci) {
        // A TAIL injection runs only when linkShader reaches its final return, after the link work
        // is done.
        Albedo.linked(shader);
    }
}
