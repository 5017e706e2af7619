/*
 * Drives a scripted in-game test of the light engine and scores what reaches the screen. A
 * per-tick state machine (tick) waits for the title screen, makes and joins a world, pins the
 * camera, then steps through the case list one case at a time. Two registered light sources submit
 * each case's lights every frame, keyed on the shared case name in current. After a case has
 * settled, the after-lights hook reads the frame back and judge compares sampled floor brightness
 * against a stored baseline frame. Results go to REPORT and PERF, and finish writes them out and
 * stops the game.
 */
package com.brarira.lambent.client.selftest;

import com.brarira.lambent.Lambent;
import com.brarira.lambent.api.Beam;
import com.brarira.lambent.api.Glow;
import com.brarira.lambent.api.Lens;
import com.brarira.lambent.api.LightFrame;
import com.brarira.lambent.api.Lights;
import com.brarira.lambent.api.LightSource;
import com.brarira.lambent.api.Point;
import com.brarira.lambent.client.LambentClient;
import com.brarira.lambent.client.render.LightRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Runs the light engine in a real world and judges the pixels.
 *
 * <p>Opt-in with {@code -Dlambent.selftest=true}. It makes a test world, stands in it, and runs
 * one case after another: the spot pair, the shadows, the point, the glow, the lens, the limits,
 * the fade, a source that throws, a clear of every cache, and timing passes with no lights and
 * with every light kind on. Each case reads the frame back and compares it against a baseline
 * frame, checking whether a floor that should be lit came up, or whether a shadowed spot stayed
 * dark.
 *
 * <p>When the last case has reported, a report is written to the game directory and the game
 * stops.
 */
public final class SelfTest {
    public static final String PROPERTY = "lambent.selftest";
    static final String WORLD = "lambent-selftest";

    private enum Stage { START, JOINING, SETTING, RUNNING, DONE }

    /**
     * LIT is the smallest rise in mean luma, on a 0 to 1 scale, that counts as lit. SHADOWED is
     * the largest share of the lit rise that a shadowed sample may reach.
     */
    private static final float LIT = 0.04F;
    private static final float SHADOWED = 0.65F;

    /**
     * Frames a case waits before its frame is read. Shadow cases and world or graphics changes get
     * longer waits.
     */
    private static final int SETTLE = 45;
    private static final int SETTLE_SHADOW = 120;
    private static final int SETTLE_WORLD = 200;
    /**
     * Measured in client ticks: at 20 ticks a second this is 3600 ticks, the 180 s named in the
     * failure message.
     */
    private static final int JOIN_TIMEOUT = 20 * 180;
    /**
     * One second in nanoseconds. Each case also waits at least this long after it starts, however
     * fast its frames arrive.
     */
    private static final long LEAST = 1_000_000_000L;

    /** Receives a frame read back from the screen. */
    @FunctionalInterface
    interface Pixels {
        void read(int[] pixels, int width, int height);
    }

    /**
     * ticks is reset to 0 at each stage change, so each stage counts only its own ticks.
     */
    private static Stage stage = Stage.START;
    private static int ticks;
    private static int frames;
    /**
     * Starts at -1 so the first next() selects case 0. Once it reaches CASES.size() the run is
     * finished.
     */
    private static int caseIndex = -1;
    private static int caseFrame;
    private static long caseStart;
    /**
     * Block height of the floor under the player on joining. Every probe and light position is
     * built relative to it.
     */
    private static double ground;

    /**
     * settle is the minimum frame count before readback. before, when non-null, runs once when the
     * case becomes current.
     */
    private record Case(String name, int settle, Runnable before) {
    }

    private static final List<Case> CASES = new ArrayList<>();

    private static final List<String> REPORT = new ArrayList<>();

    private static int passed;
    private static int failed;

    private static String current = "";

    /**
     * The frame that rise subtracts from. It is replaced by each baseline-style case, so later
     * cases compare against a frame taken in the same graphics mode.
     */
    private static int[] baseline;
    private static int width;
    private static int height;
    /**
     * projection * modelView captured at readback time. rise projects camera-relative points
     * through it.
     */
    private static final Matrix4f VIEW_PROJ = new Matrix4f();
    private static Vec3 eye = Vec3.ZERO;

