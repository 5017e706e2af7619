/*
 * Carries one point light's position, colour, reach, ambient, near value and min and max corners.
 */
package com.brarira.lambent.api;

import org.joml.Vector3f;

public record Point(
	Vector3f position,
	Vector3f color,
	float reach,
	Vector3f ambient,
	float near,
	Vector3f min,
	Vector3f max
) {
}
