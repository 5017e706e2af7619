// Stand-in for Minecraft's SoundType: the shared sound sets of blocks.
package net.minecraft.world.level.block;

/**
 * Holds no sounds, volume or pitch here, unlike Minecraft's SoundType; the four instances only
 * tell blocks apart.
 */
public final class SoundType {
    public static final SoundType EMPTY = new SoundType();
    public static final SoundType STONE = new SoundType();
    public static final SoundType GRASS = new SoundType();
    public static final SoundType GLASS = new SoundType();

    private SoundType() {
    }
}