    /**
     * True while a readback is pending, so afterLights does not start a second one before the
     * callback runs.
     */
    private static boolean reading;

    /**
     * Frame intervals in ms, at most 40 of them, cleared at each case start. averageMs averages
     * them for the timing report.
     */
    private static final List<Float> TIMES = new ArrayList<>();
    private static long lastNanos;
    private static final List<String> PERF = new ArrayList<>();

    /**
     * Filled by limits and overflow on each limits frame. judge reads whatever the last frame
     * left.
     */
    private static int lampsTaken;
    private static int glowsTaken;
    private static int pointsTaken;
    private static int lensesTaken;
    private static boolean lampRefused;
    private static boolean glowRefused;
    private static boolean pointRefused;
    private static boolean lensRefused;

    /**
     * One fade value per frame of the fade case, checked for a non-decreasing run ending at 1.0.
     */
    private static final List<Float> FADES = new ArrayList<>();

    /**
     * Set by afterLights and checked in finish, which requires at least one call and a camera on
     * every call.
     */
    private static int afterCalls;
    private static boolean afterHadCamera = true;

    /**
     * COLLECT and OVERFLOW are kept in fields so judge can ask LightRenderer.failed about these
     * exact instances.
     */
    private static final LightSource COLLECT = SelfTest::collect;
    private static final LightSource OVERFLOW = SelfTest::overflow;
    /**
     * Throws only while the failing-source case runs. The case then expects the renderer to mark
     * it failed while the other sources keep working.
     */
    private static final LightSource THROWER = frame -> {
        if (current.equals("failing-source")) {
            throw new IllegalStateException("thrown on purpose by the self-test");
        }
    };

    private SelfTest() {
    }

    public static boolean enabled() {
        return Boolean.getBoolean(PROPERTY);
    }

    /**
     * Does nothing unless the system property is set. Registers COLLECT at the highest priority
     * and OVERFLOW at the lowest. The limits check can pass only if OVERFLOW's submissions arrive
     * after COLLECT has filled each table.
     */
    public static void install() {
        if (!enabled()) {
            return;
        }
        Lambent.LOGGER.info("[Lambent self-test] on: the game will make a test world, run the cases and close");
        LambentClient.register(Integer.MAX_VALUE, COLLECT);
        LambentClient.register(Integer.MIN_VALUE, OVERFLOW);
        LambentClient.register(1000, THROWER);
        LambentClient.afterLights(SelfTest::afterLights);
        cases();
    }

    /**
     * Order matters: "baseline" must come first because rise throws until a baseline frame exists.
     */
    private static void cases() {
        CASES.add(new Case("baseline", SETTLE_WORLD, null));
        CASES.add(new Case("pair", SETTLE, null));
        CASES.add(new Case("spot-shadow", SETTLE_SHADOW, null));
        CASES.add(new Case("point", SETTLE, null));
        CASES.add(new Case("point-shadow", SETTLE_SHADOW, null));
        CASES.add(new Case("glow", SETTLE, null));
        CASES.add(new Case("lens", SETTLE, null));

        CASES.add(new Case("limits", 10, null));
        CASES.add(new Case("fade", 40, null));
        CASES.add(new Case("failing-source", SETTLE, null));
        CASES.add(new Case("clear-cache", SETTLE_SHADOW, LambentClient::clearCache));
        // The fabulous cases run only when Platform reports the mode is available. They switch it
        // on, retake the baseline, run both shadow cases, then switch back and retake the baseline
        // again.
        if (Platform.hasFabulous()) {
            CASES.add(new Case("fabulous-baseline", SETTLE_WORLD, () -> Platform.fabulous(true)));
            CASES.add(new Case("fabulous-spot-shadow", SETTLE_SHADOW, null));
            CASES.add(new Case("fabulous-point-shadow", SETTLE_SHADOW, null));
            CASES.add(new Case("fancy-again", SETTLE_WORLD, () -> Platform.fabulous(false)));
        }

        CASES.add(new Case("perf-none", 60, null));
        CASES.add(new Case("perf-all", 60, null));
    }

