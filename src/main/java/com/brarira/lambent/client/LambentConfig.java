package com.brarira.lambent.client;

import com.brarira.lambent.Lambent;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * Lambent's client settings, kept in lambent-client.properties.
 *
 * <p>Read once, on first use; change the file, restart.
 */
public final class LambentConfig {
	private static final String FILE = "lambent-client.properties";

	/** Drifting motes in lamp and flashlight beams. */
	private static boolean lampDust = true;

	private LambentConfig() {
	}

	public static boolean lampDust() {
		load();
		return lampDust;
	}

	// --- Performance ---

	/** Lit air in lamp and flashlight beams. */
	private static boolean beamHaze = true;

	/** Entity shadows in lamp and flashlight beams. */
	private static boolean lampEntityShadows = true;

	/** Point lights stopped by blocks and entities. */
	private static boolean pointShadows = true;

	/** Edge length per lamp shadow map, in pixels. */
	private static int shadowResolution = 1024;

	/** Whether the file has been read. */
	private static boolean loaded;

	public static boolean beamHaze() {
		load();
		return beamHaze;
	}

	public static boolean lampEntityShadows() {
		load();
		return lampEntityShadows;
	}

	public static boolean pointShadows() {
		load();
		return pointShadows;
	}

	public static int shadowResolution() {
		load();
		return shadowResolution;
	}

	/**
	 * Makes these the values in effect, as a loader's config hands them over; load() then reads no
	 * file. Nothing reads foliageShadows yet.
	 */
	public static void set(boolean lampDust, boolean beamHaze, boolean lampEntityShadows, boolean pointShadows,
			boolean foliageShadows, int shadowResolution) {
		LambentConfig.lampDust = lampDust;
		LambentConfig.beamHaze = beamHaze;
		LambentConfig.lampEntityShadows = lampEntityShadows;
		LambentConfig.pointShadows = pointShadows;
		LambentConfig.shadowResolution = shadowResolution;
		loaded = true;
	}

	/**
	 * The old settings file in configDir, or null when there is none. It is renamed to
	 * lambent-client.properties.old, so a loader's config imports it once.
	 */
	public static Properties legacy(Path configDir) {
		Path path = configDir.resolve(FILE);
		if (!Files.exists(path)) {
			return null;
		}
		Properties props = new Properties();
		try {
			try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				props.load(in);
			}
			Files.move(path, configDir.resolve(FILE + ".old"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | IllegalArgumentException e) {
			Lambent.LOGGER.warn("Could not read or move {}", path, e);
			return null;
		}
		return props;
	}

	/** Reads the file once, writing it out with the current values if any key is missing. */
	public static void load() {
		// Every getter calls this, so only the first call reads and values stay fixed until
		// restart.
		if (loaded) {
			return;
		}
		// Set before any I/O so a failed read or write isn't retried on every getter call.
		loaded = true;

		// Needs Minecraft's instance, so the first getter call must come after the client exists.
		Path path = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve(FILE);
		Properties props = new Properties();
		if (Files.exists(path)) {
			try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				props.load(in);
			} catch (IOException | IllegalArgumentException e) {
				Lambent.LOGGER.warn("Could not read {}", path, e);
			}
		}

		// An absent key keeps the current default.
		lampDust = flag(props, "lampDust", lampDust);
		beamHaze = flag(props, "beamHaze", beamHaze);
		lampEntityShadows = flag(props, "lampEntityShadows", lampEntityShadows);
		pointShadows = flag(props, "pointShadows", pointShadows);
		int res = number(props, "shadowResolution", shadowResolution, 256, 2048);
		// Rounds down to a power of two after number() clamps to 256..2048; 700 becomes 512 and
		// 1500 becomes 1024.
		shadowResolution = res >= 2048 ? 2048 : res >= 1024 ? 1024 : res >= 512 ? 512 : 256;

		// The file is only rewritten when a key is missing.
		if (KEYS.stream().allMatch(props::containsKey)) {
			return;
		}

		try {
			Files.createDirectories(path.getParent());
			// Rewrites the whole file from the values in effect, so unknown keys and hand-written
			// comments are lost. A rounded shadowResolution is saved rounded.
			try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				out.write("# Lambent client settings, for every mod's lights. Restart the game after changing them.\n");
				out.write("\n# Dust drifting in lamp and flashlight beams (true or false).\n");
				out.write("lampDust=" + lampDust + "\n");
				out.write("\n# --- Performance ---\n");
				out.write("\n# Lit haze in the air of lamp and flashlight beams (true or false). Off is faster.\n");
				out.write("beamHaze=" + beamHaze + "\n");
				out.write("\n# Entities casting shadows in lamp and flashlight beams (true or false). Off is faster.\n");
				out.write("lampEntityShadows=" + lampEntityShadows + "\n");
				out.write("\n# Point lights (flares and the like) stopped by blocks and entities between them and what they light\n");
				out.write("# (true or false). Off is faster.\n");
				out.write("pointShadows=" + pointShadows + "\n");
				out.write("\n# Size of each lamp's shadow map in pixels (256, 512, 1024 or 2048). Lower is faster, blockier.\n");
				out.write("shadowResolution=" + shadowResolution + "\n");
			}
		} catch (IOException e) {
			Lambent.LOGGER.warn("Could not write {}", path, e);
		}
	}

	/** Every key the file must hold. */
	private static final List<String> KEYS = List.of(
		"lampDust", "beamHaze",
		"lampEntityShadows", "pointShadows",
		"shadowResolution"
	);

	private static boolean flag(Properties props, String key, boolean fallback) {
		// Any value other than "true", ignoring case, reads as false rather than as the fallback.
		return Boolean.parseBoolean(props.getProperty(key, String.valueOf(fallback)).trim());
	}

	private static int number(Properties props, String key, int fallback, int min, int max) {
		try {
			// Out-of-range numbers are clamped; text that isn't a number returns the fallback.
			return Math.max(min, Math.min(max, Integer.parseInt(props.getProperty(key, String.valueOf(fallback)).trim())));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
