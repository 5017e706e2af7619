// Stand-in for Minecraft's set of block state models.
package net.minecraft.client.renderer.block.dispatch;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new IdentityHashMap<>();

    /** The state's model; air has none. */
    public BlockStateModel get(BlockState state) {
        return state.isAir() ? null : models.computeIfAbsent(state, s -> new BlockStateModel(s.getBlock()));
    }
}