    /**
     * Called every client tick. It advances at most one stage per call. Case progression in
     * RUNNING is driven by afterLights and the readback callback, not here.
     */
    public static void tick() {
        if (!enabled() || stage == Stage.DONE) {
            return;
        }
        var mc = Minecraft.getInstance();
        ticks++;
        switch (stage) {
            case START -> {
                // Waits until no overlay is up and the title screen shows. After 200 ticks the
                // title screen is no longer required, but an overlay still blocks.
                if (mc.gui.overlay() == null
                        && (mc.gui.screen() instanceof TitleScreen || ticks > 200)) {
                    // Keeps the game from pausing when the window loses focus, so frames keep
                    // coming while unattended.
                    mc.options.pauseOnLostFocus = false;
                    Platform.createWorld(mc, WORLD);
                    stage = Stage.JOINING;
                    ticks = 0;
                }
            }
            case JOINING -> {
                if (mc.level != null && mc.player != null && mc.getSingleplayerServer() != null) {
                    // The JOINING stage has no timeout until JOIN_TIMEOUT, checked only while the
                    // world is not yet up.
                    ground = Math.floor(mc.player.getY());
                    int g = (int) ground;
                    // Freezes time at night (18000) and clear weather so lights stand out. Faces
                    // the player along yaw 0, pitch 30. Builds a 3-high stone pillar at x 2, z 6,
                    // which the shadow cases sample behind. Clears tall grass from the area ahead.
                    for (String command : List.of(
                            "gamerule doDaylightCycle false",
                            "gamerule advance_time false",
                            "gamerule doWeatherCycle false",
                            "gamerule advance_weather false",
                            "time set 18000",
                            "weather clear",
                            "difficulty peaceful",
                            "tp @a 0.5 " + g + " 0.5 0 30",
                            "fill 2 " + g + " 6 2 " + (g + 2) + " 6 minecraft:stone",
                            "fill -6 " + g + " 0 6 " + (g + 4) + " 12 minecraft:air replace minecraft:tall_grass")) {
                        Platform.command(mc, command);
                    }
                    stage = Stage.SETTING;
                    ticks = 0;
                } else if (ticks > JOIN_TIMEOUT) {
                    fail("world", "the test world was not up after 180 s");
                    finish(mc);
                }
            }
            case SETTING -> {
                // Holds the camera for 20 ticks before the first case, giving the commands and
                // teleport time to take effect.
                hold(mc);
                if (ticks > 20) {
                    // The HUD is hidden so its overlay does not land in the sampled pixels.
                    if (!mc.gui.hud.isHidden()) {
                        mc.gui.hud.toggle();
                    }
                    Platform.quiet(mc);
                    stage = Stage.RUNNING;
                    next();
                }
            }
            case RUNNING -> hold(mc);
            case DONE -> {
            }
        }
    }

