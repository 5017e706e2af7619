// Stand-in for Minecraft's Block: a block type with its shape, render layer, sound and colour.
package net.minecraft.world.level.block;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public final Identifier id;
    /** Index in the registry, which is also the block's tile in the block atlas. */
    public final int index;
    public final VoxelShape shape;
    public final ChunkSectionLayer layer;
    public final SoundType sound;
    /** Colour in the atlas, 0xAARRGGBB. */
    public final int color;
    /** Whether the model is nudged sideways by position, as plants are. */
    public final boolean offset;
    private final BlockState state;

    Block(Identifier id, int index, VoxelShape shape, ChunkSectionLayer layer, SoundType sound, int color, boolean offset) {
        this.id = id;
        this.index = index;
        this.shape = shape;
        this.layer = layer;
        this.sound = sound;
        this.color = color;
        this.offset = offset;
        this.state = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return state;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
