package com.brarira.lambent.client.render;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.brarira.lambent.Lambent;
import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.api.Lights;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Occluder meshes for lamp shadows. Every lamp gets a mesh of the blocks
 * around its beam, rebuilt within a per-frame time budget.
 *
 * <p>Full solid blocks are merged into greedy faces, with faces against
 * other full solid blocks left out. Other blocks with a collision shape
 * ship their model quads; translucent quads go to a separate tint pass.</p>
 */
final class Occluders {

    private static final Identifier VERTEX = Lambent.id("shaders/lights/depth.vsh");
    private static final Identifier FRAGMENT = Lambent.id("shaders/lights/depth.fsh");
    private static final Identifier TINT_VERTEX = Lambent.id("shaders/lights/tint.vsh");
    private static final Identifier TINT_FRAGMENT = Lambent.id("shaders/lights/tint.fsh");

    private static final int MARGIN = 6;
    private static final int ABOVE = 14;
    private static final int BELOW = 10;
    private static final float AHEAD = 1.5F;
    private static final int REBUILD_TICKS = 200;
    private static final float PULL = 0.02F;
    private static final int MAX_BLOCKS = 600_000;
    /** The time, in nanoseconds, an update may spend building. */
    private static final long BUDGET = 350_000L;
    /** The larger time budget used while a block change is pending. */
    private static final long CHANGED_BUDGET = 1_500_000L;

    /** Position + UV for the textured pass, position alone for the rest. */
    private static final int FLOATS = 5;
    private static final int PLAIN_FLOATS = 3;
    private static final float UNTEXTURED = -1.0F;

    private static final Direction[] SIDES = Direction.values();

    /**
     * One lamp's occluder mesh. A rebuild runs as a scan over several
     * frames; the uploaded mesh stays until the scan finishes.
     *
     * <p>The float buffers are kept here between builds so the next build
     * can reuse them.</p>
     */
    private static final class Mesh {
        int buffer = -1;
        int plainArray = -1;
        int array = -1;
        int plainVertices;
        int vertices;
        int tintVertices;
        /** World position of the mesh's local origin. */
        Vec3 origin;
        AABB covers;
        long built;
        boolean changed;
        Scan scan;
        byte[] solid;
        final IntArrayList partAt = new IntArrayList();
        final List<BlockState> partState = new ArrayList<>();
        FloatBuffer plain;
        FloatBuffer textured;
        FloatBuffer tint;

        void free() {
            if (plain != null) MemoryUtil.memFree(plain);
            if (textured != null) MemoryUtil.memFree(textured);
            if (tint != null) MemoryUtil.memFree(tint);
            plain = textured = tint = null;
        }
    }

    private static final class Scan {
        final AABB region;
        final int x0;
        final int y0;
        final int z0;
        final int sx;
        final int sy;
        final int sz;
        final int columnsX;
        final int columns;
        final byte[] solid;
        final boolean[] mask;
        final IntArrayList partAt;
        final List<BlockState> partState;
        int column;
        int layer;
        int part;
        /** Whether this build was started by a block change. */
        boolean changed;
        /** The three buffers the build writes, taken from the mesh. */
        FloatBuffer plain;
        FloatBuffer textured;
        FloatBuffer tint;

        Scan(final Mesh mesh, final AABB region, final int x0, final int y0, final int z0,
                final int x1, final int y1, final int z1) {
            this.region = region;
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.sx = x1 - x0 + 1;
            this.sy = y1 - y0 + 1;
            this.sz = z1 - z0 + 1;
            // The >> 4 shift floors negative coordinates too, so this counts every chunk column
            // touched. For example, x0 = -5 and x1 = 20 span chunks -1 to 1, which is 3 columns.
            this.columnsX = (x1 >> 4) - (x0 >> 4) + 1;
            this.columns = columnsX * ((z1 >> 4) - (z0 >> 4) + 1);
            final int size = sx * sy * sz;
            // The solid array only grows and is reused between builds. Cells that are never
            // written must read as 0, so only the first size entries are cleared. Those are air,
            // cells in missing chunks and cells in all-air sections.
            if (mesh.solid == null || mesh.solid.length < size) {
                mesh.solid = new byte[size];
            } else {
                Arrays.fill(mesh.solid, 0, size, (byte) 0);
            }
            this.solid = mesh.solid;
            this.mask = new boolean[sx * sz];
            this.partAt = mesh.partAt;
            this.partState = mesh.partState;
            // These lists belong to the mesh and are shared with every scan it starts, so each
            // scan begins by emptying them.
            partAt.clear();
            partState.clear();

            // Reuse the mesh's buffers if it has them; the scan owns them
            // until it finishes.
            this.plain = mesh.plain != null ? mesh.plain.clear() : MemoryUtil.memAllocFloat(16384);
            this.textured = mesh.textured != null ? mesh.textured.clear() : MemoryUtil.memAllocFloat(4096);
            this.tint = mesh.tint != null ? mesh.tint.clear() : MemoryUtil.memAllocFloat(1024);
            // The mesh's fields are nulled so that release never frees a buffer the scan also
            // holds.
            mesh.plain = null;
            mesh.textured = null;
            mesh.tint = null;
        }

