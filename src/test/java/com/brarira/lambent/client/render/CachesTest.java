/*
 * Tests LightRenderer's caches in the stone room built by Scene.ROOM: the occluder tint flags, the
 * skyline texture of column tops, the solids 3D texture of blocks, and the enclosure value of the
 * eye. Each test registers a source and draws frames with Scene.until until a cache is ready. It
 * then changes blocks directly in the level, reports only some of those changes through
 * blockChanged, and reads the GPU textures back with top and solid to see which parts were
 * rebuilt. After each test, Scene.close unregisters the sources and clears the caches.
 */
package com.brarira.lambent.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brarira.lambent.api.Point;
import com.brarira.lambent.client.LambentClient;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Path;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

class CachesTest {
    static final BlockState AIR = Blocks.AIR.defaultBlockState(), STONE = Blocks.STONE.defaultBlockState();
    static final BlockState TINTED = Blocks.RED_STAINED_GLASS.defaultBlockState();
    /**
     * A point light whose bounds reach 1e5 on every axis, so no block in the test lies outside
     * them.
     */
    static final Point POINT = new Point(new Vector3f(0, 0, 1), Scene.ONE, 8, Scene.ONE, 8, new Vector3f(-1e5F), new Vector3f(1e5F));

    @TempDir
    Path dir;
    ClientLevel level;

    @BeforeEach
    void open() {
        Scene.open(dir, Scene.ROOM);
        level = Scene.mc.level;
    }

    @AfterEach
    void close() throws Exception {
        Scene.close();
    }

