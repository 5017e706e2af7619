package com.brarira.lambent.api;

import org.joml.Vector3f;

/** A quad over a panel of glass. See {@link LightFrame#lens}. */
public record Lens(Vector3f[] corners, Vector3f color) {
}
