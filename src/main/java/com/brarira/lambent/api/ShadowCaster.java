/*
 * Declares a single-method callback, usable as a lambda, that draws into the given buffers around
 * a center point.
 */
package com.brarira.lambent.api;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Predicate;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

@FunctionalInterface
public interface ShadowCaster {

    /**
     * Returns nothing, so any drawing goes through the passed buffers; the box predicate comes
     * from the caller.
     */
    void draw(PoseStack poseStack, MultiBufferSource buffers,
              Vec3 center, float searchRadius, Predicate<AABB> cullTest);

}
