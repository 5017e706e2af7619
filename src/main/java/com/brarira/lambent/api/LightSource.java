package com.brarira.lambent.api;

/** Submits lights to a frame once per frame. */
@FunctionalInterface
public interface LightSource {
	/**
	 * Submits this frame's lights through frame's outputs.
	 */
	void collect(LightFrame frame);
}
