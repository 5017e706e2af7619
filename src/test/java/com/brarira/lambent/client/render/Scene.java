/*
 * Builds one test world and drives LightRenderer the way a loader's hooks do. open makes the GL
 * context current, makes a new Minecraft in the test folder, turns every config flag on with
 * shadow resolution 256, builds a 64 by 48 target and a new level, then runs any setup commands on
 * the integrated server. add remembers each source so close can unregister it. frame sets the
 * camera at the player, captures fixed matrices and calls afterLevel. close also resets the
 * shader-pack check, wind and caches, so one test's state does not reach the next.
 */
package com.brarira.lambent.client.render;

import com.brarira.lambent.GlContext;
import com.brarira.lambent.api.Beam;
import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.api.LightSource;
import com.brarira.lambent.client.LambentConfig;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A flat test world with its player at the spawn, and frames drawn through LightRenderer as a loader does. */
final class Scene {
    /** A closed stone room around the spawn, with a red stained glass block on its floor at (0, 64, 2). */
    static final String[] ROOM = {"fill -3 63 -3 3 67 5 minecraft:stone", "fill -2 64 -2 2 66 4 minecraft:air",
            "fill 0 64 2 0 64 2 minecraft:red_stained_glass"};
    static final Beam BEAM = new Beam(8, 0.5F, 0, 1);
    static final Vector3f ONE = new Vector3f(1);
    /**
     * Placed at the origin and aimed down at 45 degrees toward +z.
     */
    static final LightSource LAMP = f -> f.spot(1, BEAM, null, new Vector3f(), new Vector3f(0, -1, 1), 1, ONE, ONE, 0, false);
    /**
     * Static and shared by every test in the JVM, which is why close empties it.
     */
    private static final List<LightSource> SOURCES = new ArrayList<>();
    static Minecraft mc;

    private Scene() {
    }

    static void open(Path dir, String... commands) {
        GlContext.current();
        mc = new Minecraft(dir.toFile());
        LambentConfig.set(true, true, true, true, true, 256);
        mc.gameRenderer.createMainTarget(64, 48);
        mc.createWorldOpenFlows().createFreshLevel("test");
        // Commands run on the integrated server after the level exists, such as ROOM's three
        // fills.
        for (String c : commands) mc.getSingleplayerServer().runCommand(c);
    }

    static void add(int priority, LightSource source) {
        SOURCES.add(source);
        LightRenderer.register(priority, source);
    }

    static void frame() {
        Camera camera = mc.gameRenderer.mainCamera();
        camera.setup(mc.player, 0);
        // Identity view, and a projection that flips Z and then applies perspective: 1.2 rad, 4:3
        // to match the 64 by 48 target, near 0.05, far 512. The partial tick is 0.
        LightRenderer.capture(new Matrix4f(), new Matrix4f().scaling(1, 1, -1).perspective(1.2F, 4 / 3F, 0.05F, 512), camera, 0);
        LightRenderer.afterLevel();
    }

    /** Draws frames until the condition holds, at most max of them; whether it held. */
    static boolean until(BooleanSupplier done, int max) throws InterruptedException {
        for (int i = 0; i < max; i++) {
            // The sleep gives every frame a non-zero dt. The condition is checked after drawing,
            // so at least one frame is drawn whenever max is positive.
            Thread.sleep(10);
            frame();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** A Frame of the given lamp list, begun at the player's eye. */
    static Frame begun(List<Lamp> lamps) {
        // The three other lists take the other kinds of light and are discarded. Only the lamp
        // list is the caller's.
        Frame f = new Frame(lamps, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        Camera camera = mc.gameRenderer.mainCamera();
        camera.setup(mc.player, 0);
        f.begin(mc, camera, new Matrix4f(), 0);
        return f;
    }

    /** Sets a private static field of LightRenderer (the backend answer, the shader-pack lookup). */
    static void set(String field, Object value) throws ReflectiveOperationException {
        Field f = LightRenderer.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Stands for a shader-pack API whose pack is in use. */
    public static Object pack() {
        // Returns null. Together with inUse it answers LightRenderer's reflective shader-pack
        // lookup with a pack in use.
        return null;
    }

    public static Boolean inUse() {
        return true;
    }

    static void close() throws ReflectiveOperationException {
        // Unregisters every instance added through add, then forgets them.
        SOURCES.forEach(LightRenderer::unregister);
        SOURCES.clear();
        set("irisChecked", false);
        LightRenderer.wind(null);
        // Empties the caches, so the next test starts with nothing built.
        LightRenderer.clearCache();
    }
}
