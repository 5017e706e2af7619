// Stand-in for Minecraft's LevelChunk: a chunk column of sections.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;

    public LevelChunk(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos p) {
        int i = (p.getY() - minY) >> 4;
        return i < 0 || i >= sections.length ? Blocks.AIR.defaultBlockState()
                : sections[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Stores a state and returns the one it replaced. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        // Returns the old state even when it equals the new one and updates no heightmaps, light
        // or block entities; Minecraft's LevelChunk returns null when nothing changed.
        return sections[(p.getY() - minY) >> 4].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
    }
}
