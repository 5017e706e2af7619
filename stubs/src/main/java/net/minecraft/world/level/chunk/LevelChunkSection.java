// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of block states.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Null while the section is all air. */
    private BlockState[] states;
    /** Every state ever stored here, with air: what maybeHas looks at. */
    private final List<BlockState> palette = new ArrayList<>(List.of(AIR));
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? AIR : states[(y << 8) | (z << 4) | x];
    }

    /** Stores a state at section-local coordinates and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) {
                return AIR;
            }
            states = new BlockState[4096];
            java.util.Arrays.fill(states, AIR);
        }
        int i = (y << 8) | (z << 4) | x;
        BlockState before = states[i];
        states[i] = state;
        nonAir += (state.isAir() ? 0 : 1) - (before.isAir() ? 0 : 1);
        if (!palette.contains(state)) {
            palette.add(state);
        }
        return before;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public boolean maybeHas(Predicate<BlockState> test) {
        for (BlockState state : palette) {
            if (test.test(state)) {
                return true;
            }
        }
        return false;
    }
}