    /** The skyline's stored top of the column at x, z. */
    private static float top(int x, int z) {
        // The texture is RG float, so each texel holds two floats.
        FloatBuffer b = BufferUtils.createFloatBuffer(Skyline.SIZE * Skyline.SIZE * 2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Skyline.texture());
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG, GL11.GL_FLOAT, b);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // The row is z and the column is x, both wrapped by ANDing with SIZE - 1, which relies on
        // SIZE being a power of two. Doubling the index picks the red channel; with SIZE s, column
        // (20, 3) is read at (3s + 20) * 2.
        return b.get(((z & Skyline.SIZE - 1) * Skyline.SIZE + (x & Skyline.SIZE - 1)) * 2);
    }

    /** The solids texel of a block: 255 solid, 0 open. */
    private static int solid(int x, int y, int z) {
        ByteBuffer b = BufferUtils.createByteBuffer(Solids.WIDE * Solids.TALL * Solids.WIDE);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, Solids.texture());
        // Alignment 1 because single-byte rows are not padded to four bytes, and the index below
        // assumes rows with no padding.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL12.GL_TEXTURE_3D, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, b);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        // Layout is z slowest, then y, then x, each wrapped. The & 255 turns the signed byte into
        // 0 to 255.
        return b.get(((z & Solids.WIDE - 1) * Solids.TALL + (y & Solids.TALL - 1)) * Solids.WIDE + (x & Solids.WIDE - 1)) & 255;
    }

    @Test
    void occluderMeshRebuildsOnlyForAChangeItShows() throws Exception {
        // mine is the room's red glass block. other is at x 30, where the second spot points.
        BlockPos mine = new BlockPos(0, 64, 2), other = new BlockPos(30, 64, 2);
        level.setBlock(other, TINTED, 3);
        Scene.add(0, f -> {
            Scene.LAMP.collect(f);
            // The second spot aims toward x 30, so its tint flag, 2, depends on the glass placed
            // there.
            f.spot(2, Scene.BEAM, null, new Vector3f(30, 0, 0), new Vector3f(0, -1, 1), 1, Scene.ONE, Scene.ONE, 0, false);
        });
        assertTrue(Scene.until(() -> Occluders.tints(1) && Occluders.tints(2), 50));
        // Both glass blocks are now air in the level, but only changes reported through
        // blockChanged are picked up.
        level.setBlock(mine, AIR, 3);
        level.setBlock(other, AIR, 3);
        // The report says stone became grass, and neither is tinted. The mesh is therefore not
        // rebuilt, and tint 1 stays set even though the glass is gone.
        LightRenderer.blockChanged(level, mine, STONE, Blocks.GRASS_BLOCK.defaultBlockState());
        // The condition is never true, so this simply draws 25 frames.
        Scene.until(() -> false, 25);
        assertTrue(Occluders.tints(1));
        // This time the old state is tinted glass, so the rebuild runs and tint 1 clears. other
        // was never reported, so tint 2 stays set.
        LightRenderer.blockChanged(level, mine, TINTED, AIR);
        Scene.until(() -> false, 25);
        assertFalse(Occluders.tints(1));
        assertTrue(Occluders.tints(2));
    }

    @Test
    void blockChangeRereadsOnlyItsSkylineChunkAndSolidsSection() throws Exception {
        Scene.add(0, f -> f.point(POINT));
        // Waits until the first builds have landed: column (20, 3) outside the room tops out at
        // 64, and (3, 62, 3) under the floor is solid.
        assertTrue(Scene.until(() -> top(20, 3) == 64 && solid(3, 62, 3) == 255, 50));
        BlockPos changed = new BlockPos(3, 70, 3);
        level.setBlock(changed, STONE, 3);
        level.setBlock(new BlockPos(20, 70, 3), STONE, 3);
        // Two changes are made in the level without being reported: stone at x 20 and air at (3,
        // 62, 3). The test expects neither to show up.
        level.setBlock(new BlockPos(3, 62, 3), AIR, 3);
        LightRenderer.blockChanged(level, changed, AIR, STONE);
        // Stone placed at y 70 raises the column's stored top to 71, one above the block.
        assertTrue(Scene.until(() -> top(3, 3) == 71 && solid(3, 70, 3) == 255, 50));
        Scene.until(() -> false, 10);
        // Ten more frames later, both unreported changes are still missing from the textures.
        assertEquals(64, top(20, 3));
        assertEquals(255, solid(3, 62, 3));
    }

    @Test
    void newLevelClearsCaches() throws Exception {
        // An array so the lambda can read the flag after the test changes it.
        boolean[] points = {true};
        Scene.add(0, f -> {
            Scene.LAMP.collect(f);
            if (points[0]) f.point(POINT);
        });
        assertTrue(Scene.until(() -> Occluders.tints(1) && Skyline.ready() && Solids.ready() && Enclosure.eye() > 0, 50));
        // A new level is created while every cache is full. The point is dropped before the next
        // frame, so that frame doesn't rebuild the skyline and solids straight away.
        Scene.mc.createWorldOpenFlows().createFreshLevel("other");
        points[0] = false;
        // A single frame after the new level must find every cache empty and eye back at 0.
        Scene.frame();
        assertFalse(Occluders.tints(1));
        assertFalse(Skyline.ready());
        assertFalse(Solids.ready());
        assertEquals(0, Enclosure.eye());
    }

    @Test
    void enclosureEasesTowardHowShutTheEyeIs() throws Exception {
        Scene.frame();
        // The expected values below assume eye starts from 0 after clearCache.
        LambentClient.clearCache();
        for (int n = 1; n <= 2; n++) {
            Thread.sleep(110);
            Scene.frame();
            // At the spawn inside the room, each frame about 110 ms apart closes the gap toward 1
            // by a factor of e^-0.125. After two frames eye is 1 - e^-0.25, about 0.221.
            assertEquals(1 - Math.exp(-0.125 * n), Enclosure.eye(), 1e-3);
        }
        // Moves the player outside the room, to the same spot that
        // roomIsTheBoxOfAClosedRoomAndNullUnderOpenSky finds open to the sky. The level ticks run
        // before the next frame.
        Scene.mc.player.teleport(20.5, 64, 20.5);
        for (int i = 0; i < 4; i++) level.tick();
        Thread.sleep(110);
        Scene.frame();
        // Under open sky, eye eases toward 0 instead: 0.221 times e^-0.125 is about 0.195.
        assertEquals((1 - Math.exp(-0.25)) * Math.exp(-0.125), Enclosure.eye(), 1e-3);
    }
}
