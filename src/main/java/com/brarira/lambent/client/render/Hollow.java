/*
 * Keeps one room box per id: around refills it when the point moves to another block, after ten
 * ticks, or when game time goes back, and caches a null result the same way. fill walks air
 * breadth first over the six neighbours, growing a block-aligned box, and gives up on sky, size
 * limits or unloaded chunks. tick drops rooms not asked for in the last hundred ticks, checking at
 * most once per hundred ticks.
 */
package com.brarira.lambent.client.render;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Flood-fills the air around a point to find the box of the room it is in, cached per id.
final class Hollow {
    /**
     * Most positions fill may record, blocked ones included, before giving up; FURTHEST bounds
     * each axis from the start.
     */
    private static final int MOST = 4096;
    private static final int FURTHEST = 40;
    private static final int EVERY = 10;
    private static final int FORGET = 100;

    private static final class Room {
        BlockPos from;
        long filled = Long.MIN_VALUE;
        long seen;
        AABB box;
    }

    private static final Map<Integer, Room> ROOMS = new HashMap<>();
    private static long lastPrune;

    private Hollow() {
    }

    static void tick(ClientLevel level) {
        long now = level.getGameTime();
        if (now - lastPrune < FORGET && now >= lastPrune) {
            return;
        }
        lastPrune = now;
        ROOMS.values().removeIf(r -> now - r.seen > FORGET || now < r.seen);
    }

    // The box of the air around a point, or null when the sky is reachable, the search grows too large
    // or reaches unloaded chunks. Refilled every few ticks or when the point moves to another block.
    static AABB around(ClientLevel level, int id, Vec3 at) {
        Room room = ROOMS.computeIfAbsent(id, k -> new Room());
        long now = level.getGameTime();
        room.seen = now;
        BlockPos pos = BlockPos.containing(at);
        // A new room always fills first, since its from is still null.
        if (!pos.equals(room.from) || now - room.filled >= EVERY || now < room.filled) {
            room.from = pos;
            room.filled = now;
            room.box = fill(level, pos);
        }
        return room.box;
    }

    private static AABB fill(ClientLevel level, BlockPos start) {
        if (!level.hasChunkAt(start)) {
            return null;
        }
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        // A start inside a blocking block seeds from its open neighbours instead; with none, the
        // result is a thin box around that block alone.
        if (passes(level, start)) {
            open.add(start);
        } else for (Direction d : Direction.values()) {
            if (passes(level, start.relative(d))) {
                open.add(start.relative(d));
            }
        }
        seen.add(start);
        seen.addAll(open);
        if (open.isEmpty()) {
            return new AABB(start).inflate(0.1D);
        }

        int x0 = start.getX(), y0 = start.getY(), z0 = start.getZ();
        int x1 = x0, y1 = y0, z1 = z0;
        while (!open.isEmpty()) {
            BlockPos p = open.poll();
            // Open to the sky isn't a room.
            if (level.canSeeSky(p)) {
                return null;
            }
            x0 = Math.min(x0, p.getX());
            y0 = Math.min(y0, p.getY());
            z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX());
            y1 = Math.max(y1, p.getY());
            z1 = Math.max(z1, p.getZ());
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                if (seen.add(q)) {
                    // Limits are checked as each new position is first met, so crossing any of
                    // them ends the search with null.
                    if (seen.size() > MOST || q.distManhattan(start) > 120 || Math.abs(q.getX() - start.getX()) > FURTHEST || Math.abs(q.getY() - start.getY()) > FURTHEST || Math.abs(q.getZ() - start.getZ()) > FURTHEST) {
                        return null;
                    }
                    if (!level.hasChunkAt(q)) {
                        return null;
                    }
                    if (passes(level, q)) {
                        open.add(q);
                    }
                }
            }
        }
        // Block coordinates are min corners, so the far edge gets +1; one block at (5, 64, 5)
        // gives 4.9 to 6.1 on x after the 0.1 inflate.
        return new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1).inflate(0.1D);
    }

    private static boolean passes(ClientLevel level, BlockPos pos) {
        // Positions above or below the world's height range count as open.
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) {
            return true;
        }
        return !level.getBlockState(pos).isSolidRender();
    }
}
