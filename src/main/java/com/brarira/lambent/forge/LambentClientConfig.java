/*
 * Holds the client settings in a Forge config spec: five on/off switches and a shadow map size
 * limited to four values. register attaches the spec to Forge and adds two listeners that act only
 * on this spec, compared by reference. On first load, settings from an old properties file are
 * copied into the spec and saved, and then all six values are pushed into LambentConfig. On reload
 * the values are pushed again, with no migration.
 */
package com.brarira.lambent.forge;

import com.brarira.lambent.client.LambentConfig;

import java.util.Arrays;
import java.util.Properties;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client config spec plus migration of the legacy properties file. The config
 * events push the loaded and reloaded values into {@code LambentConfig}, so the
 * renderer only ever reads {@code LambentConfig}.
 */
final class LambentClientConfig {
    /**
     * Built once in the static block, and the listeners match it by identity.
     */
    private static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.BooleanValue LAMP_DUST;
    private static final ForgeConfigSpec.BooleanValue BEAM_HAZE;
    private static final ForgeConfigSpec.BooleanValue LAMP_ENTITY_SHADOWS;
    private static final ForgeConfigSpec.BooleanValue POINT_SHADOWS;
    private static final ForgeConfigSpec.BooleanValue FOLIAGE_SHADOWS;
    /**
     * Because of defineInList, this setting accepts only the four listed sizes.
     */
    private static final ForgeConfigSpec.ConfigValue<Integer> SHADOW_RESOLUTION;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        LAMP_DUST = builder.comment("Dust drifting in lamp and flashlight beams.").define("lampDust", true);
        // Every key defined between this push and the pop below sits in the performance section,
        // while lampDust stays at the top level.
        builder.comment("Performance").push("performance");
        BEAM_HAZE = builder.comment("Lit haze in the air of lamp and flashlight beams. Off is faster.").define("beamHaze", true);
        LAMP_ENTITY_SHADOWS = builder.comment("Entities casting shadows in lamp and flashlight beams. Off is faster.").define("lampEntityShadows", true);
        FOLIAGE_SHADOWS = builder.comment(
                "Grass, flowers, crops and other plants casting shadows in lamp and flashlight beams. Off is",
                "faster in fields and forests.").define("foliageShadows", true);
        POINT_SHADOWS = builder.comment(
                "Point lights (flares and the like) stopped by blocks and entities between them and what",
                "they light. Off is faster.").define("pointShadows", true);
        SHADOW_RESOLUTION = builder.comment(
                "Size of each lamp's shadow map in pixels (256, 512, 1024 or 2048). Lower is faster,",
                "blockier. Takes effect after a restart.")
                .defineInList("shadowResolution", 1024, Arrays.asList(256, 512, 1024, 2048));
        builder.pop();
        SPEC = builder.build();
    }

    private LambentClientConfig() {
    }

    static void register(IEventBus modBus) {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC);
        // Migrate and apply when the config loads, then apply again whenever it is reloaded.
        modBus.addListener((ModConfigEvent.Loading event) -> {
            // Migration must come before apply, so the first push already carries the copied
            // values.
            if (event.getConfig().getSpec() != SPEC) return;
            migrate();
            apply();
        });
        modBus.addListener((ModConfigEvent.Reloading event) -> {
            // A reload only re-reads the values and never runs the migration again.
            if (event.getConfig().getSpec() == SPEC) apply();
        });
    }

    private static void apply() {
        // The arguments are matched to LambentConfig.set by position, and five of them are
        // booleans, so reordering them would still compile but swap the settings.
        LambentConfig.set(
                LAMP_DUST.get(),
                BEAM_HAZE.get(),
                LAMP_ENTITY_SHADOWS.get(),
                POINT_SHADOWS.get(),
                FOLIAGE_SHADOWS.get(),
                SHADOW_RESOLUTION.get());
    }

    private static void migrate() {
        // A null result means there is nothing to migrate, so the method returns without saving.
        Properties old = LambentConfig.legacy(FMLPaths.CONFIGDIR.get());
        if (old == null) return;
        // Only four switches are copied. foliageShadows has no key here and keeps whatever value
        // the spec already holds.
        flag(old, "lampDust", LAMP_DUST);
        flag(old, "beamHaze", BEAM_HAZE);
        flag(old, "lampEntityShadows", LAMP_ENTITY_SHADOWS);
        flag(old, "pointShadows", POINT_SHADOWS);
        String res = old.getProperty("shadowResolution");
        if (res != null) {
            try {
                int r = Integer.parseInt(res.trim());
                // Rounds down to the nearest allowed size, so 1500 becomes 1024, 5000 becomes 2048
                // and 100 or a negative number becomes 256. Text that is not a number leaves the
                // setting as it is.
                SHADOW_RESOLUTION.set(r >= 2048 ? 2048 : r >= 1024 ? 1024 : r >= 512 ? 512 : 256);
            } catch (NumberFormatException ignored) {
            }
        }
        SPEC.save();
    }

    private static void flag(Properties props, String key, ForgeConfigSpec.BooleanValue value) {
        String text = props.getProperty(key);
        // A missing key changes nothing. parseBoolean gives true only for "true" in any letter
        // case, so "yes" or "1" stores false.
        if (text != null) value.set(Boolean.parseBoolean(text.trim()));
    }
}
