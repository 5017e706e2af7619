package com.brarira.lambent.api;

/** Limits and constants shared between lambent's renderer and the mods calling it. */
public final class Lights {
	/**
	 * Per-frame caps; LightFrame's room checks compare its counts against these.
	 */
	public static final int MAX_LAMPS = 4;

	public static final int MAX_GLOWS = 48;

	public static final int MAX_LENSES = 16;

	public static final int MAX_POINTS = 6;

	public static final float NEAR = 0.1f;

	public static final float MOST_TURN = (float) Math.toRadians(8);

	public static final float BACK = 2;

	private Lights() {
	}
}