        /**
         * Hands the three buffers back to the mesh.
         */
        void giveBack(final Mesh mesh) {
            mesh.plain = this.plain;
            mesh.textured = this.textured;
            mesh.tint = this.tint;
            this.plain = this.textured = this.tint = null;
            // The states are dropped so the mesh holds no references between builds. partAt keeps
            // its ints until the next scan clears it.
            partState.clear();
        }

        /**
         * Frees the buffers of a build that is abandoned.
         */
        void free() {
            if (plain != null) MemoryUtil.memFree(plain);
            if (textured != null) MemoryUtil.memFree(textured);
            if (tint != null) MemoryUtil.memFree(tint);
            plain = textured = tint = null;
        }
    }

    private static final Map<Integer, Mesh> MESHES = new HashMap<>();

    private static final RandomSource RANDOM = RandomSource.create();

    private static int program = -1;
    private static int mvp = -1;
    private static int atlas = -1;
    private static int tintProgram = -1;
    private static int tintMvp = -1;
    private static int tintAtlas = -1;
    /** Where the next update resumes, so one lamp's rebuild cannot starve the rest. */
    private static int first;
    private static boolean failed;

    private Occluders() {}

    static void clear() {
        for (final Mesh mesh : MESHES.values()) release(mesh);
        MESHES.clear();
        if (program >= 0) GL20.glDeleteProgram(program);
        if (tintProgram >= 0) GL20.glDeleteProgram(tintProgram);
        tintProgram = program = -1;
        failed = false;
        LAYERS.clear();
    }

    /** Retires one mesh and its GL names. */
    private static void release(final Mesh mesh) {
        if (mesh.buffer >= 0) GL15.glDeleteBuffers(mesh.buffer);
        if (mesh.array >= 0) GL30.glDeleteVertexArrays(mesh.array);
        if (mesh.plainArray >= 0) GL30.glDeleteVertexArrays(mesh.plainArray);
        mesh.plainArray = mesh.array = mesh.buffer = -1;
        if (mesh.scan != null) mesh.scan.free();
        mesh.scan = null;
        mesh.free();
    }

    /** Drops the meshes of every lamp not in the list. */
    static void forgetAllBut(final List<Lamp> lamps) {
        final Set<Integer> keep = new HashSet<>();
        for (final Lamp lamp : lamps) keep.add(lamp.key());
        for (final Iterator<Map.Entry<Integer, Mesh>> it = MESHES.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<Integer, Mesh> e = it.next();
            if (!keep.contains(e.getKey())) {
                release(e.getValue());
                it.remove();
            }
        }
    }

    /**
     * A block changed: mark every mesh it lies in, if the change alters
     * what the mesh shows.
     */
    static void changed(final BlockGetter level, final BlockPos pos, final BlockState before,
            final BlockState after) {
        // Skip the shape check when no mesh covers the position.
        boolean held = false;
        for (final Mesh mesh : MESHES.values()) held |= holds(mesh, pos);
        if (!held || !shows(level, pos, before, after)) return;

        for (final Mesh mesh : MESHES.values()) {
            if (holds(mesh, pos)) mesh.changed = true;
        }
    }

    /**
     * Whether the position lies in the region the mesh is scanning, or
     * else the one it covers.
     */
    private static boolean holds(final Mesh mesh, final BlockPos pos) {
        // While a scan runs, its region is checked instead of covers. That way a change inside the
        // new region marks the mesh even before the scan finishes.
        final AABB in = mesh.scan != null ? mesh.scan.region : mesh.covers;
        // A block occupies [x, x + 1), so the + 1 counts blocks that only touch the box's minimum
        // edge.
        return in != null
                && pos.getX() + 1 >= in.minX && pos.getX() <= in.maxX
                && pos.getY() + 1 >= in.minY && pos.getY() <= in.maxY
                && pos.getZ() + 1 >= in.minZ && pos.getZ() <= in.maxZ;
    }

