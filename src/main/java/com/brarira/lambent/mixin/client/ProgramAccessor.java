/*
 * Mixin invoker that lets outside code read the GL id of a shader stage program.
 */
package com.brarira.lambent.mixin.client;

import com.mojang.blaze3d.shaders.Program;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Program.class)
public interface ProgramAccessor {
    /** The program's GL id. */
    @Invoker("getId")
    int lambent$getId();
}
