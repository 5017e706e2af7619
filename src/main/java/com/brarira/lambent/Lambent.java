/*
 * Holds the mod id and the shared logger, and builds identifiers in the mod's own namespace.
 */
package com.brarira.lambent;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Lambent {
	public static final String MODID = "lambent";
	public static final Logger LOGGER = LoggerFactory.getLogger("Lambent");

	private Lambent() {
	}

	/**
	 * For example, id("beam") gives lambent:beam, so callers pass only the path.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MODID, path);
	}
}
