package com.brarira.lambent.api;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Everything about this frame, for deciding what to submit.
 *
 * <p>{@code lamps()}, {@code glows()} and so on count what's already in this frame.
 */
public interface LightFrame {
	Minecraft minecraft();

	ClientLevel level();

	Camera camera();

	Vec3 eye();

	float partialTick();

	float dt();

	boolean mayShow(float x, float y, float z, float radius);

	// Conditions.

	/** The scene's colour at a skylight level. */
	Vector3f ambient(int skyLight);

	/** {@link #ambient(int)} at the skylight of a position. */
	default Vector3f ambient(Vec3 position) {
		// Reads skylight at the block containing the position, not at the exact point.
		return ambient(level().getBrightness(LightLayer.SKY, BlockPos.containing(position)));
	}

	float weather();

	float fade(int key, float seconds);

	// Counts and limits.

	int lamps();

	int glows();

	int lenses();

	int points();

	/**
	 * These compare counts already submitted this frame against Lights; false once a cap is
	 * reached.
	 */
	default boolean lampRoom() {
		return lamps() < Lights.MAX_LAMPS;
	}

	default boolean glowRoom() {
		return glows() < Lights.MAX_GLOWS;
	}

	default boolean lensRoom() {
		return lenses() < Lights.MAX_LENSES;
	}

	default boolean pointRoom() {
		return points() < Lights.MAX_POINTS;
	}

	// Outputs.

	/** Hands a lamp pair to the renderer. */
	boolean pair(int key, Beam beam, Entity holder, Vector3f first, Vector3f last, Vector3f direction, Vector3f up,
		Vector3f aimFirst, float shineFirst, Vector3f aimLast, float shineLast, Vector3f color, Vector3f ambient);

	/** A lamp made of one cone. */
	boolean spot(int key, Beam beam, Entity holder, Vector3f origin, Vector3f dir, float shining, Vector3f color, Vector3f ambient, float glare,
		boolean handheld);

	boolean lamp(Lamp lamp);

	boolean glow(Glow glow);

	boolean lens(Lens lens);

	boolean point(Point point);

	AABB room(int key, Vec3 point);

	/** Where a point sits relative to the eye. */
	default Vector3f relative(Vec3 point) {
		// Subtracts in double before casting, so offsets keep precision far from the world origin.
		Vec3 eye = eye();
		return new Vector3f(
			(float) (point.x - eye.x),
			(float) (point.y - eye.y),
			(float) (point.z - eye.z)
		);
	}

	/** 0 when bright, 1 in the dark, smoothstepped on the ambient's luminance. */
	static float darkness(Vector3f ambience) {
		// Rec. 709 luma weights.
		float luma = 0.2126f * ambience.x + 0.7152f * ambience.y + 0.0722f * ambience.z;
		// Luma 0.8 or more gives 0, and 0.2 or less gives 1. Example: luma 0.5 gives t 0.5 and
		// darkness 0.5.
		float t = Mth.clamp((0.8f - luma) / 0.6f, 0, 1);
		return t * t * (3 - 2 * t);
	}
}
