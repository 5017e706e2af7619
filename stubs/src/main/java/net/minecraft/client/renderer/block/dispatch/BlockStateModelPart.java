// Stand-in for Minecraft's BlockStateModelPart: a model's quads, by the side they are culled against.
package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public class BlockStateModelPart {
    private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
    private final List<BakedQuad> unculled = new ArrayList<>();

    public void add(Direction cullSide, BakedQuad quad) {
        (cullSide == null ? unculled : culled.computeIfAbsent(cullSide, d -> new ArrayList<>())).add(quad);
    }

    /** The quads culled against a side, or with null those never culled. */
    public List<BakedQuad> getQuads(Direction side) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }
}
