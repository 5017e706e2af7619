/*
 * Loads the Forge entry against a temporary game directory that holds a legacy properties file,
 * then checks the migration. The values reach LambentConfig, the TOML gets the adjusted resolution
 * and the legacy file is removed. It then edits the TOML and shows that config events for another
 * ModConfig neither apply the edit nor migrate again. A Reloading event for the mod's own config
 * does apply the edit.
 */
package com.brarira.lambent.forge;

import static org.junit.jupiter.api.Assertions.*;

import com.brarira.lambent.client.LambentConfig;
import com.brarira.lambent.client.LambentConfigTest;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeLoaderTest {
    /**
     * JUnit gives each test its own empty directory, which serves as the game directory.
     */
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
        // The value off is expected to read as false, and 5000 is not kept as written.
        Files.writeString(legacy, "lampDust=off\nshadowResolution=5000\n");
        ModLoader.load(LambentForge.class, dir);
        assertFalse(LambentConfig.lampDust());
        assertEquals(2048, LambentConfig.shadowResolution());
        Path toml = dir.resolve("config/lambent-client.toml");
        assertTrue(Files.readString(toml).contains("shadowResolution = 2048"));
        assertFalse(Files.exists(legacy));

        // The file is edited; another spec's events change nothing, this spec's reload applies it.
        ModConfig own = ModLoadingContext.get().getConfigs().get(0);
        ModConfig other = new ModConfig(ModConfig.Type.CLIENT, new ForgeConfigSpec.Builder().build(), "other");
        Files.writeString(toml, Files.readString(toml).replace("lampDust = false", "lampDust = true"));
        // The legacy file is recreated with the opposite value, so a second migration would either
        // delete it or apply false.
        Files.writeString(legacy, "lampDust=false\n");
        // This puts the edit into the config itself; LambentConfig sees it only once a Reloading
        // event for this config is posted.
        own.load(dir.resolve("config"));
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        bus.post(new ModConfigEvent.Loading(other));
        bus.post(new ModConfigEvent.Reloading(other));
        assertFalse(LambentConfig.lampDust());
        assertTrue(Files.exists(legacy));
        bus.post(new ModConfigEvent.Reloading(own));
        assertTrue(LambentConfig.lampDust());
    }
}