    /**
     * Runs every tick from SETTING on. It re-pins the view, so the projected probe points stay at
     * the same pixels across the baseline and every later case.
     */
    private static void hold(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        mc.player.setYRot(0.0F);
        mc.player.setXRot(30.0F);
        // The previous-tick rotations are set too, so interpolation between ticks cannot blend in
        // an older angle.
        mc.player.yRotO = 0.0F;
        mc.player.xRotO = 30.0F;
        mc.player.setYHeadRot(0.0F);
        mc.player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Called once from SETTING and then from each readback callback, so cases always advance one
     * at a time.
     */
    private static void next() {
        caseIndex++;
        caseFrame = 0;
        // The start time and the cleared TIMES give each case its own one-second minimum and its
        // own frame-time average.
        caseStart = System.nanoTime();
        TIMES.clear();
        if (caseIndex >= CASES.size()) {
            finish(Minecraft.getInstance());
            return;
        }
        Case c = CASES.get(caseIndex);
        current = c.name;
        if (c.before != null) {
            c.before.run();
        }
    }

    /**
     * Turns a world position into a vector relative to the camera eye last seen. For example, with
     * eye (0.5, 64, 0.5), at(1.2, 64.8, 1.5) gives (0.7, 0.8, 1.0).
     */
    private static Vector3f at(double x, double y, double z) {
        return new Vector3f((float) (x - eye.x), (float) (y - eye.y), (float) (z - eye.z));
    }

    private static void collect(LightFrame frame) {
        // eye is updated on every frame, even before RUNNING, so at() always uses the camera of
        // the frame being built.
        eye = frame.eye();
        if (stage != Stage.RUNNING || frame.minecraft().player == null) {
            return;
        }
        double g = ground;
        Vector3f ambient = frame.ambient(15);
        switch (current) {
            case "pair", "perf-all" -> pair(frame, ambient);
            case "spot-shadow", "clear-cache", "fabulous-spot-shadow" -> sideSpot(frame, ambient);
            case "point" -> frame.point(point(at(-2.5, g + 0.6, 5.5), ambient));
            case "point-shadow", "fabulous-point-shadow" -> frame.point(new Point(
                    at(4.5, g + 0.6, 6.5),
                    new Vector3f(6.0F, 2.4F, 1.2F),
                    12.0F,
                    ambient,
                    12.0F,
                    new Vector3f(-100000),
                    new Vector3f(100000)));
            case "glow" -> frame.glow(new Glow(
                    at(-1.5, g + 1.2, 5.5),
                    at(-1.5, g + 1.2, 5.5).negate().normalize(),
                    new Vector3f(3.0F, 0.4F, 0.2F),
                    0.15F,
                    1.0F,
                    0.0F));
            case "lens" -> frame.lens(new Lens(box(at(-1.5, g + 0.8, 4.5), 0.25F), new Vector3f(2.0F, 1.6F, 0.6F)));
            case "limits" -> limits(frame, ambient);
            // The same arguments are passed on every frame of the case. Each returned value is
            // kept so judge can check that it rises.
            case "fade" -> FADES.add(frame.fade(424242, 0.5F));
            case "failing-source" -> pair(frame, ambient);
            default -> {
            }
        }
        // perf-all adds a shadowed side spot, a point, a glow and a lens on top of the pair from
        // the switch, so every light kind is drawn at once.
        if (current.equals("perf-all")) {
            sideSpot(frame, ambient);
            frame.point(point(at(-2.5, g + 0.6, 5.5), ambient));
            frame.glow(new Glow(
                    at(-1.5, g + 1.2, 5.5),
                    new Vector3f(0.0F, 0.0F, -1.0F),
                    new Vector3f(3.0F, 0.4F, 0.2F),
                    0.15F,
                    1.0F,
                    0.0F));
            frame.lens(new Lens(box(at(-1.5, g + 0.8, 4.5), 0.25F), new Vector3f(2.0F, 1.6F, 0.6F)));
        }
    }

    /**
     * Submits one more light of each kind after the limits case has filled the tables. Each flag
     * records whether that submission was refused, meaning the call returned false.
     */
    private static void overflow(LightFrame frame) {
        if (stage != Stage.RUNNING || !current.equals("limits")) {
            return;
        }
        lampRefused = !frame.spot(
                9001,
                Beam.LOW,
                null,
                at(0.5, ground + 1.0, 0.5),
                new Vector3f(0.0F, -0.2F, 1.0F),
                1.0F,
                new Vector3f(1.0F),
                frame.ambient(15),
                0.0F,
                false);
        glowRefused = !frame.glow(new Glow(
                new Vector3f(0.0F, 0.0F, 5.0F),
                new Vector3f(0.0F, 0.0F, -1.0F),
                new Vector3f(1.0F),
                0.1F,
                0.0F,
                0.0F));
        // The point is built with the shared helper, while the glow and lens use fixed
        // camera-relative positions.
        pointRefused = !frame.point(point(at(0.5, ground + 1.0, 3.0), frame.ambient(15)));
        lensRefused = !frame.lens(new Lens(box(new Vector3f(0.0F, 0.0F, 5.0F), 0.1F), new Vector3f(1.0F)));
    }

    /**
     * Tries more lights of each kind than the test expects to fit (7, 53, 9 and 19) and counts the
     * ones accepted. judge requires each count to equal its Lights.MAX_* limit.
     */
    private static void limits(LightFrame frame, Vector3f ambient) {
        // The counters reset on each call, so they hold only the current frame's results.
        lensesTaken = lampsTaken = glowsTaken = pointsTaken = 0;
        for (int i = 0; i < 7; i++) {
            if (frame.spot(
                    5000 + i,
                    Beam.LOW,
                    frame.minecraft().player,
                    at(0.5 + i * 0.2, ground + 1.0, 0.5),
                    new Vector3f(0.0F, -0.3F, 1.0F),
                    1.0F,
                    new Vector3f(0.2F),
                    ambient,
                    0.0F,
                    false)) {
                lampsTaken++;
            }
        }
        for (int i = 0; i < 53; i++) {
            if (frame.glow(new Glow(
                    at(-3.0 + i * 0.12, ground + 1.5, 7.0),
                    new Vector3f(0.0F, 0.0F, -1.0F),
                    new Vector3f(0.3F),
                    0.03F,
                    0.0F,
                    0.0F))) {
                glowsTaken++;
            }
        }
        for (int i = 0; i < 9; i++) {
            if (frame.point(point(at(-3 + i, ground + 0.5, 8.0), ambient))) {
                pointsTaken++;
            }
        }
        for (int i = 0; i < 19; i++) {
            if (frame.lens(new Lens(box(at(-3.0 + i * 0.3, ground + 2.0, 7.0), 0.05F), new Vector3f(0.3F)))) {
                lensesTaken++;
            }
        }
    }

    /**
     * A headlight pair 1.4 blocks apart, both aimed along +Z with up +Y. The "pair" case samples
     * the floor it lights at (0.5, g, 6.5).
     */
    private static void pair(LightFrame frame, Vector3f ambient) {
        double g = ground;
        Vector3f forward = new Vector3f(0.0F, 0.0F, 1.0F);
        frame.pair(
                7001,
                Beam.LOW,
                frame.minecraft().player,
                at(1.2, g + 0.8, 1.5),
                at(-0.2, g + 0.8, 1.5),
                forward,
                new Vector3f(0.0F, 1.0F, 0.0F),
                forward,
                1.0F,
                forward,
                1.0F,
                new Vector3f(2.5F, 2.4F, 2.2F),
                ambient);
    }

    /**
     * Aims a wide shadowed beam from (6.5, g + 1.2, 6.5) toward (-2, g, 6.5). The stone pillar at
     * x 2 sits on that path. So (0.5, g, 6.5) falls in its shadow, while (0.5, g, 4.0) stays in
     * the light.
     */
    private static void sideSpot(LightFrame frame, Vector3f ambient) {
        double g = ground;
        Vector3f from = at(6.5, g + 1.2, 6.5);
        Vector3f to = at(-2.0, g, 6.5);
        Beam wide = new Beam(32.0F, (float) Math.toRadians(45.0), 0.0F, 4.0F);
        frame.spot(
                7002,
                wide,
                null,
                from,
                new Vector3f(to).sub(from).normalize(),
                1.0F,
                new Vector3f(3.0F, 2.9F, 2.7F),
                ambient,
                0.0F,
                false);
    }

    private static Point point(Vector3f p, Vector3f ambient) {
        // The two far-apart vectors, +-100000 on every axis, are passed as the last two arguments.
        return new Point(p, new Vector3f(3.0F, 1.2F, 0.6F), 12.0F, ambient, 6.0F, new Vector3f(-100000), new Vector3f(100000));
    }

    /**
     * Bits 0, 1 and 2 of i pick the sign on x, y and z. For example, i = 5 (binary 101) gives
     * middle + (half, -half, half).
     */
    private static Vector3f[] box(Vector3f middle, float half) {
        Vector3f[] corners = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = new Vector3f(middle)
                    .add((i & 1) == 0 ? -half : half, (i & 2) == 0 ? -half : half, (i & 4) == 0 ? -half : half);
        }
        return corners;
    }

