/*
 * Tests Frame, the object that sources fill each frame. It covers the cap on each kind of light,
 * the dt and fade timers, the view and projection that spot and pair build, room lookup, ambient
 * light taken from the lightmap state, and the darkness and Beam.spreading helpers. Most tests
 * register a source with Scene.add, draw one frame, and copy what the frame returned into arrays
 * the lambda can write to. Scene.begun instead gives a Frame whose lamps land in a plain list, so
 * the built matrices can be read without drawing.
 */
package com.brarira.lambent.client.render;

import static com.brarira.lambent.client.render.Scene.BEAM;
import static com.brarira.lambent.client.render.Scene.ONE;
import static org.junit.jupiter.api.Assertions.*;

import com.brarira.lambent.api.Beam;
import com.brarira.lambent.api.Glow;
import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.api.Lens;
import com.brarira.lambent.api.LightFrame;
import com.brarira.lambent.api.Lights;
import com.brarira.lambent.api.Point;
import com.brarira.lambent.client.LambentClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameTest {
    static final Vector3f AHEAD = new Vector3f(0, 0, 1);

    @TempDir
    Path dir;

    @BeforeEach
    void open() {
        Scene.open(dir, Scene.ROOM);
    }

    @AfterEach
    void close() throws Exception {
        Scene.close();
    }

    /**
     * Offers the given number of items through add and counts the true returns, which are the
     * items the frame accepted.
     */
    private static int taken(int offered, IntPredicate add) {
        int n = 0;
        for (int i = 0; i < offered; i++) n += add.test(i) ? 1 : 0;
        return n;
    }

    private static void near(float x, float y, float z, Vector3f got) {
        // Compares each component within 1e-4. The message supplier prints the vector only when
        // the check fails.
        assertTrue(got.equals(new Vector3f(x, y, z), 1e-4F), got::toString);
    }

    @Test
    void eachKindIsRefusedPastItsCap() {
        int[] taken = new int[5];
        Scene.add(0, f -> {
            // Each kind is offered one item more than its cap, and the expected counts show the
            // extra one is refused.
            taken[0] = taken(Lights.MAX_LAMPS + 1, i -> f.spot(i, BEAM, null, new Vector3f(0, 0, i), AHEAD, 1, ONE, ONE, 0, false));
            taken[1] = taken(Lights.MAX_GLOWS + 1, i -> f.glow(new Glow(new Vector3f(0, 0, 3), AHEAD, ONE, 0.1F, 0, 0)));
            taken[2] = taken(Lights.MAX_LENSES + 1, i -> f.lens(new Lens(new Vector3f[] {new Vector3f(0, 0, 3),
                    new Vector3f(0.1F, 0, 3), new Vector3f(0.1F, 0.1F, 3), new Vector3f(0, 0.1F, 3)}, ONE)));
            taken[3] = taken(Lights.MAX_POINTS + 1, i -> f.point(new Point(new Vector3f(0, 0, 1), ONE, 4, ONE, 4, new Vector3f(-9), new Vector3f(9))));
            // All lamp slots are already taken, so pair must be refused, and because of the ||
            // lamp is then tried and must be refused too. taken[4] is therefore 0.
            taken[4] = taken(1, i -> f.pair(9, BEAM, null, new Vector3f(), AHEAD, AHEAD, new Vector3f(0, 1, 0), AHEAD, 1, AHEAD, 1, ONE, ONE)
                    || f.lamp(new Lamp(9, BEAM, null, new Vector3f(), new Vector3f(), AHEAD, new Vector4f[0], ONE, ONE, new float[8],
                    new Matrix4f(), new Matrix4f(), 0, false)));
        });
        Scene.frame();
        assertArrayEquals(new int[] {Lights.MAX_LAMPS, Lights.MAX_GLOWS, Lights.MAX_LENSES, Lights.MAX_POINTS, 0}, taken);
    }

    @Test
    void fadeRisesByDtOverSecondsAndStartsOverWhenSkipped() throws Exception {
        float[][] got = new float[4][];
        int[] n = {0};
        Scene.add(0, f -> {
            // i counts frames from 0. On frame 2 fade 7 is not asked for, which counts as skipping
            // it.
            int i = n[0]++;
            // Fades 8 and 9, with durations of 0 and -1 seconds, read 1 on every frame, so a
            // duration of zero or less means fully on at once.
            got[i] = new float[] {f.dt(), i == 2 ? 0 : f.fade(7, 0.5F), f.fade(8, 0), f.fade(9, -1)};
        });
        for (int i = 0; i < 4; i++) {
            // The sleep makes dt non-zero while keeping fade 7 below 1 over the first two frames:
            // about 0.02 / 0.5 = 0.04 per frame.
            Thread.sleep(20);
            Scene.frame();
        }
        // Fade 7 starts at 0 and rises by dt / 0.5 on each frame it is asked for: dt0 / 0.5 first,
        // then that value plus dt1 / 0.5.
        assertEquals(got[0][0] / 0.5F, got[0][1], 1e-5);
        assertEquals(got[0][1] + got[1][0] / 0.5F, got[1][1], 1e-5);
        // Skipped on frame 2, so on frame 3 it starts over at dt3 / 0.5 instead of carrying on
        // from frame 1.
        assertEquals(got[3][0] / 0.5F, got[3][1], 1e-5);
        assertTrue(got[1][1] > 0);
        for (float[] g : got) assertArrayEquals(new float[] {1, 1}, new float[] {g[2], g[3]});
    }

    @Test
    void spotTurnsItsUpVectorNearVertical() {
        List<Lamp> lamps = new ArrayList<>();
        Frame f = Scene.begun(lamps);
        f.spot(1, BEAM, null, new Vector3f(), new Vector3f(0, -1, 0), 1, ONE, ONE, 0, false);
        f.spot(2, BEAM, null, new Vector3f(), new Vector3f(1, 0, 0), 1, ONE, ONE, 0, false);
        // Aimed straight down, the direction itself becomes view -z, the forward axis, which needs
        // an up other than world up. Aimed sideways, world up stays view up.
        near(0, 0, -1, lamps.get(0).view().transformDirection(new Vector3f(0, -1, 0)));
        near(0, 1, 0, lamps.get(1).view().transformDirection(new Vector3f(0, 1, 0)));
    }

    @Test
    void pairWidensItsConeToReachBothEnds() {
        List<Lamp> lamps = new ArrayList<>();
        Frame f = Scene.begun(lamps);
        Vector3f first = new Vector3f(-1, 0, 0), last = new Vector3f(1, 0, 0);
        float wide = 0.3F, narrow = 0.1F;
        // The ends sit at x -1 and 1, and their directions lean out by 0.3 and 0.1.
        f.pair(1, BEAM, null, first, last, AHEAD, new Vector3f(0, 1, 0), new Vector3f(-wide, 0, 1), 1, new Vector3f(narrow, 0, 1), 1, ONE, ONE);
        Lamp lamp = lamps.get(0);
        // The expected field of view widens by the larger lean on both sides: atan(0.3) is about
        // 0.291 rad, so about 0.583 rad is added.
        double fov = BEAM.fov() + 2 * Math.atan(wide);
        // m11 of a perspective matrix is 1 / tan(fov / 2).
        assertEquals(1 / Math.tan(fov / 2), lamp.projection().m11(), 1e-4);
        Matrix4f clip = new Matrix4f(lamp.projection()).mul(lamp.view());
        for (Vector3f end : List.of(first, last)) {
            Vector4f c = clip.transform(new Vector4f(end, 1));
            // Both ends must be in front of the lamp (w > 0) and inside the horizontal clip range,
            // with 0.001 allowed for rounding.
            assertTrue(c.w > 0 && Math.abs(c.x / c.w) <= 1.001F, c::toString);
        }
    }

    @Test
    void roomIsTheBoxOfAClosedRoomAndNullUnderOpenSky() {
        AABB[] rooms = new AABB[2];
        Scene.add(0, f -> {
            // The first position is at the spawn inside the stone room. The second, at x 20.5, is
            // outside it.
            rooms[0] = f.room(1, new Vec3(0.5, 65, 0.5));
            rooms[1] = f.room(2, new Vec3(20.5, 64.5, 20.5));
        });
        Scene.frame();
        AABB r = rooms[0];
        // The air fill spans blocks -2 to 2, 64 to 66 and -2 to 4, which is -2 to 3, 64 to 67 and
        // -2 to 5 in coordinates. The expected box is that space grown by 0.1 on every side.
        assertArrayEquals(new double[] {-2.1, 63.9, -2.1, 3.1, 67.1, 5.1}, new double[] {r.minX, r.minY, r.minZ, r.maxX, r.maxY, r.maxZ}, 1e-9);
        assertNull(rooms[1]);
    }

    @Test
    void ambientFollowsTheLightmapState() {
        LightmapRenderState s = Scene.mc.gameRenderer.gameRenderState().lightmapRenderState;
        s.skyFactor = 0.5F;
        s.ambientColor.set(0.1F);
        s.skyLightColor.set(1, 0.8F, 0.6F);
        s.brightness = 0;
        // At light 15 the expected value is ambient plus skyFactor times sky colour: 0.1 + 0.5 × 1
        // = 0.6, 0.1 + 0.5 × 0.8 = 0.5 and 0.1 + 0.5 × 0.6 = 0.4. At light 0 only the ambient 0.1
        // is left.
        near(0.6F, 0.5F, 0.4F, LambentClient.lightmap(15));
        near(0.1F, 0.1F, 0.1F, LambentClient.lightmap(0));
        s.nightVisionEffectIntensity = 1;
        s.nightVisionColor.set(0.3F, 0.05F, 0.05F);
        // At full night vision the expected values fit taking each channel's maximum of light and
        // night colour: max(0.1, 0.3) = 0.3 and max(0.1, 0.05) = 0.1.
        near(0.3F, 0.1F, 0.1F, LambentClient.lightmap(0));
        s.nightVisionEffectIntensity = 0;
        s.bossOverlayWorldDarkening = 1;
        // With full boss darkening the channels are scaled by 0.7, 0.6 and 0.6: 0.6 × 0.7 = 0.42,
        // 0.5 × 0.6 = 0.3 and 0.4 × 0.6 = 0.24.
        near(0.42F, 0.3F, 0.24F, LambentClient.lightmap(15));
        s.bossOverlayWorldDarkening = 0;
        s.darknessEffectScale = 0.05F;
        // A darkness scale of 0.05 is subtracted: 0.1 - 0.05 = 0.05.
        near(0.05F, 0.05F, 0.05F, LambentClient.lightmap(0));
        s.darknessEffectScale = 0;
        s.brightness = 1;
        // At full brightness the brightest channel, 0.6, becomes 1 - (1 - 0.6)^4 = 0.9744, and the
        // other channels keep their ratio to it: 0.5 / 0.6 × 0.9744 = 0.812 and 0.4 / 0.6 × 0.9744
        // = 0.6496.
        near(0.9744F, 0.812F, 0.6496F, LambentClient.lightmap(15));
        Vector3f[] seen = new Vector3f[3];
        Scene.add(0, f -> {
            seen[0] = f.ambient(15);
            seen[1] = f.ambient(new Vec3(0.5, 65, 0.5));
            seen[2] = f.ambient(new Vec3(20.5, 65, 20.5));
        });
        Scene.frame();
        // The expected values treat the position inside the closed room as light 0 and the one
        // outside as light 15.
        assertEquals(List.of(LambentClient.lightmap(15), LambentClient.lightmap(0), LambentClient.lightmap(15)), List.of(seen));
    }

    @Test
    void darkness() {
        assertEquals(0, LightFrame.darkness(new Vector3f(0.8F)), 1e-6);
        assertEquals(1, LightFrame.darkness(new Vector3f(0.2F)), 1e-6);
        // For greys the values fit a straight line from 0 at 0.8 to 1 at 0.2, so 0.5 gives 0.5.
        assertEquals(0.5, LightFrame.darkness(new Vector3f(0.5F)), 1e-6);
        assertEquals(0.0543, LightFrame.darkness(new Vector3f(0, 1, 0)), 1e-4);
    }

    @Test
    void beamSpreadingFromCloseOrFromRange() {
        assertEquals(1 / 16F, new Beam(16, 0.5F, 0, 1, 0, 0, 0, 0, 4).spreading(), 1e-7);
        assertEquals(0.12F, new Beam(16, 0.5F, 0, 1).spreading(), 1e-6);
        // With the four-argument form, doubling the first argument from 16 to 32 quarters the
        // spreading, from 0.12 to 0.03.
        assertEquals(0.03F, new Beam(32, 0.5F, 0, 1).spreading(), 1e-7);
    }
}
