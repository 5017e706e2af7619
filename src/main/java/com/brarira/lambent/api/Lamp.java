package com.brarira.lambent.api;

import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A lamp as the renderer sees it, with its view and projection for the shadow pass. */
public record Lamp(
	int key,
	Beam beam,
	Entity holder,
	Vector3f position,
	Vector3f spread,
	Vector3f direction,
	Vector4f[] sides,
	Vector3f color,
	Vector3f ambient,
	float[] air,
	Matrix4f view,
	Matrix4f projection,
	float glare,
	boolean handheld
) {
}
