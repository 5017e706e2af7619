// Stand-in for Minecraft's BlockState: one shared instance per block (these blocks have no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.shape;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return block.shape == Shapes.block();
    }

    /** Whether the block is drawn as an opaque full cube. */
    public boolean isSolidRender() {
        return block.shape == Shapes.block() && block.layer == ChunkSectionLayer.SOLID;
    }

    public SoundType getSoundType() {
        return block.sound;
    }

    public long getSeed(BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        return seed * seed * 42317861L + seed * 11L >> 16;
    }

    /** The model's sideways nudge: up to a quarter block for plants, none for others. */
    public Vec3 getOffset(BlockPos pos) {
        if (!block.offset) {
            return Vec3.ZERO;
        }
        long seed = getSeed(pos);
        return new Vec3(((seed & 15L) / 15.0 - 0.5) * 0.5, 0, ((seed >> 8 & 15L) / 15.0 - 0.5) * 0.5);
    }

    @Override
    public String toString() {
        return block.id.toString();
    }
}