    /** Whether a change alters what an occluder mesh would show. */
    private static boolean shows(final BlockGetter level, final BlockPos pos,
            final BlockState before, final BlockState after) {
        final int was = kind(level, pos, before);
        final int now = kind(level, pos, after);
        if (was != now) return true;
        // Kinds 0 and 1 are fully described by the kind itself. Kind 2 also depends on the block
        // and its collision shape.
        if (was != 2) return false;
        return before.getBlock() != after.getBlock()
                || Shapes.joinIsNotEmpty(
                        before.getCollisionShape(level, pos),
                        after.getCollisionShape(level, pos),
                        BooleanOp.NOT_SAME);
    }

    /** What a block is to a lamp: nothing, a solid, or a model in the scan. */
    private static int kind(final BlockGetter level, final BlockPos pos, final BlockState state) {
        // Kinds are 0 for nothing, 1 for a full solid voxel and 2 for a model block. These bytes
        // fill Scan.solid, so full() tests for 1.
        if (state.isAir()) return 0;
        final ChunkSectionLayer type = layer(state);

        // A full solid block becomes a voxel.
        if (type == ChunkSectionLayer.SOLID && state.isCollisionShapeFullBlock(level, pos)) return 1;

        // Glass that is not drawn translucent lets the light through.
        if (type != ChunkSectionLayer.TRANSLUCENT && state.getSoundType() == SoundType.GLASS) return 0;

        return state.getCollisionShape(level, pos).isEmpty() ? 0 : 2;
    }

    /**
     * Rebuilds stale meshes in steps within a time budget. Lamps are
     * served in turn, starting after the lamp where the last update ran
     * out of time.
     */
    static void update(final ClientLevel level, final List<Lamp> lamps, final Vec3 eye) {
        final long now = level.getGameTime();
        final long start = System.nanoTime();

        // A pending block change gets the larger budget.
        boolean hurry = false;
        for (final Mesh mesh : MESHES.values()) hurry |= mesh.changed || mesh.scan != null && mesh.scan.changed;
        final long until = start + (hurry ? CHANGED_BUDGET : BUDGET);

        final int n = lamps.size();
        for (int k = 0; k < n; k++) {
            // Lamps are visited in a circle starting from first, so each lamp is reached once per
            // update.
            final int i = (first + k) % n;
            final Lamp lamp = lamps.get(i);
            final Entity holder = lamp.holder();
            final Mesh mesh = MESHES.computeIfAbsent(lamp.key(), id -> new Mesh());
            final AABB needed = cone(lamp, eye);

            // A running scan is finished before a new one starts.
            if (mesh.scan == null) {
                final boolean stale = mesh.changed
                        || !contains(mesh.covers, needed)
                        || now - mesh.built > REBUILD_TICKS
                        || now < mesh.built;
                if (!stale) continue;

                // Pad the cone, and stretch it ahead of a moving holder.
                final AABB region = needed
                        .inflate(MARGIN, MARGIN / 3.0, MARGIN)
                        .expandTowards(holder == null ? 0.0 : (holder.getX() - holder.xo) * 20.0 * AHEAD, 0.0,
                                holder == null ? 0.0 : (holder.getZ() - holder.zo) * 20.0 * AHEAD);
                // The age is counted from the start of the scan, not its end.
                mesh.built = now;
                mesh.scan = start(level, mesh, region);

                if (mesh.scan == null) {
                    // Region empty or too large: the old mesh stands until
                    // the next rebuild.
                    mesh.covers = region;
                    mesh.changed = false;
                    continue;
                }
                // The pending change moves to the scan. A change that arrives during the scan sets
                // mesh.changed again, so another rebuild follows this one.
                mesh.scan.changed = mesh.changed;
                mesh.changed = false;
            }

            // Each update does at least one step of work for the lamp it reaches, even if the
            // budget is already spent.
            if (step(level, mesh.scan, until)) finish(mesh);
            if (System.nanoTime() >= until) {
                // The next update resumes after the lamp that used the last of the time. If every
                // lamp finishes in time, first stays where it was.
                first = (i + 1) % n;
                return;
            }
        }
    }

    /** Opens a scan, or returns null if the region is empty or too large. */
    private static Scan start(final ClientLevel level, final Mesh mesh, final AABB region) {
        final int x0 = (int) Math.floor(region.minX);
        // The y range is clamped to the level's height.
        final int y0 = Math.max(level.getMinY(), (int) Math.floor(region.minY));
        final int z0 = (int) Math.floor(region.minZ);
        final int x1 = (int) Math.floor(region.maxX);
        final int y1 = Math.min(level.getMaxY(), (int) Math.floor(region.maxY));
        final int z1 = (int) Math.floor(region.maxZ);

        final long blocks = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // The long product cannot overflow. A region lying wholly above or below the level gives
        // y1 < y0 and returns null.
        return x1 < x0 || y1 < y0 || z1 < z0 || blocks > MAX_BLOCKS ? null : new Scan(mesh, region, x0, y0, z0, x1, y1, z1);
    }