    /**
     * Registered as the after-lights hook. It times frames, counts calls, and once a case has
     * settled starts one screen readback.
     */
    private static void afterLights(Matrix4f modelView, Matrix4f projection, Camera camera, float partialTick) {
        afterCalls++;
        if (camera == null) {
            afterHadCamera = false;
        }
        frames++;

        long now = System.nanoTime();
        // The first call has no previous time, and intervals are only kept while RUNNING, so setup
        // frames never enter the averages.
        if (lastNanos != 0 && stage == Stage.RUNNING) {
            TIMES.add((now - lastNanos) / 1_000_000.0F);
        }
        lastNanos = now;
        // Keeps a sliding window: when a 41st interval is added, the oldest is dropped.
        if (TIMES.size() > 40) {
            TIMES.remove(0);
        }

        if (stage != Stage.RUNNING || reading || caseIndex < 0 || caseIndex >= CASES.size()) {
            return;
        }
        Case c = CASES.get(caseIndex);
        caseFrame++;
        // Both conditions must hold: for example, a case with settle 45 at 200 frames a second
        // still waits the full second.
        if (caseFrame < c.settle || now - caseStart < LEAST) {
            return;
        }

        // The eye is taken from the same camera as the matrices, so rise projects its probes with
        // a matching view.
        VIEW_PROJ.set(projection).mul(modelView);
        eye = camera.position();
        reading = true;
        String name = c.name;
        Platform.read(Minecraft.getInstance(), (pixels, w, h) -> {
            reading = false;
            // Exceptions from judge, such as an off-screen probe, are recorded as failures. next()
            // still runs, so the run keeps going instead of stalling.
            try {
                judge(name, pixels, w, h);
            } catch (RuntimeException e) {
                fail(name, "threw " + e);
                Lambent.LOGGER.error("[Lambent self-test] case {} threw", name, e);
            }
            next();
        });
    }

