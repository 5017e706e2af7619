// Stand-in for Minecraft's ProjectionType: the kinds of projection matrix.
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}
