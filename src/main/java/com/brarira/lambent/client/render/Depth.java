package com.brarira.lambent.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Projection matrices with their depth rewritten, depending on whether the device uses a zero-to-one depth range.
 */
final class Depth {
  private Depth() {
  }

  private static boolean zeroToOne() {
    return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
  }

  /**
   * The projection with its depth rewritten for the standard convention.
   */
  static Matrix4f standard(Matrix4fc projection) {
    return remap(projection, zeroToOne() ? -2F : -1F, zeroToOne() ? 1F : 0F);
  }

  /**
   * The projection with its depth rewritten for the device's convention.
   */
  static Matrix4f device(Matrix4fc projection) {
    return remap(projection, zeroToOne() ? -.5F : -1F, zeroToOne() ? .5F : 0F);
  }

  /**
   * Applies the projection, then rewrites clip z as {@code scale * z + shift * w}.
   */
  private static Matrix4f remap(Matrix4fc m, float scale, float shift) {
    // The result is z' = scale × z + shift × w. With a zero-to-one device, device() sends NDC
    // depth 1 to 0 and -1 to 1, and standard() undoes it: 0 to 1, and 1 to -1. Otherwise both just
    // negate z.
    return new Matrix4f().m22(scale).m32(shift).mul(m);
  }
}
