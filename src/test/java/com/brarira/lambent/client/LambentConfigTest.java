/*
 * Tests LambentConfig against config/lambent-client.properties in the game folder. It checks that
 * the file is read once and missing keys are written back, how values are rounded or rejected,
 * that set overrides the file without writing it, and that legacy returns the old properties on
 * its first call and null afterwards. Every test that writes a file calls fresh first, so the next
 * getter reads that file.
 */
package com.brarira.lambent.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LambentConfigTest {
    @TempDir
    Path dir;

    /** A new game folder and LambentConfig back at its defaults, not yet read. */
    public static void fresh(Path gameDir) throws Exception {
        new Minecraft(gameDir.toFile());
        // Every flag on and 1024 as the shadow resolution, which are also the values
        // readsOnceAndWritesMissingKeys expects written back for keys the file lacks.
        LambentConfig.set(true, true, true, true, true, 1024);
        Field loaded = LambentConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // The field is static, so the target object is null. Clearing the flag makes the next
        // getter read the file again.
        loaded.set(null, false);
    }

    private Path file(String text) throws Exception {
        Path file = dir.resolve("config/lambent-client.properties");
        Files.createDirectories(file.getParent());
        // writeString replaces the whole file, so each call leaves only the text just given.
        return Files.writeString(file, text);
    }

    @Test
    void readsOnceAndWritesMissingKeys() throws Exception {
        fresh(dir);
        Path file = file("lampDust=false\n");
        // The first getter reads the file. Afterwards the file has gained shadowResolution=1024,
        // so missing keys are written back.
        assertFalse(LambentConfig.lampDust());
        assertTrue(Files.readString(file).contains("shadowResolution=1024"));
        file("lampDust=true\n");
        // The file now says true, yet the getter still returns false, so the file is not read a
        // second time.
        assertFalse(LambentConfig.lampDust());
    }

    @Test
    void valueRules() throws Exception {
        // The expected values fit clamping to the range 256 to 2048 and taking the nearest power
        // of two: 700 is 188 from 512 and 324 from 1024. A value that doesn't parse keeps 1024.
        Map<String, Integer> sizes = Map.of("100", 256, "-5", 256, "700", 512, "1500", 1024, "9999", 2048, "big", 1024);
        for (Map.Entry<String, Integer> size : sizes.entrySet()) {
            fresh(dir);
            file("shadowResolution=" + size.getKey() + "\n");
            assertEquals(size.getValue(), LambentConfig.shadowResolution(), size.getKey());
        }
        // Surrounding spaces and letter case are ignored, but only "true" counts as true, so "yes"
        // and "1" read as false.
        Map<String, Boolean> flags = Map.of("true", true, " TRUE ", true, "yes", false, "1", false);
        for (Map.Entry<String, Boolean> flag : flags.entrySet()) {
            fresh(dir);
            file("beamHaze=" + flag.getKey() + "\n");
            assertEquals(flag.getValue(), LambentConfig.beamHaze(), flag.getKey());
        }
    }

    @Test
    void setWinsOverTheFile() throws Exception {
        fresh(dir);
        Path file = file("pointShadows=true\n");
        // Called before any getter has run, and the getters then return these values. The file is
        // left exactly as written, so set never writes it.
        LambentConfig.set(false, false, false, false, false, 512);
        assertFalse(LambentConfig.pointShadows());
        assertEquals(512, LambentConfig.shadowResolution());
        assertEquals("pointShadows=true\n", Files.readString(file));
    }

    @Test
    void legacyIsReadOnce() throws Exception {
        Path config = file("lampDust=false\n").getParent();
        // legacy takes the config folder itself. The second call returns null, so the old
        // properties are handed over only once.
        assertEquals("false", LambentConfig.legacy(config).getProperty("lampDust"));
        assertNull(LambentConfig.legacy(config));
    }
}
