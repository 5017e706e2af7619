// Stand-in for Minecraft's Blocks: the few blocks the host's worlds use, by id.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final List<Block> ALL = new ArrayList<>();

    public static final Block AIR = add("air", Shapes.empty(), ChunkSectionLayer.SOLID, SoundType.EMPTY, 0x00000000, false);
    public static final Block STONE = add("stone", Shapes.block(), ChunkSectionLayer.SOLID, SoundType.STONE, 0xFF7F7F7F, false);
    public static final Block GRASS_BLOCK = add("grass_block", Shapes.block(), ChunkSectionLayer.SOLID, SoundType.GRASS, 0xFF5E9D34, false);
    /**
     * A single block here with no upper half, unlike Minecraft's tall_grass, a two-block plant
     * with lower and upper halves.
     */
    public static final Block TALL_GRASS = add("tall_grass", Shapes.empty(), ChunkSectionLayer.CUTOUT, SoundType.GRASS, 0xFF4F8A2A, true);
    public static final Block GLASS = add("glass", Shapes.block(), ChunkSectionLayer.CUTOUT, SoundType.GLASS, 0xFFDDEEFF, false);
    public static final Block RED_STAINED_GLASS = add("red_stained_glass", Shapes.block(), ChunkSectionLayer.TRANSLUCENT, SoundType.GLASS, 0x80CC3333, false);
    public static final Block STONE_SLAB = add("stone_slab", Shapes.box(0, 0, 0, 1, 0.5, 1), ChunkSectionLayer.SOLID, SoundType.STONE, 0xFF8A8A8A, false);

    private Blocks() {
    }

    private static Block add(String path, VoxelShape shape, ChunkSectionLayer layer, SoundType sound, int color, boolean offset) {
        Block block = new Block(Identifier.fromNamespaceAndPath("minecraft", path), ALL.size(), shape, layer, sound, color, offset);
        ALL.add(block);
        return block;
    }

    /** The block with this id, or null. */
    public static Block byId(Identifier id) {
        // Unknown ids give null here; Minecraft's block registry is a defaulted one that gives air
        // for an id it does not hold.
        for (Block b : ALL) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }
}