    /**
     * Advances a scan until the time runs out, then says whether it
     * finished: first the chunk columns are read, then the solid faces
     * are built layer by layer, then the model blocks are added.
     */
    private static boolean step(final ClientLevel level, final Scan scan, final long until) {
        // The phases must run in this order. Faces and models test neighbours through full(), so
        // every column has to be read first, including those across chunk borders. The model list
        // is also only complete once reading is done.
        while (scan.column < scan.columns) {
            read(level, scan, scan.column++);
            if (System.nanoTime() >= until) return false;
        }
        while (scan.layer < scan.sy) {
            faces(scan, scan.layer++);
            if (System.nanoTime() >= until) return false;
        }
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (scan.part < scan.partAt.size()) {
            model(level, scan, scan.part++, pos);
            // Read the clock only every 16 models.
            if ((scan.part & 15) == 0 && System.nanoTime() >= until) return scan.part >= scan.partAt.size();
        }
        return true;
    }

    /**
     * Reads one chunk column of the region straight from its sections,
     * recording each block's kind and collecting the model blocks.
     * Missing chunks and all-air sections are skipped.
     */
    private static void read(final ClientLevel level, final Scan scan, final int column) {
        // Columns are numbered row by row along x, matching columnsX in Scan.
        final int cx = (scan.x0 >> 4) + column % scan.columnsX;
        final int cz = (scan.z0 >> 4) + column / scan.columnsX;
        final LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
        // A chunk that is not loaded leaves its cells at 0, so they act as air and faces against
        // them are emitted.
        if (chunk == null) return;

        final int x1 = scan.x0 + scan.sx - 1;
        final int y1 = scan.y0 + scan.sy - 1;
        final int z1 = scan.z0 + scan.sz - 1;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int sectionY = scan.y0 >> 4; sectionY <= y1 >> 4; sectionY++) {
            final int index = level.getSectionIndexFromSectionY(sectionY);
            // Sections outside the level's height range are skipped.
            if (index < 0 || index >= chunk.getSections().length) continue;
            final LevelChunkSection section = chunk.getSection(index);
            if (section.hasOnlyAir()) continue;

            // The block range is clipped both to this chunk section and to the region.
            final int bx0 = Math.max(scan.x0, cx << 4);
            final int bx1 = Math.min(x1, (cx << 4) + 15);
            final int by0 = Math.max(scan.y0, sectionY << 4);
            final int by1 = Math.min(y1, (sectionY << 4) + 15);
            final int bz0 = Math.max(scan.z0, cz << 4);
            final int bz1 = Math.min(z1, (cz << 4) + 15);
            for (int y = by0; y <= by1; y++) {
                for (int z = bz0; z <= bz1; z++) {
                    for (int x = bx0; x <= bx1; x++) {
                        // & 15 gives section-local coordinates for negative positions as well.
                        final BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                        if (state.isAir()) continue;
                        pos.set(x, y, z);
                        // The cell index is y-major, then z, then x. For example, with sx = 10 and
                        // sz = 8, the cell (3, 2, 5) sits at (2 * 8 + 5) * 10 + 3 = 213. The same
                        // layout is used by faces, full and model.
                        final int at = ((y - scan.y0) * scan.sz + (z - scan.z0)) * scan.sx + (x - scan.x0);
                        final int kind = kind(level, pos, state);
                        scan.solid[at] = (byte) kind;
                        if (kind == 2) {
                            scan.partAt.add(at);
                            scan.partState.add(state);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the exposed faces of the full solid blocks in one layer.
     * Down and up faces are merged into greedy rectangles; side faces
     * are merged into runs along their row.
     */
    private static void faces(final Scan s, final int y) {
        final int sx = s.sx;
        final int sy = s.sy;
        final int sz = s.sz;
        final byte[] solid = s.solid;
        final boolean[] mask = s.mask;

        for (int dir = -1; dir <= 1; dir += 2) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    // A face is exposed unless the neighbour is a full solid. Cells outside the
                    // box count as not full, so faces on the region's edge are always emitted.
                    mask[z * sx + x] = solid[(y * sz + z) * sx + x] == 1
                            && !full(solid, x, y + dir, z, sx, sy, sz);
                }
            }

            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    if (!mask[z * sx + x]) continue;

                    int w = 1;
                    int h = 1;
                    while (x + w < sx && mask[z * sx + x + w]) w++;
                    while (z + h < sz && run(mask, (z + h) * sx + x, w)) h++;

                    for (int k = 0; k < h; k++) {
                        // Consumed cells are cleared so they are not emitted again by a later
                        // rectangle.
                        Arrays.fill(mask, (z + k) * sx + x, (z + k) * sx + x + w, false);
                    }
                    box(s, x, y, z, x + w, y + 1, z + h, dir < 0, dir > 0, false, false, false, false);
                }
            }
        }

        // North and south faces, merged along x.
        for (int z = 0; z < sz; z++) {
            for (int dir = -1; dir <= 1; dir += 2) {
                int x = 0;
                while (x < sx) {
                    int w = 0;
                    // A run ends at the first cell that is not a full solid or whose neighbour in
                    // z is a full solid.
                    while (x + w < sx && solid[(y * sz + z) * sx + x + w] == 1
                            && !full(solid, x + w, y, z + dir, sx, sy, sz)) {
                        w++;
                    }
                    if (w == 0) {
                        x++;
                        continue;
                    }
                    box(s, x, y, z, x + w, y + 1, z + 1, false, false, dir < 0, dir > 0, false, false);
                    x += w;
                }
            }
        }
        // West and east faces, merged along z.
        for (int x = 0; x < sx; x++) {
            for (int dir = -1; dir <= 1; dir += 2) {
                int z = 0;
                while (z < sz) {
                    int h = 0;
                    while (z + h < sz && solid[(y * sz + z + h) * sx + x] == 1
                            && !full(solid, x + dir, y, z + h, sx, sy, sz)) {
                        h++;
                    }
                    if (h == 0) {
                        z++;
                        continue;
                    }
                    box(s, x, y, z, x + 1, y + 1, z + h, false, false, false, false, dir < 0, dir > 0);
                    z += h;
                }
            }
        }
    }