    /**
     * Saves a screenshot for every non-perf case, scores the case by name, and always adds a
     * health check at the end.
     */
    private static void judge(String name, int[] pixels, int w, int h) {
        if (!name.startsWith("perf")) {
            save(name, pixels, w, h);
        }
        float ms = averageMs();
        double g = ground;
        switch (name) {
            // Baseline cases only store the frame and check the renderer is not broken. Every
            // later rise compares against the most recent one.
            case "baseline", "fabulous-baseline", "fancy-again" -> {
                baseline = pixels;
                width = w;
                height = h;
                check(name, !LightRenderer.broken(), "lights not broken, " + fmt(ms) + " ms a frame");
            }
            case "pair" -> lit(name, pixels, new Vec3(0.5, g, 6.5), "floor ahead in the headlights");
            case "spot-shadow", "clear-cache", "fabulous-spot-shadow" ->
                    shadow(name, pixels, new Vec3(0.5, g, 4.0), new Vec3(0.5, g, 6.5));
            case "point" -> lit(name, pixels, new Vec3(-2.5, g, 5.5), "floor under the point light");
            case "point-shadow", "fabulous-point-shadow" ->
                    shadow(name, pixels, new Vec3(2.5, g, 3.5), new Vec3(0.5, g, 6.5));
            case "glow" -> lit(name, pixels, new Vec3(-1.5, g + 1.2, 5.5), "the glow");
            case "lens" -> lit(name, pixels, new Vec3(-1.5, g + 0.8, 4.5), "the lens's bloom");
            // Each limit passes only if exactly the maximum was accepted and the extra light from
            // OVERFLOW was refused.
            case "limits" -> {
                check("limits-lamps", lampsTaken == Lights.MAX_LAMPS && lampRefused,
                        lampsTaken + " of 7 taken, the next refused: " + lampRefused);
                check("limits-glows", glowsTaken == Lights.MAX_GLOWS && glowRefused,
                        glowsTaken + " of 53 taken, the next refused: " + glowRefused);
                check("limits-points", pointsTaken == Lights.MAX_POINTS && pointRefused,
                        pointsTaken + " of 9 taken, the next refused: " + pointRefused);
                check("limits-lenses", lensesTaken == Lights.MAX_LENSES && lensRefused,
                        lensesTaken + " of 19 taken, the next refused: " + lensRefused);
            }
            // rising stays true only if no value is below the one before it. An empty list gives
            // -1 for both ends and fails on last == 1.0.
            case "fade" -> {
                boolean rising = true;
                for (int i = 1; i < FADES.size(); i++) {
                    if (FADES.get(i) < FADES.get(i - 1)) {
                        rising = false;
                    }
                }
                float first = FADES.isEmpty() ? -1 : FADES.get(0);
                float last = FADES.isEmpty() ? -1 : FADES.get(FADES.size() - 1);
                // For example, values 0.2, 0.6, 1.0 pass. Values 0.6, 1.0 fail because the first
                // is not below 0.5.
                check(name, rising && first < 0.5F && last == 1.0F,
                        FADES.size() + " frames, from " + fmt(first) + " to " + fmt(last) + (rising ? ", never falling" : ", fell"));
            }
            // The pair is still submitted by COLLECT in this case, so the floor must light even
            // though THROWER was switched off.
            case "failing-source" -> {
                check("failing-source-off", LightRenderer.failed(THROWER), "the throwing source is switched off");
                lit(name, pixels, new Vec3(0.5, g, 6.5), "the other sources still light the floor");
            }
            case "perf-none" -> PERF.add("no lights: " + fmt(ms) + " ms a frame");
            case "perf-all" -> {
                PERF.add("every kind lit: " + fmt(ms) + " ms a frame");

                // Only perf-all has a threshold. perf-none is only recorded in PERF for
                // comparison.
                check("perf", ms < 100.0F,
                        fmt(ms) + " ms a frame with a pair, a shadowed spot, a point, a glow and a lens");
            }
            default -> {
            }
        }
        check(name + "-healthy",
                !LightRenderer.broken()
                        && !LightRenderer.failed(COLLECT)
                        && !LightRenderer.failed(OVERFLOW),
                "the light pass is on and the test's own sources have not thrown (the log has the trace if they did)");
    }

