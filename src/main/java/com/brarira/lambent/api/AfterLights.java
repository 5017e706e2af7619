package com.brarira.lambent.api;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/** A stage that runs after the lights have been drawn. */
@FunctionalInterface
public interface AfterLights {
	/**
	 * tickDelta is the fraction of a game tick this frame sits at.
	 */
	void render(Matrix4f view, Matrix4f projection, Camera camera, float tickDelta);
}
