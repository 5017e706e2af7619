/*
 * Starts a separate JVM with this test's classpath and the lambent.selftest property set, running
 * the game's main class in a new game folder, and waits up to six minutes for it to exit. The test
 * passes only if the game wrote lambent-selftest.txt to that folder and the report contains " 0
 * failed".
 */
package com.brarira.lambent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs the in-game self-test through the example host (NeoForge), in its own process, as a user would. */
class SelfTestRunTest {
    @Test
    void selfTestPasses() throws Exception {
        Files.createDirectories(Path.of("target"));
        // A new folder under target for each run keeps the game folder and its log on disk for
        // reading after a failure.
        Path dir = Files.createTempDirectory(Path.of("target"), "selftest");
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dlambent.selftest=true",
                "net.minecraft.client.main.Main", "--gameDir", dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("game.log").toFile()).start();
        // A false return means the game is still running, so it is killed before the test fails.
        if (!game.waitFor(6, TimeUnit.MINUTES)) {
            game.destroyForcibly();
            fail("the self-test did not finish in 6 minutes; log: " + dir.resolve("game.log"));
        }
        File report = dir.resolve("lambent-selftest.txt").toFile();
        assertTrue(report.exists(), "no report; log: " + dir.resolve("game.log"));
        String text = Files.readString(report.toPath());
        // The leading space stops a report such as "10 failed" from matching.
        assertTrue(text.contains(" 0 failed"), text);
    }
}
