/*
 * Defines the NeoForge client config spec in a static initializer and registers it with a config
 * screen. On every load and reload it copies the spec's values into the shared LambentConfig. On a
 * load event, migrate first imports any legacy properties file, snaps the shadow resolution to an
 * allowed size and saves. Only then does apply push the values, so imported settings are the ones
 * applied.
 */
package com.brarira.lambent.neoforge;

import com.brarira.lambent.client.LambentConfig;

import java.util.Arrays;
import java.util.Properties;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Registers the client config and passes its values to the shared {@link LambentConfig}. */
final class LambentClientConfig {
    /**
     * Built once in the static block; the event listeners compare configs against it by reference.
     */
    private static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue LAMP_DUST;
    private static final ModConfigSpec.BooleanValue BEAM_HAZE;
    private static final ModConfigSpec.BooleanValue LAMP_ENTITY_SHADOWS;
    private static final ModConfigSpec.BooleanValue POINT_SHADOWS;
    private static final ModConfigSpec.BooleanValue FOLIAGE_SHADOWS;
    private static final ModConfigSpec.ConfigValue<Integer> SHADOW_RESOLUTION;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Lambent client settings, for every mod's lights.");

        LAMP_DUST = b.comment("Dust drifting in lamp and flashlight beams.").define("lampDust", true);

        // Entries up to the matching pop are nested in the performance section.
        b.comment("Performance").push("performance");
        BEAM_HAZE = b.comment("Lit haze in the air of lamp and flashlight beams. Off is faster.").define("beamHaze", true);
        LAMP_ENTITY_SHADOWS = b.comment("Entities casting shadows in lamp and flashlight beams. Off is faster.").define("lampEntityShadows", true);
        FOLIAGE_SHADOWS = b.comment(
                "Grass, flowers, crops and other plants casting shadows in lamp and flashlight beams. Off is",
                "faster in fields and forests.").define("foliageShadows", true);
        POINT_SHADOWS = b.comment(
                "Point lights (flares and the like) stopped by blocks and entities between them and what",
                "they light. Off is faster.").define("pointShadows", true);
        // defineInList limits the value to the four sizes, with 1024 as the default, and
        // gameRestart marks it as needing a restart.
        SHADOW_RESOLUTION = b.comment(
                "Size of each lamp's shadow map in pixels (256, 512, 1024 or 2048). Lower is faster,",
                "blockier. Takes effect after a restart.")
                .gameRestart().defineInList("shadowResolution", 1024, Arrays.asList(256, 512, 1024, 2048));
        b.pop();

        SPEC = b.build();
    }

    private LambentClientConfig() {}

    static void register(ModContainer container, IEventBus modBus) {
        container.registerConfig(ModConfig.Type.CLIENT, SPEC);
        container.registerExtensionPoint(
                IConfigScreenFactory.class, ConfigurationScreen::new);
        // Import legacy settings on load, then apply.
        modBus.addListener((ModConfigEvent.Loading event) -> {
            // Events for other config specs are ignored.
            if (event.getConfig().getSpec() != SPEC) return;
            migrate();
            apply();
        });
        modBus.addListener((ModConfigEvent.Reloading event) -> {
            // Reloads skip migration and only re-apply.
            if (event.getConfig().getSpec() == SPEC) apply();
        });
    }

    private static void apply() {
        // Values are passed by position, so their order must match LambentConfig.set's parameters.
        LambentConfig.set(LAMP_DUST.get(), BEAM_HAZE.get(), LAMP_ENTITY_SHADOWS.get(), POINT_SHADOWS.get(),
                FOLIAGE_SHADOWS.get(), SHADOW_RESOLUTION.get());
    }

    /** Imports values from the legacy config, if there is one, and saves. */
    private static void migrate() {
        Properties old = LambentConfig.legacy(FMLPaths.CONFIGDIR.get());
        // Null means no legacy config was found, so the spec is left untouched and unsaved.
        if (old == null) return;
        flag(old, "lampDust", LAMP_DUST);
        flag(old, "beamHaze", BEAM_HAZE);
        flag(old, "lampEntityShadows", LAMP_ENTITY_SHADOWS);
        flag(old, "pointShadows", POINT_SHADOWS);
        String res = old.getProperty("shadowResolution");
        if (res != null) {
            // An unparsable value is ignored and the resolution keeps its current value.
            try {
                int r = Integer.parseInt(res.trim());
                // Rounds down to the nearest allowed size: for example, 700 becomes 512, 5000
                // becomes 2048, and 0 or a negative number becomes 256.
                SHADOW_RESOLUTION.set(r >= 2048 ? 2048 : r >= 1024 ? 1024 : r >= 512 ? 512 : 256);
            } catch (NumberFormatException ignored) {}
        }
        // Writes the imported values to the new config file.
        SPEC.save();
    }

    private static void flag(Properties props, String key, ModConfigSpec.BooleanValue value) {
        String v = props.getProperty(key);
        // A missing key leaves the value untouched; parseBoolean treats anything but a
        // case-insensitive "true" as false.
        if (v != null) value.set(Boolean.parseBoolean(v.trim()));
    }
}
