// Stand-in for Minecraft's VoxelShape: a block's shape, here one box or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    /** The shape's box, in block-local coordinates; only for a shape that is not empty. */
    public AABB bounds() {
        // An empty shape gives null here, unlike Minecraft, which throws.
        return box;
    }
}