    private static boolean run(final boolean[] mask, final int at, final int w) {
        for (int k = 0; k < w; k++) if (!mask[at + k]) return false;
        return true;
    }

    /** Adds a model block's quads, skipping sides against full solid neighbours. */
    private static void model(final ClientLevel level, final Scan scan, final int i, final BlockPos.MutableBlockPos pos) {
        final int at = scan.partAt.getInt(i);
        // This inverts the cell index into local x, y and z. For example, with sx = 10 and sz = 8,
        // the index 213 gives x = 3, y = 213 / 80 = 2 and z = (213 / 10) % 8 = 5.
        final int[] p = {at % scan.sx, at / (scan.sx * scan.sz), (at / scan.sx) % scan.sz};
        final BlockState state = scan.partState.get(i);
        pos.set(scan.x0 + p[0], scan.y0 + p[1], scan.z0 + p[2]);

        final Vec3 offset = state.getOffset(pos);
        // Model coordinates are local to the scan origin and include the state's position offset.
        final float ox = p[0] + (float) offset.x;
        final float oy = p[1] + (float) offset.y;
        final float oz = p[2] + (float) offset.z;
        final List<BlockStateModelPart> parts = parts(state, state.getSeed(pos));
        if (parts == null) return;

        // d = -1 stands for the null side, whose quads are never culled against neighbours.
        for (int d = -1; d < SIDES.length; d++) {
            final Direction side = d < 0 ? null : SIDES[d];

            // Sides facing a full solid inside the box are skipped. Sides at the box edge always
            // ship.
            if (side != null && full(scan.solid, p[0] + side.getStepX(), p[1] + side.getStepY(), p[2] + side.getStepZ(), scan.sx, scan.sy, scan.sz)) continue;

            for (final BlockStateModelPart part : parts) {
                for (final BakedQuad quad : part.getQuads(side)) {
                    final ChunkSectionLayer layer = quad.materialInfo().layer();

                    // Translucent quads tint, other non-solid quads cast
                    // textured, solid quads cast plain.
                    if (layer == ChunkSectionLayer.TRANSLUCENT) scan.tint = triangles(scan.tint, quad, ox, oy, oz, true);
                    else if (layer != ChunkSectionLayer.SOLID) scan.textured = triangles(scan.textured, quad, ox, oy, oz, true);
                    else scan.plain = triangles(scan.plain, quad, ox, oy, oz, false);
                }
            }
        }
    }

