package com.brarira.lambent.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.brarira.lambent.Lambent;
import com.brarira.lambent.api.AfterLights;
import com.brarira.lambent.api.Glow;
import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.api.Lens;
import com.brarira.lambent.api.LightSource;
import com.brarira.lambent.api.Point;
import com.brarira.lambent.client.LambentConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Collects {@link LightSource}s into a {@link Frame} and draws what they emit: light and, for lamps,
 * shadow. It draws with raw OpenGL, so it only draws when Minecraft runs on OpenGL.
 */
public final class LightRenderer {
    /**
     * Keeps the priority next to its source so later registrations can be slotted in by comparing
     * against it.
     */
    private record Source(int priority, LightSource source) {}

    /* What the sources collected this frame. */
    private static final List<Lamp> LAMPS = new ArrayList<>();
    private static final List<Glow> GLOWS = new ArrayList<>();
    private static final List<Lens> LENSES = new ArrayList<>();
    private static final List<Point> POINTS = new ArrayList<>();
    private static final Frame FRAME = new Frame(LAMPS, GLOWS, LENSES, POINTS);
    /* Highest priority first; registration order breaks ties. */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();
    /**
     * Sources whose collect threw; they are skipped every frame until clearCache empties this set.
     */
    private static final Set<LightSource> FAILED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final List<AfterLights> AFTER = new CopyOnWriteArrayList<>();
    private static final Vector3f STILL = new Vector3f();

    /**
     * Volatile so a supplier set from another thread is seen by the render thread; never null,
     * since wind(Supplier) maps null to still air.
     */
    private static volatile Supplier<Vector3f> wind = () -> STILL;

    /** The matrices the frame was captured with. */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Camera camera;
    private static float partialTick;
    private static ClientLevel lastLevel;
    private static boolean broken;

    /* Lazily resolved via reflection so Iris stays an optional dependency. */
    private static Method irisInstance;
    private static Method irisShaderPack;
    private static boolean irisChecked;

    private static Boolean openGl;

    private LightRenderer() {}

    /**
     * Adds a source, highest priority first and in registration order within a priority.
     */
    public static synchronized void register(int priority, LightSource source) {
        // Walks past every source whose priority is at least the new one, so an equal priority
        // lands after the earlier ones. With priorities [5, 3, 3], a new 3 goes in at index 3 and
        // a new 4 at index 1.
        int at = 0;
        while (at < SOURCES.size() && SOURCES.get(at).priority >= priority) {
            at++;
        }

        SOURCES.add(at, new Source(priority, source));
    }

    /** Removes a source, wherever it was registered. */
    public static synchronized void unregister(LightSource source) {
        // Compares by identity, so only this exact instance goes, and every registration of it.
        SOURCES.removeIf(s -> s.source == source);
    }

    /** Draws over this frame's light, drawn right after it. */
    public static void afterLights(AfterLights after) {
        AFTER.add(after);
    }

    /** Sets what is blowing right now; {@code null} means still air. */
    public static void wind(Supplier<Vector3f> blowing) {
        wind = blowing == null ? () -> STILL : blowing;
    }

    static Vector3f wind() {
        // The supplier itself may hand back null, which also counts as still air.
        Vector3f w = wind.get();
        return w == null ? STILL : w;
    }

    /** Stores the frame's matrices, camera and partial tick for {@link #afterLevel()}. */
    public static void capture(Matrix4fc modelView, Matrix4fc projection, Camera view, float partial) {
        // Copied into this class's matrices, so the caller may reuse its own afterwards.
        MODEL_VIEW.set(modelView);
        PROJECTION.set(projection);

        camera = view;
        partialTick = partial;
    }

    /**
     * Lambent draws with OpenGL, so on another graphics API it draws nothing. That is said once in the
     * log and the pass is skipped.
     */
    public static boolean openGl() {
        // Asked once; the null Boolean means not asked yet, so the warning is logged at most once.
        if (openGl == null) {
            String backend = RenderSystem.getDevice().getDeviceInfo().backendName();
            openGl = "OpenGL".equals(backend);

            if (!openGl) {
                Lambent.LOGGER.warn(
                        "Lambent draws with OpenGL, and Minecraft is running on {}: no lights until it runs on OpenGL (Video Settings, Graphics API)",
                        backend);
            }
        }

        return openGl;
    }

    /**
     * Draws the captured frame: the light, then whatever was registered to draw after it.
     */
    public static void afterLevel() {
        if (camera == null) {
            return;
        }

        // The camera is taken and cleared before drawing, so one capture draws at most once, even
        // if drawing throws, and a call without a capture draws nothing.
        Camera view = camera;
        camera = null;

        if (!openGl()) {
            return;
        }

        Gl.begin();

        try {
            render(MODEL_VIEW, Depth.standard(PROJECTION), view, partialTick);

            if (!AFTER.isEmpty()) {
                /* The after-light drawing aims at the main render target. */
                Target.bindWrite(Minecraft.getInstance().gameRenderer.mainRenderTarget(), true);

                for (AfterLights after : AFTER) {
                    after.render(MODEL_VIEW, PROJECTION, view, partialTick);
                }
            }
        } finally {
            // Runs even when drawing throws, so every Gl.begin is matched.
            Gl.end();
        }
    }