    /**
     * Passes when the sampled area's mean luma rose by more than LIT over the baseline.
     */
    private static void lit(String name, int[] pixels, Vec3 world, String what) {
        float up = rise(pixels, world);
        check(name, up > LIT, what + " came up " + fmt(up) + " (needs > " + fmt(LIT) + ")");
    }

    private static void shadow(String name, int[] pixels, Vec3 lit, Vec3 shaded) {
        float litUp = rise(pixels, lit);
        float shadeUp = rise(pixels, shaded);
        check(name + "-lit", litUp > LIT, "the floor in the light came up " + fmt(litUp) + " (needs > " + fmt(LIT) + ")");
        // The shadow must stay below 65% of the lit rise, with a floor of 0.01. For example, litUp
        // 0.2 allows less than 0.13, and litUp 0.01 allows less than 0.01.
        check(name + "-shadow", shadeUp < Math.max(0.01F, litUp * SHADOWED),
                "the floor behind the pillar came up " + fmt(shadeUp) + " (needs < " + fmt(litUp * SHADOWED) + ")");
    }

    /**
     * Projects a world point to a pixel and returns the mean luma of the square around it, minus
     * the same square in the baseline.
     */
    private static float rise(int[] pixels, Vec3 world) {
        if (baseline == null) {
            throw new IllegalStateException("no baseline read");
        }
        // The point is made relative to eye before transforming, matching the camera-relative view
        // in VIEW_PROJ.
        Vector4f clip = VIEW_PROJ.transform(new Vector4f(
                (float) (world.x - eye.x), (float) (world.y - eye.y), (float) (world.z - eye.z), 1.0F));
        if (clip.w <= 0) {
            throw new IllegalStateException("point " + world + " is behind the camera");
        }
        // Maps normalized device coordinates from -1..1 to pixels, with y counted from the bottom.
        // For example, clip.x / clip.w = 0 on a 1920-wide frame gives x = 960.
        int x = Math.round((clip.x / clip.w * 0.5F + 0.5F) * width);
        int y = Math.round((clip.y / clip.w * 0.5F + 0.5F) * height);
        // The sample square is 2r + 1 pixels wide. For example, height 1080 gives r = 9 (a 19 x 19
        // square), while height 200 gives r = 1, raised to 2.
        int r = Math.max(2, height / 120);
        // The whole square must lie inside the frame, or luma would index outside the array.
        if (x - r < 0 || y - r < 0 || x + r >= width || y + r >= height) {
            throw new IllegalStateException("point " + world + " is off screen");
        }
        return luma(pixels, x, y, r) - luma(baseline, x, y, r);
    }