    private static List<BlockStateModelPart> parts(final BlockState state, final long seed) {
        final BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        if (model == null) return null;
        final List<BlockStateModelPart> parts = new ArrayList<>();
        // The shared random is seeded from the position so the same model variant as the world's
        // is chosen.
        RANDOM.setSeed(seed);
        try {
            model.collectParts(RANDOM, parts);
        } catch (final RuntimeException e) {
            // A model that fails to collect its parts casts no shadow.
            return null;
        }
        return parts;
    }

    /**
     * Cached render layer per state: translucent if any quad is, else
     * the last other non-solid layer found, else solid.
     */
    private static final Map<BlockState, ChunkSectionLayer> LAYERS = new IdentityHashMap<>();

    private static ChunkSectionLayer layer(final BlockState state) {
        final ChunkSectionLayer known = LAYERS.get(state);
        if (known != null) return known;

        ChunkSectionLayer found = ChunkSectionLayer.SOLID;
        // A fixed seed makes the cached layer independent of position, so one variant decides it
        // for every position.
        final List<BlockStateModelPart> parts = parts(state, 42L);
        if (parts != null) {
            search:
            for (final BlockStateModelPart part : parts) {
                for (int d = -1; d < SIDES.length; d++) {
                    for (final BakedQuad quad : part.getQuads(d < 0 ? null : SIDES[d])) {
                        final ChunkSectionLayer layer = quad.materialInfo().layer();
                        if (layer == ChunkSectionLayer.TRANSLUCENT) {
                            found = layer;

                            break search;
                        }
                        // A later non-solid layer overwrites an earlier one, and translucent ends
                        // the search.
                        if (layer != ChunkSectionLayer.SOLID) found = layer;
                    }
                }
            }
        }

        LAYERS.put(state, found);

        return found;
    }

    /** Splits a quad into the triangles 0, 1, 2 and 0, 2, 3. */
    private static final int[] CORNERS = {0, 1, 2, 0, 2, 3};

    private static FloatBuffer triangles(FloatBuffer out, final BakedQuad quad, final float ox, final float oy,
                                         final float oz, final boolean textured) {
        // Six vertices per quad, with 5 floats each when textured and 3 when plain.
        out = room(out, 6 * (textured ? FLOATS : PLAIN_FLOATS));
        for (final int k : CORNERS) {
            final Vector3fc v = quad.position(k);
            out.put(v.x() + ox).put(v.y() + oy).put(v.z() + oz);
            if (textured) {
                final long uv = quad.packedUV(k);
                out.put(UVPair.unpackU(uv)).put(UVPair.unpackV(uv));
            }
        }
        return out;
    }

    private static FloatBuffer room(FloatBuffer out, final int floats) {
        if (out.remaining() >= floats) return out;
        // The buffer doubles, or grows to the exact need if that is larger. For example, capacity
        // 1024 at position 1020 needing 30 grows to max(2048, 1050) = 2048. The old buffer is
        // freed, so callers must keep the returned one.
        final FloatBuffer bigger = MemoryUtil.memAllocFloat(Math.max(out.capacity() * 2, out.position() + floats));
        bigger.put(out.flip());
        MemoryUtil.memFree(out);
        return bigger;
    }

