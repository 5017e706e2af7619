/*
 * Measures how closed in the camera spot and eight points along each lamp's beam are, from sky
 * light, a roof overhead and walls around, and eases those values over real time. frame must run
 * each frame before along, since it sets the shared dt that along's easing and stirring use.
 * Probes rerun every four game ticks or when game time goes backwards, while easing runs every
 * frame. Per-lamp state is kept by key until forgetAllBut drops keys missing from the lamp list or
 * clear empties it.
 */
package com.brarira.lambent.client.render;

import com.brarira.lambent.api.Lamp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// How enclosed the eye and the points along each lamp's beam are, eased over time
// and turned into a thickness per point.
final class Enclosure {
    static final int POINTS = 8;
    /**
     * Largest thickness along can return: with now at 1 and stirred at 1, 1 + 1 × (2.2 + 1.3) =
     * 4.5.
     */
    static final float MOST = 4.5F;
    private static final int UP = 12;
    private static final int OUT = 7;
    private static final int EVERY = 4;
    /**
     * Time constant in seconds for the exponential easing: at a 0.05 s frame each step closes 1 −
     * e^(−0.0625), about 6% of the gap.
     */
    private static final float EASE = 0.8F;

    private static final int[][] AROUND = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private static final class State {
        final float[] target = new float[POINTS];
        final float[] now = new float[POINTS];
        final float[] thick = new float[POINTS];
        float stirred;
        long probed = Long.MIN_VALUE;
        boolean fresh = true;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    private static long last;
    private static float dt;
    private static float eye;
    private static float eyeTarget;
    private static long eyeProbed = Long.MIN_VALUE;

    private Enclosure() {
    }

    static void clear() {
        STATES.clear();
        eye = 0F;
        eyeProbed = Long.MIN_VALUE;
    }

    static void frame(ClientLevel level, Vec3 at) {
        long time = System.nanoTime();
        // Seconds since the previous frame, 0 on the very first call and capped at 0.1 so a stall
        // does not jump the easing.
        dt = last == 0L ? 0F : Math.min(0.1F, (time - last) / 1_000_000_000F);
        last = time;

        long tick = level.getGameTime();
        if (tick >= eyeProbed + EVERY || tick < eyeProbed) {
            eyeProbed = tick;
            eyeTarget = shut(level, at.x, at.y, at.z);
        }
        eye += (eyeTarget - eye) * (1F - (float) Math.exp(-dt / EASE));
    }

    static float eye() {
        return eye;
    }

    static float[] along(ClientLevel level, int key, float range, Entity holder, Vec3 from, Vector3f direction) {
        State s = STATES.computeIfAbsent(key, k -> new State());

        long tick = level.getGameTime();
        if (tick >= s.probed + EVERY || tick < s.probed) {
            s.probed = tick;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int k = 0; k < POINTS; k++) {
                // Sample distance from the start; for a range of 14 the points sit at 1.5, 2, 4,
                // and so on up to 14 blocks, the first clamped so it never sits on the lamp
                // itself.
                float d = Math.max(1.5F, k * range / (POINTS - 1));
                double x = from.x + direction.x * d;
                double y = from.y + direction.y * d;
                double z = from.z + direction.z * d;
                int up = 0;
                while (up <= 2 && solid(level, pos.set(Mth.floor(x), Mth.floor(y) + up, Mth.floor(z)))) {
                    up++;
                }
                // Probe at the centre of the free block; if all three blocks were solid, reuse the
                // previous point's value, or fully enclosed for the first point.
                s.target[k] = up <= 2 ? shut(level, x, Math.floor(y) + up + 0.5D, z) : (k > 0 ? s.target[k - 1] : 1F);
            }
        }

        float ease = s.fresh ? 1F : 1F - (float) Math.exp(-dt / EASE);
        s.fresh = false;
        for (int k = 0; k < POINTS; k++) {
            s.now[k] += (s.target[k] - s.now[k]) * ease;
        }

        // Horizontal speed in blocks per second (20 ticks a second), capped at 12, builds stirring
        // in proportion to how enclosed the first point is: at 12 blocks per second, now[0] of 1
        // and dt of 0.05 it grows by 0.024 a frame, then decays with a 40 second time constant,
        // staying within 0 to 1.
        float speed = holder == null ? 0F : (float) new Vec3(holder.getX() - holder.xo, 0, holder.getZ() - holder.zo).length() * 20F;
        s.stirred = Math.min(1F, s.stirred + dt * Math.min(speed, 12F) / 25F * s.now[0]);
        s.stirred *= (float) Math.exp(-dt / 40F);
        for (int k = 0; k < POINTS; k++) {
            s.thick[k] = 1F + s.now[k] * (2.2F + 1.3F * s.stirred);
        }
        // The state's own array is returned, so its values are overwritten by the next call for
        // the same key.
        return s.thick;
    }

    static void forgetAllBut(List<Lamp> lamps) {
        Set<Integer> keep = new HashSet<>();
        for (Lamp lamp : lamps) {
            keep.add(lamp.key());
        }
        Iterator<Integer> it = STATES.keySet().iterator();
        while (it.hasNext()) {
            if (!keep.contains(it.next())) {
                it.remove();
            }
        }
    }

    // How closed in a spot is, from 0 open to 1 sealed, judged by sky light, a roof above and walls around.
    private static float shut(ClientLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int by = Mth.floor(y);
        int bz = Mth.floor(z);
        pos.set(bx, by, bz);
        // Sky light 11 or more gives 0 and 2 or less gives 1; sky light 5 gives (11 − 5) / 9,
        // about 0.67.
        float dark = Mth.clamp((11F - level.getBrightness(LightLayer.SKY, pos)) / 9F, 0F, 1F);

        boolean roof = false;
        for (int up = 1; up <= UP && !roof; up++) {
            roof = solid(level, pos.set(bx, by + up, bz));
        }
        int walls = 0;
        for (int[] dir : AROUND) {
            for (int out = 1; out <= OUT; out++) {
                if (solid(level, pos.set(bx + dir[0] * out, by, bz + dir[1] * out))) {
                    walls++;
                    break;
                }
            }
        }
        float w = walls / (float) AROUND.length;
        // Under a roof, walls weigh heavily: 4 of 8 directions gives 0.2 + 0.8 × 0.25 = 0.4; with
        // no roof walls add at most 0.15, and darkness wins when larger.
        return Math.max(dark, roof ? 0.2F + 0.8F * w * w : 0.15F * w);
    }

    private static boolean solid(ClientLevel level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
