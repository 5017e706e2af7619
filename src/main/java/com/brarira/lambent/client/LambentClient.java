package com.brarira.lambent.client;

import com.brarira.lambent.api.AfterLights;
import com.brarira.lambent.api.LightSource;
import com.brarira.lambent.client.render.LightRenderer;

import java.util.function.Supplier;

import org.joml.Vector3f;

/** Public entry points to lambent's renderer. */
public final class LambentClient {
	/**
	 * Holds no state; every method forwards to LightRenderer.
	 */
	private LambentClient() {
	}

	/** Registers a source at priority 0. */
	public static void register(LightSource source) {
		register(0, source);
	}

	public static void register(int priority, LightSource source) {
		LightRenderer.register(priority, source);
	}

	public static void unregister(LightSource source) {
		LightRenderer.unregister(source);
	}

	public static void afterLights(AfterLights stage) {
		LightRenderer.afterLights(stage);
	}

	public static void wind(Supplier<Vector3f> drift) {
		LightRenderer.wind(drift);
	}

	/** True while a shader pack is in use. */
	public static boolean shaderPackInUse() {
		return LightRenderer.shaderPackInUse();
	}

	/** True while the shadow maps are being rendered. */
	public static boolean drawingShadows() {
		return LightRenderer.drawingShadows();
	}

	/**
	 * The colour a lightmap coordinate means on this frame.
	 *
	 * @param sky skylight level, 0 to 15.
	 */
	public static Vector3f lightmap(int sky) {
		// The result changes from frame to frame, so it is only valid for the current frame.
		return LightRenderer.lightmap(sky);
	}

	public static void clearCache() {
		LightRenderer.clearCache();
	}
}
