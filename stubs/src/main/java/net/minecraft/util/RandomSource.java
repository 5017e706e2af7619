// Stand-in for Minecraft's RandomSource: a seedable random.
package net.minecraft.util;

import java.util.Random;

/**
 * Wraps a java.util.Random in a final class, while Minecraft's RandomSource is an interface.
 */
public final class RandomSource {
    private final Random random = new Random();

    private RandomSource() {
    }

    public static RandomSource create() {
        return new RandomSource();
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
