/*
 * Runs the same migration and event checks as the Forge test, here through the NeoForge entry, its
 * mod container and the container's event bus. It uses beamHaze and a resolution of 700, which
 * comes out as 512. A second test checks three things: the entry registers exactly one config, it
 * writes that config's TOML on load, and it offers a config screen factory that builds NeoForge's
 * ConfigurationScreen.
 */
package com.brarira.lambent.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.brarira.lambent.client.LambentConfig;
import com.brarira.lambent.client.LambentConfigTest;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoForgeLoaderTest {
    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        ModLoader.reset();
    }

    @Test
    void configMigratesThenFollowsItsOwnSpec() throws Exception {
        LambentConfigTest.fresh(dir);
        Path legacy = Files.createDirectories(dir.resolve("config")).resolve("lambent-client.properties");
        // The value no is expected to read as false, and 700 is not kept as written.
        Files.writeString(legacy, "beamHaze=no\nshadowResolution=700\n");
        ModLoader.load(LambentNeoForge.class, dir);
        assertFalse(LambentConfig.beamHaze());
        assertEquals(512, LambentConfig.shadowResolution());
        Path toml = dir.resolve("config/lambent-client.toml");
        assertTrue(Files.readString(toml).contains("shadowResolution = 512"));
        assertFalse(Files.exists(legacy));

        // The file is edited; another spec's events change nothing, this spec's reload applies it.
        ModContainer container = ModLoader.container();
        // This is the mod's only config, as the second test confirms by counting the container's
        // configs.
        ModConfig own = container.getConfigs().get(0);
        ModConfig other = new ModConfig(ModConfig.Type.CLIENT, new ModConfigSpec.Builder().build(), "other");
        Files.writeString(toml, Files.readString(toml).replace("beamHaze = false", "beamHaze = true"));
        // The legacy file is recreated with the opposite value, so a second migration would either
        // delete it or apply false.
        Files.writeString(legacy, "beamHaze=false\n");
        // This loads the edit into the config only; LambentConfig must still wait for a Reloading
        // event that names this config.
        own.load(dir.resolve("config"));
        IEventBus bus = container.getEventBus();
        bus.post(new ModConfigEvent.Loading(other));
        bus.post(new ModConfigEvent.Reloading(other));
        assertFalse(LambentConfig.beamHaze());
        assertTrue(Files.exists(legacy));
        bus.post(new ModConfigEvent.Reloading(own));
        assertTrue(LambentConfig.beamHaze());
    }

    @Test
    void entryRegistersConfigAndScreen() throws Exception {
        LambentConfigTest.fresh(dir);
        ModLoader.load(LambentNeoForge.class, dir);
        ModContainer container = ModLoader.container();
        assertEquals(1, container.getConfigs().size());
        assertTrue(Files.exists(dir.resolve("config/lambent-client.toml")));
        IConfigScreenFactory screens = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // A null parent screen is passed, and only the type of the built screen is checked.
        assertInstanceOf(ConfigurationScreen.class, screens.createScreen(container, null));
    }
}
