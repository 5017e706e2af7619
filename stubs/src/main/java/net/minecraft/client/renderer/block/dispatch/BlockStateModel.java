// Stand-in for Minecraft's BlockStateModel: a block state's model, built from the block's shape.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class BlockStateModel {
    private final BlockStateModelPart part = new BlockStateModelPart();

    /** A box model of the block's shape: one quad per face, textured with the block's atlas tile. */
    public BlockStateModel(Block block) {
        // Built from the block's shape, not from a baked JSON model as in Minecraft.
        if (block.shape.isEmpty()) {
            return;
        }
        AABB b = block.shape.bounds();
        float x0 = (float) b.minX, y0 = (float) b.minY, z0 = (float) b.minZ;
        float x1 = (float) b.maxX, y1 = (float) b.maxY, z1 = (float) b.maxZ;
        // Corners run counter-clockwise seen from outside. A face on the block's edge is culled
        // against that side.
        face(block, y0 == 0 ? Direction.DOWN : null, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        face(block, y1 == 1 ? Direction.UP : null, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        face(block, z0 == 0 ? Direction.NORTH : null, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        face(block, z1 == 1 ? Direction.SOUTH : null, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        face(block, x0 == 0 ? Direction.WEST : null, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(block, x1 == 1 ? Direction.EAST : null, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    private void face(Block block, Direction side, float... c) {
        Vector3fc[] corners = new Vector3fc[4];
        for (int k = 0; k < 4; k++) {
            corners[k] = new Vector3f(c[k * 3], c[k * 3 + 1], c[k * 3 + 2]);
        }
        float u0 = TextureAtlas.u(block.index, 0);
        float u1 = TextureAtlas.u(block.index, 1);
        long[] uvs = {UVPair.pack(u0, 0), UVPair.pack(u0, 1), UVPair.pack(u1, 1), UVPair.pack(u1, 0)};
        part.add(side, new BakedQuad(corners, uvs, new BakedQuad.MaterialInfo(block.layer)));
    }

    /**
     * random is ignored, since each state has one part, where Minecraft's weighted models use it
     * to pick a variant.
     */
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        parts.add(part);
    }
}
