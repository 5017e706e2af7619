/*
 * Keeps a 512x512 two-channel float texture, with four mip levels, of solid column heights around
 * the camera. update() moves the grid origin to the camera's chunk and walks chunk offsets from
 * ORDER, nearest first. For any slot whose key, chunk object or dirty flag no longer matches,
 * read() fills COLUMNS with a top and bottom per column, and upload() writes that 16x16 tile and
 * its mips, reducing COLUMNS in place. changed() only flags slots, and the reread waits for the
 * next update(). clear() drops the texture, and the next update() rebuilds it through create().
 */
package com.brarira.lambent.client.render;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * A 2D texture holding, for every block column in a 32x32 chunk area around
 * the camera, the top of the highest solid block and the bottom of the solid
 * run beneath it, searched at most {@value #DEEP} blocks down.
 *
 * <p>The chunk grid wraps toroidally. Chunks are streamed nearest first under
 * a time budget, each written by {@code glTexSubImage2D} together with its own
 * mip chain, which keeps the max of the tops and the min of the bottoms.
 */
final class Skyline {

    /**
     * Blocks per side; it must be a power of two, because atX() and atZ() wrap positions with &
     * SIZE - 1.
     */
    static final int SIZE = 512;
    private static final int DEEP = 24;
    /**
     * Also a power of two: slots are found with & CHUNKS - 1, so chunk -1 lands in column 31.
     */
    static final int CHUNKS = SIZE / 16;
    /**
     * A 16-texel tile halves to 8, 4, 2 and 1 texels by level 4, so a higher value would leave
     * tiles smaller than one texel.
     */
    static final int LEVELS = 4;

    /** an empty column, an inverted interval nothing can fall inside */
    private static final float EMPTY_TOP = -30000.0f;
    /**
     * With the top at -30000 and the bottom at +30000, a max over tops and a min over bottoms
     * ignore an empty column, so it never widens a mip texel.
     */
    private static final float EMPTY_BOTTOM = 30000.0f;
    /** the bottom of a solid run that reaches past the searched depth */
    private static final float BOTTOMLESS = -30000.0f;
    /**
     * In nanoseconds, so 0.5 ms of uploading per update().
     */
    private static final long BUDGET = 500_000L;

    /** One remembered chunk, in a fixed grid indexed by chunk position. */
    private static final class Slot {
        /**
         * Long.MIN_VALUE marks a slot that holds no chunk yet.
         */
        long key = Long.MIN_VALUE;
        /**
         * Compared by identity in update(), so a chunk object that was replaced, loaded or
         * unloaded at the same position is read again without any changed() call.
         */
        LevelChunk chunk;
        boolean dirty;
    }

    /**
     * Chunks 32 apart share a slot, and the key tells them apart.
     */
    private static final Slot[] SLOTS = new Slot[CHUNKS * CHUNKS];
    private static final int[] ORDER = new int[CHUNKS * CHUNKS * 2];
    /**
     * Scratch space of 16x16 columns, each a top and bottom pair in z-then-x order; upload()
     * overwrites its front for the mips, so it holds one chunk only between read() and upload().
     */
    private static final float[] COLUMNS = new float[16 * 16 * 2];

    static {
        for (int i = 0; i < SLOTS.length; i++) SLOTS[i] = new Slot();
        List<int[]> cells = new ArrayList<>();
        // Offsets run from -16 to 15 on each axis, 1024 cells in all, one for each slot of the
        // wrapped grid.
        for (int dz = -CHUNKS / 2; dz < CHUNKS / 2; dz++)
            for (int dx = -CHUNKS / 2; dx < CHUNKS / 2; dx++)
                cells.add(new int[]{ dx, dz });
        // Sorts by squared distance, so (0,0) comes first, then the four cells at distance 1;
        // List.sort is stable, so ties keep the z-then-x order.
        cells.sort(Comparator.comparingInt(c -> c[0] * c[0] + c[1] * c[1]));
        for (int i = 0; i < cells.size(); i++) {
            ORDER[i * 2] = cells.get(i)[0];
            ORDER[i * 2 + 1] = cells.get(i)[1];
        }
    }

    /**
     * -1 means no texture exists; ready() and update() test for it.
     */
    private static int texture = -1;
    /**
     * The block X of the grid's low corner: for chunk 5, (5 - 16) << 4 = -176.
     */
    private static int originX;
    private static int originZ;

    /** the camera relative to the texture origin */
    private static float fromX, fromY, fromZ;

    private Skyline() {
    }

    /**
     * Also resets the dirty flags; the next update() recreates the texture and streams every chunk
     * again.
     */
    static void clear() {
        if (texture >= 0) GlStateManager._deleteTexture(texture);
        texture = -1;
        for (Slot slot : SLOTS) {
            slot.key = Long.MIN_VALUE;
            slot.chunk = null;
            slot.dirty = false;
        }
    }

    /** A block changed. Its chunk, if held, is marked to be read again on a
     * later update. */
    static void changed(BlockPos pos) {
        // The arithmetic shift floors, so block -1 falls in chunk -1, not chunk 0.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        Slot slot = SLOTS[(cx & CHUNKS - 1) + (cz & CHUNKS - 1) * CHUNKS];
        // Only the chunk the slot holds now is flagged; any other chunk is read in full when it
        // takes the slot.
        if (slot.key == ChunkPos.pack(cx, cz)) slot.dirty = true;
    }

    static boolean ready() {
        return texture >= 0;
    }

    static int texture() {
        return texture;
    }

    static float fromX() {
        return fromX;
    }

    static float fromY() {
        return fromY;
    }

    static float fromZ() {
        return fromZ;
    }

    /**
     * The texel where the origin lands: -176 & 511 = 336, the same place upload() puts the origin
     * chunk.
     */
    static int atX() {
        return originX & SIZE - 1;
    }

    static int atZ() {
        return originZ & SIZE - 1;
    }

    /**
     * Streams changed chunks around the camera into the texture, nearest
     * first, until the time budget runs out. The texture is bound only once
     * something has to be uploaded.
     */
    static void update(ClientLevel level, Vec3 eye) {
        if (texture < 0) create();

        // Flooring before the shift puts x = -0.5 in block -1 and chunk -1.
        int cx0 = Mth.floor(eye.x) >> 4;
        int cz0 = Mth.floor(eye.z) >> 4;
        // The shift binds more loosely than the subtraction, so this is (cx0 - 16) << 4.
        originX = cx0 - CHUNKS / 2 << 4;
        originZ = cz0 - CHUNKS / 2 << 4;
        // The camera chunk sits 16 chunks from the origin, so fromX and fromZ fall in [256, 272);
        // fromY stays a world Y because the texture stores world heights.
        fromX = (float) (eye.x - originX);
        fromY = (float) eye.y;
        fromZ = (float) (eye.z - originZ);

        long until = System.nanoTime() + BUDGET;
        boolean bound = false;
        for (int k = 0; k < ORDER.length; k += 2) {
            int cx = cx0 + ORDER[k];
            int cz = cz0 + ORDER[k + 1];
            Slot slot = SLOTS[(cx & CHUNKS - 1) + (cz & CHUNKS - 1) * CHUNKS];
            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
            long key = ChunkPos.pack(cx, cz);
            // Slots that are still current cost no time and no GL calls.
            if (slot.key == key && slot.chunk == chunk && !slot.dirty) continue;
            // The deadline is checked only after one upload, so every call makes progress; chunks
            // left stale are redone next call, nearest first.
            if (bound && System.nanoTime() >= until) break;
            if (!bound) {
                bind();
                bound = true;
            }
            // A null chunk is recorded too, so the slot is read again once the chunk loads and the
            // identity check fails.
            slot.key = key;
            slot.chunk = chunk;
            slot.dirty = false;
            read(level, chunk);
            upload(cx, cz);
        }
        if (bound) Gl.bindTexture(0);
    }

    private static void read(ClientLevel level, LevelChunk chunk) {
        if (chunk == null) {
            for (int i = 0; i < COLUMNS.length; i += 2) {
                COLUMNS[i] = EMPTY_TOP;
                COLUMNS[i + 1] = EMPTY_BOTTOM;
            }
            return;
        }

        LevelChunkSection[] sections = chunk.getSections();
        int bx = chunk.getPos().getMinBlockX();
        int bz = chunk.getPos().getMinBlockZ();
        int minY = level.getMinY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int top = Integer.MIN_VALUE;
                // Scans sections from the highest down, skips sections holding only air, and stops
                // once a top is found.
                for (int s = sections.length - 1; s >= 0 && top == Integer.MIN_VALUE; s--) {
                    LevelChunkSection section = sections[s];
                    if (section.hasOnlyAir()) continue;
                    // Turns the section index into a world Y: section -4 gives base -64.
                    int base = level.getSectionYFromSectionIndex(s) << 4;
                    for (int y = 15; y >= 0; y--) {
                        pos.set(bx + x, base + y, bz + z);
                        if (stops(level, section.getBlockState(x, y, z), pos)) {
                            top = base + y;
                            break;
                        }
                    }
                }

                int at = (z * 16 + x) * 2;
                if (top == Integer.MIN_VALUE) {
                    COLUMNS[at] = EMPTY_TOP;
                    COLUMNS[at + 1] = EMPTY_BOTTOM;
                    continue;
                }

                float bottom = BOTTOMLESS;
                // Looks at most DEEP blocks below the top and never below the world's minimum Y.
                // For a top of 70 it checks 69 down to 46, and an open block at 65 gives a bottom
                // of 66; an unbroken run keeps BOTTOMLESS.
                for (int y = top - 1; y >= Math.max(minY, top - DEEP); y--) {
                    pos.set(bx + x, y, bz + z);
                    if (!stops(level, chunk.getBlockState(pos), pos)) {
                        bottom = y + 1;
                        break;
                    }
                }
                // Stores the upper face, so a top block at Y 70 is written as 71.
                COLUMNS[at] = top + 1;
                COLUMNS[at + 1] = bottom;
            }
        }
    }

    /**
     * The result depends only on the state.
     */
    private static boolean stops(ClientLevel level, BlockState state, BlockPos pos) {
        return !state.isAir()
                && state.isSolidRender();
    }

    private static void upload(int cx, int cz) {
        // The tile's texel offset: chunk -1 maps to (31 * 16) = 496.
        int tx = (cx & CHUNKS - 1) * 16;
        int tz = (cz & CHUNKS - 1) * 16;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buffer = stack.mallocFloat(COLUMNS.length);
            int size = 16;
            for (int lod = 0; lod <= LEVELS; lod++) {
                if (lod > 0) {
                    int half = size / 2;
                    for (int z = 0; z < half; z++) {
                        for (int x = 0; x < half; x++) {
                            // a, b, c and d are the four source cells of a 2x2 block. Each
                            // destination index is at most a, and later reads lie above it, so
                            // reducing in place never overwrites a cell before it is read.
                            int a = (z * 2 * size + x * 2) * 2;
                            int b = a + 2, c = a + size * 2, d = c + 2;
                            int to = (z * half + x) * 2;
                            // Tops 71, 64, EMPTY and 60 give 71; bottoms 66, 50, EMPTY and
                            // BOTTOMLESS give -30000.
                            COLUMNS[to] = Math.max(Math.max(COLUMNS[a], COLUMNS[b]),
                                    Math.max(COLUMNS[c], COLUMNS[d]));
                            COLUMNS[to + 1] = Math.min(Math.min(COLUMNS[a + 1], COLUMNS[b + 1]),
                                    Math.min(COLUMNS[c + 1], COLUMNS[d + 1]));
                        }
                    }
                    size = half;
                }

                buffer.clear();
                buffer.put(COLUMNS, 0, size * size * 2).flip();
                // Level 4 places the tile at 496 >> 4 = 31, one texel. GL stores the floats as
                // half floats: ±30000 fits, and whole heights within ±2048 stay exact.
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, lod, tx >> lod, tz >> lod,
                        size, size, GL30.GL_RG, GL11.GL_FLOAT, buffer);
            }
        }
    }

    /**
     * Resets the unpack state so the tightly packed buffer is not read with row lengths or skips
     * left by other code; alignment 4 suits the 8-byte texels.
     */
    private static void bind() {
        Gl.activeTexture(GL13.GL_TEXTURE0);
        Gl.bindTexture(texture);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
    }

    private static void create() {
        texture = GlStateManager._genTexture();
        bind();
        // Nearest filtering means heights, including the sentinels, are never blended.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, LEVELS);

        // Sized for level 0; the smaller levels read only the front of the same buffer.
        FloatBuffer empty = MemoryUtil.memAllocFloat(SIZE * SIZE * 2);
        try {
            for (int i = 0; i < SIZE * SIZE; i++) empty.put(EMPTY_TOP).put(EMPTY_BOTTOM);
            empty.flip();
            for (int lod = 0; lod <= LEVELS; lod++) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, lod, GL30.GL_RG16F, SIZE >> lod, SIZE >> lod,
                        0, GL30.GL_RG, GL11.GL_FLOAT, empty);
            }
        } finally {
            MemoryUtil.memFree(empty);
        }

        Gl.bindTexture(0);
        // With every slot cleared, the next update() streams every chunk again.
        for (Slot slot : SLOTS) {
            slot.key = Long.MIN_VALUE;
            slot.chunk = null;
        }
    }
}