    /** Uploads a finished scan and hands its buffers back to the mesh. */
    private static void finish(final Mesh mesh) {
        final Scan scan = mesh.scan;
        mesh.scan = null;
        mesh.covers = scan.region;
        mesh.origin = new Vec3(scan.x0, scan.y0, scan.z0);
        mesh.plainVertices = scan.plain.position() / PLAIN_FLOATS;
        mesh.vertices = scan.textured.position() / FLOATS;
        mesh.tintVertices = scan.tint.position() / FLOATS;

        // When the build is empty nothing is uploaded. The counts are now 0, so draw and drawTint
        // skip this mesh.
        if (mesh.plainVertices + mesh.vertices + mesh.tintVertices > 0) {
            // GL names are created once and reused by later builds.
            if (mesh.buffer < 0) {
                mesh.buffer = GL15.glGenBuffers();
                mesh.plainArray = GL30.glGenVertexArrays();
                mesh.array = GL30.glGenVertexArrays();
            }
            // Plain positions first, then the textured and tinted vertices
            // with their UVs.
            final long plainBytes = mesh.plainVertices * (long) PLAIN_FLOATS * Float.BYTES;
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, mesh.buffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, plainBytes + (mesh.vertices + mesh.tintVertices) * (long) FLOATS * Float.BYTES, GL15.GL_STATIC_DRAW);
            if (mesh.plainVertices > 0) {
                GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, scan.plain.flip());
            }
            if (mesh.vertices > 0) {
                GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, plainBytes, scan.textured.flip());
            }
            if (mesh.tintVertices > 0) {
                GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, plainBytes + mesh.vertices * (long) FLOATS * Float.BYTES, scan.tint.flip());
            }

            GlStateManager._glBindVertexArray(mesh.plainArray);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, PLAIN_FLOATS * Float.BYTES, 0L);
            // Attribute 1 is disabled in this array so draw can supply a constant UV for plain
            // vertices.
            GL20.glDisableVertexAttribArray(1);
            GlStateManager._glBindVertexArray(mesh.array);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, FLOATS * Float.BYTES, plainBytes);
            GL20.glEnableVertexAttribArray(1);
            // The UV follows the 3 position floats of each 5-float vertex.
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, FLOATS * Float.BYTES, plainBytes + 3L * Float.BYTES);

            GlStateManager._glBindVertexArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }

        // The buffers go back to the mesh for the next build.
        scan.giveBack(mesh);
    }

    /**
     * Draws a lamp's solid and textured occluders, writing depth, with
     * front faces culled.
     */
    static void draw(final int key, final Matrix4f view, final Matrix4f projection, final Vec3 eye) {
        final Mesh mesh = MESHES.get(key);
        if (mesh == null || mesh.buffer < 0 || mesh.plainVertices + mesh.vertices == 0 || !ready()) return;

        Gl.enableDepthTest();
        Gl.depthFunc(GL11.GL_GEQUAL);
        Gl.depthMask(true);
        Gl.enableCull();
        // box winds faces counter-clockwise seen from outside, so culling front faces leaves each
        // occluder's far sides.
        GL11.glCullFace(GL11.GL_FRONT);

        GlStateManager._glUseProgram(program);
        uniforms(mesh, mvp, atlas, view, projection, eye);

        // Plain vertices carry no UVs; a constant marks them untextured.
        if (mesh.plainVertices > 0) {
            GlStateManager._glBindVertexArray(mesh.plainArray);
            GL20.glVertexAttrib2f(1, UNTEXTURED, UNTEXTURED);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, mesh.plainVertices);
        }
        if (mesh.vertices > 0) {
            GlStateManager._glBindVertexArray(mesh.array);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, mesh.vertices);
        }
        done();
    }

    /** Whether a mesh has translucent quads uploaded. */
    static boolean tints(final int key) {
        final Mesh mesh = MESHES.get(key);
        return mesh != null && mesh.buffer >= 0 && mesh.tintVertices > 0;
    }

    /**
     * Draws a lamp's translucent quads, depth tested but not written,
     * multiplying their colour into the target.
     */
    static void drawTint(final int key, final Matrix4f view, final Matrix4f projection, final Vec3 eye) {
        final Mesh mesh = MESHES.get(key);
        if (mesh == null || mesh.buffer < 0 || mesh.tintVertices == 0 || !ready()) return;

        Gl.enableDepthTest();
        Gl.depthFunc(GL11.GL_GEQUAL);
        Gl.depthMask(false);
        Gl.enableCull();
        GL11.glCullFace(GL11.GL_FRONT);

        Gl.enableBlend();
        // The colour result is src * dst, which multiplies the tint into the target. Alpha keeps
        // the lower of the source and target values.
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_MIN);
        Gl.blendFuncSeparate(GL11.GL_DST_COLOR, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ONE);

        GlStateManager._glUseProgram(tintProgram);
        uniforms(mesh, tintMvp, tintAtlas, view, projection, eye);

        GlStateManager._glBindVertexArray(mesh.array);
        // Tint vertices follow the textured ones in the same array, so drawing starts at index
        // vertices.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, mesh.vertices, mesh.tintVertices);

        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        Gl.defaultBlendFunc();
        Gl.disableBlend();
        Gl.depthMask(true);
        done();
    }

    /** Sets the matrix and atlas uniforms for a pass. */
    private static void uniforms(final Mesh mesh, final int matrixAt, final int atlasAt, final Matrix4f view,
                                 final Matrix4f projection, final Vec3 eye) {
        // The mesh is stored relative to its origin. Subtracting the eye in doubles before the
        // cast keeps float precision near the camera.
        final Matrix4f matrix = Depth.device(projection)
                .translate(0, 0, PULL)
                .mul(view)
                .translate((float) (mesh.origin.x - eye.x), (float) (mesh.origin.y - eye.y), (float) (mesh.origin.z - eye.z));
        try (final MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(matrixAt, false, matrix.get(stack.mallocFloat(16)));
        }

        // Bind the block atlas with nearest filtering.
        final GpuTexture blocks = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTexture();
        Gl.activeTexture(GL13.GL_TEXTURE0);
        Gl.bindTexture(((GlTexture) blocks).glId());
        // These filters are set on the atlas texture object itself.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL20.glUniform1i(atlasAt, 0);
    }

    private static void done() {
        GlStateManager._glBindVertexArray(0);
        GL11.glCullFace(GL11.GL_BACK);
        Gl.bindTexture(0);
    }

    /**
     * Loads both shader programs together. After a failure nothing is
     * retried until the next clear.
     */
    private static boolean ready() {
        if (failed) return false;
        if (program >= 0) return true;

        // failed is set before loading, so an exception leaves it true and loading is not retried.
        failed = true;
        try {
            program = LightPass.program(Minecraft.getInstance(), VERTEX, FRAGMENT, "Position", "UV");
            tintProgram = LightPass.program(Minecraft.getInstance(), TINT_VERTEX, TINT_FRAGMENT, "Position", "UV");
        } catch (final IOException | RuntimeException e) {
            Lambent.LOGGER.error("Lamp shadow shaders would not load", e);
            return false;
        }

        mvp = GL20.glGetUniformLocation(program, "Mvp");
        atlas = GL20.glGetUniformLocation(program, "Atlas");
        tintMvp = GL20.glGetUniformLocation(tintProgram, "Mvp");
        tintAtlas = GL20.glGetUniformLocation(tintProgram, "Atlas");

        failed = false;
        return true;
    }

    private static AABB cone(final Lamp lamp, final Vec3 eye) {
        final Vector3f p = lamp.position();
        final Vector3f d = lamp.direction();
        final float range = lamp.beam().range();

        // A handheld beam is boxed by its range in every direction.
        if (lamp.handheld()) {
            // Lamp positions are relative to the eye, so adding the eye gives world coordinates.
            final double x = p.x + eye.x;
            final double y = p.y + eye.y;
            final double z = p.z + eye.z;
            return new AABB(x - range, y - range, z - range, x + range, y + range, z + range);
        }

        // Cover the beam's far end, widened by the edge plus the most the
        // beam can turn.
        final float r = range * (float) Math.tan(lamp.beam().edge() + Lights.MOST_TURN) + lamp.spread().length();
        final double x = p.x + eye.x;
        final double y = p.y + eye.y;
        final double z = p.z + eye.z;
        final double fx = x + d.x * range;
        final double fy = y + d.y * range;
        final double fz = z + d.z * range;
        final AABB box = new AABB(x, y, z, x, y, z)
                .inflate(lamp.spread().length())
                .minmax(new AABB(fx - r, fy - r, fz - r, fx + r, fy + r, fz + r));
        // Limit the box to BELOW under and ABOVE over the lamp.
        return new AABB(box.minX, Math.max(box.minY, y - BELOW), box.minZ,
                box.maxX, Math.min(box.maxY, y + ABOVE), box.maxZ);
    }

    private static boolean contains(final AABB outer, final AABB inner) {
        return outer != null
                && inner.minX >= outer.minX && inner.minY >= outer.minY && inner.minZ >= outer.minZ
                && inner.maxX <= outer.maxX && inner.maxY <= outer.maxY && inner.maxZ <= outer.maxZ;
    }

    /** Whether the local cell is a full solid block; false outside the box. */
    private static boolean full(final byte[] solid, final int x, final int y, final int z,
                                final int sx, final int sy, final int sz) {
        // Cells outside the box are never full, which keeps edge faces from being dropped.
        return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz
                && solid[(y * sz + z) * sx + x] == 1;
    }

    /** The selected faces of the box, each with outward winding. */
    private static void box(final Scan s, final float x0, final float y0, final float z0,
                            final float x1, final float y1, final float z1,
                            final boolean down, final boolean up,
                            final boolean north, final boolean south, final boolean west, final boolean east) {
        // Each face is wound counter-clockwise seen from outside. For example, the down face's
        // normal is -y.
        if (down) quad(s, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        if (up) quad(s, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        if (north) quad(s, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        if (south) quad(s, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        if (west) quad(s, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        if (east) quad(s, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    /** Two triangles, corners in order. */
    private static void quad(final Scan s,
                             final float ax, final float ay, final float az,
                             final float bx, final float by, final float bz,
                             final float cx, final float cy, final float cz,
                             final float dx, final float dy, final float dz) {
        // Room is reserved before the 18 puts.
        s.plain = room(s.plain, 6 * PLAIN_FLOATS);
        s.plain.put(ax).put(ay).put(az).put(bx).put(by).put(bz).put(cx).put(cy).put(cz);
        s.plain.put(ax).put(ay).put(az).put(cx).put(cy).put(cz).put(dx).put(dy).put(dz);
    }
}
