package com.brarira.lambent.api;

import org.joml.Vector3f;

/** A billboarded glow, such as a bulb or a lens flare. */
public record Glow(Vector3f position, Vector3f facing, Vector3f color, float size, float streak, float tilt) {
}
