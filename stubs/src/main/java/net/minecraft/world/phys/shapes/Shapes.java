// Stand-in for Minecraft's Shapes: the full block, no shape, boxes, and comparing shapes.
package net.minecraft.world.phys.shapes;

import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(null);
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        // A box with zero width, height or depth still makes a shape that is not empty here,
        // whereas Minecraft's Shapes.box gives the empty shape for it and throws
        // IllegalArgumentException when a max is below its min.
        return new VoxelShape(new AABB(x0, y0, z0, x1, y1, z1));
    }

    /** Whether the op gives true anywhere: each cell between the two shapes' box edges is tested. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        double[] xs = edges(a, b, 0);
        double[] ys = edges(a, b, 1);
        double[] zs = edges(a, b, 2);
        for (int i = 1; i < xs.length; i++) {
            for (int j = 1; j < ys.length; j++) {
                for (int k = 1; k < zs.length; k++) {
                    double x = (xs[i - 1] + xs[i]) / 2;
                    double y = (ys[j - 1] + ys[j]) / 2;
                    double z = (zs[k - 1] + zs[k]) / 2;
                    if (op.apply(inside(a, x, y, z), inside(b, x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double[] edges(VoxelShape a, VoxelShape b, int axis) {
        TreeSet<Double> set = new TreeSet<>();
        set.add(0.0);
        set.add(1.0);
        for (VoxelShape s : new VoxelShape[]{a, b}) {
            if (s.box != null) {
                set.add(axis == 0 ? s.box.minX : axis == 1 ? s.box.minY : s.box.minZ);
                set.add(axis == 0 ? s.box.maxX : axis == 1 ? s.box.maxY : s.box.maxZ);
            }
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        AABB b = s.box;
        return b != null && x > b.minX && x < b.maxX && y > b.minY && y < b.maxY && z > b.minZ && z < b.maxZ;
    }
}
