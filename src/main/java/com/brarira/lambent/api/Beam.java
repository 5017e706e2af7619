package com.brarira.lambent.api;

/**
 * One output of a light: its reach, spread and strength.
 *
 * @param edge half-angle of the cone, in radians.
 */
public record Beam(float range, float edge, float dip, float intensity, float hot, float corona, float spill,
	float rings, float close) {
	/** The range the falloff was tuned at. */
	private static final float TUNED_RANGE = 32;

	public static final Beam LOW = new Beam(32, (float) Math.toRadians(30), (float) Math.toRadians(2.5), 4.0f);
	public static final Beam HIGH = new Beam(56, (float) Math.toRadians(20), (float) Math.toRadians(0.6), 4.5f);
	public static final Beam REVERSE = new Beam(12, (float) Math.toRadians(55), (float) Math.toRadians(14), 1.4f);
	public static final Beam FLASHLIGHT = new Beam(46, (float) Math.toRadians(34), 0, 3.4f,
		(float) Math.toRadians(12), (float) Math.toRadians(21), 0.14f, 0.04f);

	/**
	 * Leaves the extras zero, so close is unset and spreading() scales by range.
	 */
	public Beam(float range, float edge, float dip, float intensity) {
		this(range, edge, dip, intensity, 0, 0, 0, 0, 0);
	}

	public Beam(float range, float edge, float dip, float intensity, float hot, float corona, float spill, float rings) {
		this(range, edge, dip, intensity, hot, corona, spill, rings, 0);
	}

	/** Full opening angle, plus a small margin. */
	public float fov() {
		// Example: edge 30° gives 60° + 6° = 66° of field of view.
		return 2 * edge + (float) Math.toRadians(6);
	}

	/** Where the frustum ends. */
	public float far() {
		return range + 2;
	}

	/** Falloff rate: from {@code close} when set, otherwise scaled by the range. */
	public float spreading() {
		if (close > 0) {
			// Example: close 4 gives a rate of 1/16 = 0.0625.
			return 1.0f / (close * close);
		}
		// Shorter beams fall off faster: range 16 gives boost 2 and rate 0.03 * 4 = 0.12, while
		// range 32 gives 0.03.
		float boost = TUNED_RANGE / range;
		return 0.03f * boost * boost;
	}
}
