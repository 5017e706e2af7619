// Stand-in for Minecraft's BooleanOp: how two shapes are combined.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    /**
     * Minecraft's BooleanOp has the other joins too, such as OR and AND; this stub has only
     * NOT_SAME.
     */
    BooleanOp NOT_SAME = (a, b) -> a != b;

    boolean apply(boolean a, boolean b);
}
