// Stand-in for Minecraft's TextureAtlas: the block atlas, a real texture of one small tile per block.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    /** Tiles are 4 by 4 texels, side by side in block registry order. */
    private static final int TILE = 4;

    private GlTexture texture;

    /** The u of a block's tile, at its left (0) or right (1) edge. */
    public static float u(int index, int edge) {
        return (index + edge) / (float) Blocks.ALL.size();
    }

    /** Made on first use, on the render thread: each block's colour, with a clear middle for cutout blocks. */
    @Override
    public GpuTexture getTexture() {
        if (texture == null) {
            int width = TILE * Blocks.ALL.size();
            ByteBuffer pixels = BufferUtils.createByteBuffer(width * TILE * 4);
            for (int y = 0; y < TILE; y++) {
                for (int x = 0; x < width; x++) {
                    Block block = Blocks.ALL.get(x / TILE);
                    int c = block.color;
                    boolean middle = x % TILE > 0 && x % TILE < TILE - 1 && y > 0 && y < TILE - 1;
                    // Each tile is one flat colour here rather than the block's texture image, and
                    // a CUTOUT block's inner 2 by 2 texels are made fully transparent.
                    int alpha = block.layer == ChunkSectionLayer.CUTOUT && middle ? 0 : c >>> 24;
                    pixels.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) alpha);
                }
            }
            pixels.flip();
            texture = new GlTexture(GpuFormat.RGBA8_UNORM, width, TILE, 1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.glId());
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, TILE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
        return texture;
    }
}
