// Stand-in for Minecraft's Mth: small maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(max, Math.max(min, v));
    }

    public static float clamp(float v, float min, float max) {
        return Math.min(max, Math.max(min, v));
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float cos(float a) {
        // Exact here; Minecraft's Mth.cos reads a precomputed sine table, so its results differ
        // slightly.
        return (float) Math.cos(a);
    }
}