    private static float luma(int[] pixels, int cx, int cy, int r) {
        float sum = 0;
        int n = 0;
        for (int y = cy - r; y <= cy + r; y++) {
            for (int x = cx - r; x <= cx + r; x++) {
                int p = pixels[y * width + x];
                // Weights the low byte as red and the next two bytes as green and blue, using Rec.
                // 709 luma weights. Dividing by n and 255 gives 0..1, so white is 1.0.
                sum += 0.2126F * (p & 0xFF) + 0.7152F * (p >> 8 & 0xFF) + 0.0722F * (p >> 16 & 0xFF);
                n++;
            }
        }
        return sum / n / 255.0F;
    }

    /**
     * Returns 0 when no intervals were recorded, for example if readback started on the first
     * timed frame.
     */
    private static float averageMs() {
        if (TIMES.isEmpty()) {
            return 0.0F;
        }
        float sum = 0.0F;
        for (float t : TIMES) {
            sum += t;
        }
        return sum / TIMES.size();
    }

    /**
     * Failures here are only logged, so a screenshot that cannot be written never fails a case.
     */
    private static void save(String name, int[] pixels, int w, int h) {
        try {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = pixels[y * w + x];
                    // Rows are flipped because the buffer's row 0 is the bottom. Red and blue are
                    // swapped from the low-byte-red layout into the image's RGB order.
                    image.setRGB(x, h - 1 - y, (p & 0xFF) << 16 | (p >> 8 & 0xFF) << 8 | (p >> 16 & 0xFF));
                }
            }
            Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("lambent-selftest");
            Files.createDirectories(dir);
            ImageIO.write(image, "png", dir.resolve(name + ".png").toFile());
        } catch (IOException | RuntimeException e) {
            Lambent.LOGGER.warn("[Lambent self-test] could not save the {} screenshot", name, e);
        }
    }

    /**
     * Every check adds one line to REPORT and bumps a counter. finish writes the totals ahead of
     * the lines.
     */
    private static void check(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            REPORT.add("PASS " + name + ": " + detail);
            Lambent.LOGGER.info("[Lambent self-test] PASS {}: {}", name, detail);
        } else {
            fail(name, detail);
        }
    }

    private static void fail(String name, String detail) {
        failed++;
        REPORT.add("FAIL " + name + ": " + detail);
        Lambent.LOGGER.error("[Lambent self-test] FAIL {}: {}", name, detail);
    }

    private static String fmt(float v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static void finish(Minecraft mc) {
        // A guard so a second call cannot add another check or write the report twice.
        if (stage == Stage.DONE) {
            return;
        }
        stage = Stage.DONE;

        // This check runs at finish time, so it also covers frames drawn before RUNNING and frames
        // in skipped stages.
        check("after-lights", afterCalls > 0 && afterHadCamera,
                "AfterLights ran " + afterCalls + " times, always with a camera");

        Path file = mc.gameDirectory.toPath().resolve("lambent-selftest.txt");
        // The report holds a header with the platform description and the counts, then every PASS
        // and FAIL line, then the perf lines. A write error is logged, and the game still stops.
        try (var out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            out.write("Lambent self-test on " + Platform.describe(mc) + "\n");
            out.write(passed + " passed, " + failed + " failed\n\n");
            for (String line : REPORT) {
                out.write(line + "\n");
            }
            out.write("\n");
            for (String line : PERF) {
                out.write("perf " + line + "\n");
            }
        } catch (IOException e) {
            Lambent.LOGGER.error("[Lambent self-test] could not write {}", file, e);
        }
        Lambent.LOGGER.info("[Lambent self-test] done: {} passed, {} failed; report at {}", passed, failed, file);
        mc.stop();
    }
}