    private static void render(Matrix4f modelView, Matrix4f projection, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();

        /* Cached occlusion belongs to the previous level, so it goes when the level does. */
        if (mc.level != lastLevel) {
            // Done before the null check, so leaving a world also drops the old level's caches.
            Occluders.clear();
            Enclosure.clear();
            Skyline.clear();
            Solids.clear();
            lastLevel = mc.level;
        }

        // Once broken, nothing draws until clearCache resets the flag.
        if (mc.level == null || broken) {
            return;
        }

        Enclosure.frame(mc.level, camera.position());

        // A copy is multiplied, since JOML's mul changes the matrix it is called on and the
        // projection is reused below.
        FRAME.begin(mc, camera, new Matrix4f(projection).mul(modelView), partialTick);

        /* One source failing must not take the rest with it; a failed source stays off until the
           resources reload. */
        for (Source s : SOURCES) {
            if (FAILED.contains(s.source)) {
                continue;
            }

            try {
                s.source.collect(FRAME);
            } catch (RuntimeException e) {
                FAILED.add(s.source);
                Lambent.LOGGER.error("Light source {} failed and is off until the resources reload", s.source, e);
            }
        }

        FRAME.end();

        /* Lamps that were not collected this frame drop their cached occlusion. */
        Occluders.forgetAllBut(LAMPS);
        // Must follow FRAME.end, so LAMPS holds exactly this frame's lamps.
        Enclosure.forgetAllBut(LAMPS);

        /* With no lamps the shadow atlas ages and is eventually freed. */
        if (LAMPS.isEmpty()) {
            ShadowMaps.idle();
        }

        // With nothing to draw the profiler section and the light pass are skipped.
        if (LAMPS.isEmpty() && GLOWS.isEmpty() && LENSES.isEmpty() && POINTS.isEmpty()) {
            return;
        }

        ProfilerFiller profiler = Profiler.get();
        profiler.push("lambent_lights");

        try {
            if (!LAMPS.isEmpty()) {
                // Occluders are brought up to date before the shadow maps draw from them.
                Occluders.update(mc.level, LAMPS, camera.position());

                /* Entity shadows for lamps are skipped while a shader pack is in use. */
                ShadowMaps.render(mc, LAMPS, camera, partialTick,
                        !shaderPackInUse() && LambentConfig.lampEntityShadows());
            }

            /* Both caches only serve point-light shadows, so they are updated only when those are on. */
            if (!POINTS.isEmpty() && LambentConfig.pointShadows()) {
                Solids.update(mc.level, camera.position());
                Skyline.update(mc.level, camera.position());
            }
            LightPass.draw(mc, LAMPS, GLOWS, LENSES, POINTS, modelView, projection);
        } catch (RuntimeException e) {
            // Unlike a single failing source, a failure here turns off the whole pass until
            // clearCache.
            broken = true;
            Lambent.LOGGER.error("Lights failed and are off until the resources reload", e);
        } finally {
            profiler.pop();
        }
    }

    /**
     * A block changed: drops anything cached that depends on it.
     */
    public static void blockChanged(BlockGetter level, BlockPos pos, BlockState before, BlockState after) {
        Occluders.changed(level, pos, before, after);
        Skyline.changed(pos);
        Solids.changed(pos);
    }

    /**
     * Drops every cache and GPU resource, and turns failed sources and the lights back on.
     */
    public static void clearCache() {
        // Also the way back from a failure: both the failed sources and the broken flag are reset
        // at the end.
        Occluders.clear();
        Enclosure.clear();
        Skyline.clear();
        Solids.clear();
        ShadowMaps.clear();
        LightPass.clear();
        Target.releaseMain();

        FAILED.clear();
        broken = false;
    }

    public static boolean broken() {
        return broken;
    }

    /* Whether this source failed and is off until the resources reload. */
    public static boolean failed(LightSource source) {
        return FAILED.contains(source);
    }

    /** Whether the lamps' shadow maps are being drawn right now. */
    public static boolean drawingShadows() {
        return ShadowMaps.active();
    }

    /** The lightmap colour for the given sky light level. */
    public static Vector3f lightmap(int sky) {
        return Frame.lightmap(Minecraft.getInstance(), sky);
    }

    /**
     * Whether an Iris shader pack is in use. Read reflectively so Iris need not be present, and asked
     * every call because a pack can be switched on and off at any time.
     */
    public static boolean shaderPackInUse() {
        if (!irisChecked) {
            // Set before the lookup, so a missing Iris is looked for only once rather than every
            // frame.
            irisChecked = true;

            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisInstance = api.getMethod("getInstance");
                irisShaderPack = api.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError e) {
                // Clearing irisInstance also covers a lookup that found getInstance but not
                // isShaderPackInUse, so both methods are present whenever irisInstance is.
                irisInstance = null;
            }
        }

        if (irisInstance == null) {
            return false;
        }

        try {
            // getInstance is static, hence the null receiver.
            return (Boolean) irisShaderPack.invoke(irisInstance.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure counts as no pack in use, which leaves lamp entity shadows allowed.
            return false;
        }
    }

}
