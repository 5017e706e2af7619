package com.brarira.lambent.client.render;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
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
 * The 3D texture holding the blocks a ray can stop on, streamed from the
 * sections around the camera into a {@value #WIDE}x{@value #TALL}x{@value #WIDE}
 * grid that wraps toroidally.
 *
 * <p>Sections are streamed nearest first under a time budget, each written by
 * {@code glTexSubImage3D} together with its own mip chain. A mip texel counts
 * as solid if any of the eight texels below it was; an OR holds true through
 * every level, which an average does not.
 */
final class Solids {

    /** horizontal size in blocks, sixteen chunks across */
    static final int WIDE = 16 * 16;
    /** vertical size in blocks, eight sections */
    static final int TALL = 16 * 8;
    /** a section is this many blocks across */
    static final int ACROSS = 16;
    /** sections stacked vertically */
    static final int UP = TALL / ACROSS;
    /**
     * A section is 16 texels at level 0 and one texel at level 4.
     */
    static final int LEVELS = 4;
    /**
     * In nanoseconds, so one millisecond per update.
     */
    private static final long BUDGET = 1_000_000L;

    /**
     * 255 reads as 1.0 through an R8 sampler. OPEN is 0, matching the zero-filled texture from
     * create().
     */
    private static final byte SOLID = (byte) 255;
    private static final byte OPEN = 0;

    /** One remembered section. */
    private static final class Slot {
        long key = Long.MIN_VALUE;
        LevelChunk chunk;
        boolean dirty;
    }

    /**
     * 16 x 8 x 16 = 2048 sections, indexed by slot().
     */
    private static final Slot[] SLOTS = new Slot[(WIDE / ACROSS) * UP * (WIDE / ACROSS)];
    private static final int[] ORDER = new int[(WIDE / ACROSS) * (WIDE / ACROSS) * 2];
    /**
     * Ordered x fastest, then y, then z. This is the row and image order glTexSubImage3D reads.
     */
    private static final byte[] BLOCKS = new byte[ACROSS * ACROSS * ACROSS];

    static {
        for (int i = 0; i < SLOTS.length; i++) SLOTS[i] = new Slot();
        List<int[]> cells = new ArrayList<>();
        for (int dz = -WIDE / ACROSS / 2; dz < WIDE / ACROSS / 2; dz++)
            for (int dx = -WIDE / ACROSS / 2; dx < WIDE / ACROSS / 2; dx++)
                cells.add(new int[]{ dx, dz });
        cells.sort(Comparator.comparingInt(c -> c[0] * c[0] + c[1] * c[1]));
        for (int i = 0; i < cells.size(); i++) {
            ORDER[i * 2] = cells.get(i)[0];
            ORDER[i * 2 + 1] = cells.get(i)[1];
        }
    }

    private static int texture = -1;
    private static int originX;
    private static int originY;
    private static int originZ;

    /** the camera in texture space, where the marches run */
    private static float fromX, fromY, fromZ;

    private Solids() {
    }

    static void clear() {
        if (texture >= 0) GlStateManager._deleteTexture(texture);
        texture = -1;
        for (Slot slot : SLOTS) {
            slot.key = Long.MIN_VALUE;
            slot.chunk = null;
            slot.dirty = false;
        }
    }

    /** A block changed. Its section, if held, is marked to be read again on a
     * later update. */
    static void changed(BlockPos pos) {
        int cx = pos.getX() >> 4;
        int sy = pos.getY() >> 4;
        int cz = pos.getZ() >> 4;
        Slot slot = SLOTS[slot(cx, sy, cz)];
        if (slot.key == SectionPos.asLong(cx, sy, cz)) slot.dirty = true;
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

    static int atX() {
        return originX & WIDE - 1;
    }

    static int atY() {
        return originY & TALL - 1;
    }

    static int atZ() {
        return originZ & WIDE - 1;
    }

    private static int slot(int cx, int sy, int cz) {
        // Index order is z, then y, then x, each coordinate wrapped by its mask.
        return ((cz & WIDE / ACROSS - 1) * UP + (sy & UP - 1)) * (WIDE / ACROSS) + (cx & WIDE / ACROSS - 1);
    }

    /**
     * Streams sections under a time budget, nearest first.
     *
     * <p>A slot is trusted only while its key and its chunk object are still
     * what it remembers and it has not been marked dirty by {@link #changed}.
     */
    static void update(ClientLevel level, Vec3 eye) {
        if (texture < 0) create();

        int cx0 = Mth.floor(eye.x) >> 4;
        int sy0 = Mth.floor(eye.y) >> 4;
        int cz0 = Mth.floor(eye.z) >> 4;
        originX = cx0 - WIDE / ACROSS / 2 << 4;
        // The window spans sy0 - 4 to sy0 + 3. For eye.y = 70: sy0 = 4, originY = 0, fromY = 70.
        originY = sy0 - UP / 2 << 4;
        originZ = cz0 - WIDE / ACROSS / 2 << 4;
        fromX = (float) (eye.x - originX);
        fromY = (float) (eye.y - originY);
        fromZ = (float) (eye.z - originZ);

        long until = System.nanoTime() + BUDGET;
        boolean bound = false;
        for (int k = 0; k < ORDER.length; k += 2) {
            int cx = cx0 + ORDER[k];
            int cz = cz0 + ORDER[k + 1];
            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
            for (int dy = 0; dy < UP; dy++) {
                // near levels first, so a budget cuts the far cells instead
                // of the near shell
                int sy = sy0 + ((dy & 1) == 0 ? dy / 2 : -(dy + 1) / 2);
                Slot slot = SLOTS[slot(cx, sy, cz)];
                long key = SectionPos.asLong(cx, sy, cz);
                // This is the same trust rule as the class comment: unchanged key, same chunk
                // object, not dirty.
                if (slot.key == key && slot.chunk == chunk && !slot.dirty) continue;
                // Sections left over stay stale and are tried again on the next call, nearest
                // first.
                if (bound && System.nanoTime() >= until) {
                    unbind();
                    return;
                }
                if (!bound) {
                    bind();
                    bound = true;
                }
                slot.key = key;
                slot.chunk = chunk;
                slot.dirty = false;
                read(level, chunk, sy);
                upload(cx, sy, cz);
            }
        }
        if (bound) unbind();
    }

    /**
     * Fills the block buffer with one section: solid where a block is not air
     * and renders solid, open elsewhere and where no section is available.
     *
     * <p>{@code maybeHas} checks the section's palette, so a section without
     * any open block is filled without scanning it.
     *
     * @param sy the section Y in section coordinates, may be off the world
     */
    private static void read(ClientLevel level, LevelChunk chunk, int sy) {
        int index = level.getSectionIndexFromSectionY(sy);
        // Sections above or below the world give a negative or too-large index and are treated as
        // absent, which means open.
        LevelChunkSection section = chunk != null && index >= 0 && index < chunk.getSections().length
                ? chunk.getSection(index) : null;

        if (section == null || section.hasOnlyAir()) {
            Arrays.fill(BLOCKS, OPEN);
            return;
        }

        // When no palette state can be open, every block stops a ray, so filling solid is exact.
        // Otherwise the section is scanned.
        if (!section.maybeHas(state -> !stops(state))) {
            Arrays.fill(BLOCKS, SOLID);
            return;
        }

        int at = 0;
        for (int z = 0; z < ACROSS; z++)
            for (int y = 0; y < ACROSS; y++)
                for (int x = 0; x < ACROSS; x++, at++) {
                    BlockState state = section.getBlockState(x, y, z);
                    BLOCKS[at] = !state.isAir()
                            && state.isSolidRender()
                            ? SOLID : OPEN;
                }
    }

    private static boolean stops(BlockState state) {
        return !state.isAir()
                && state.isSolidRender();
    }

    private static void upload(int cx, int sy, int cz) {
        int tx = (cx & WIDE / ACROSS - 1) * ACROSS;
        int ty = (sy & UP - 1) * ACROSS;
        int tz = (cz & WIDE / ACROSS - 1) * ACROSS;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer buffer = stack.malloc(BLOCKS.length);
            int size = ACROSS;
            for (int lod = 0; lod <= LEVELS; lod++) {
                if (lod > 0) {
                    int half = size / 2;
                    for (int z = 0; z < half; z++)
                        for (int y = 0; y < half; y++)
                            for (int x = 0; x < half; x++) {
                                // The source layout is ((z * size) + y) * size + x. Bits 0, 1 and
                                // 2 of c add the x, y and z offsets, so c = 5 means x + 1, z + 1.
                                int a = ((z * 2) * size + y * 2) * size + x * 2;
                                boolean any = false;
                                for (int c = 0; c < 8 && !any; c++)
                                    any = BLOCKS[a + (c & 1) + ((c >> 1) & 1) * size + (c >> 2) * size * size] != OPEN;
                                // The write index never passes a source still to be read, so the
                                // buffer can be reduced in place.
                                BLOCKS[(z * half + y) * half + x] = any ? SOLID : OPEN;
                            }
                    size = half;
                }

                buffer.clear();
                buffer.put(BLOCKS, 0, size * size * size).flip();
                GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, lod, tx >> lod, ty >> lod, tz >> lod,
                        size, size, size, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, buffer);
            }
        }
    }

    private static void bind() {
        Gl.activeTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
        GlStateManager._pixelStore(GL12.GL_UNPACK_SKIP_IMAGES, 0);
        // Rows are 16, 8, 4, 2 and 1 bytes. With alignment 4, the 2- and 1-byte rows would be read
        // at a padded stride.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 1);
    }

    private static void unbind() {
        // Puts back GL's default alignment of 4, which other uploads rely on.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    private static void create() {
        texture = GlStateManager._genTexture();
        bind();
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_MAX_LEVEL, LEVELS);

        // Zero-filled, which is OPEN everywhere. This 8 MiB buffer serves every level, since
        // smaller levels read a prefix.
        ByteBuffer open = MemoryUtil.memCalloc(WIDE * TALL * WIDE);
        try {
            for (int lod = 0; lod <= LEVELS; lod++)
                GL12.glTexImage3D(GL12.GL_TEXTURE_3D, lod, GL30.GL_R8, WIDE >> lod, TALL >> lod, WIDE >> lod,
                        0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, open);
        } finally {
            MemoryUtil.memFree(open);
        }

        unbind();
        for (Slot slot : SLOTS) {
            slot.key = Long.MIN_VALUE;
            slot.chunk = null;
        }
    }
}
