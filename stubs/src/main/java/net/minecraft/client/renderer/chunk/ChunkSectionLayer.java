// Stand-in for Minecraft's ChunkSectionLayer: the terrain render layers.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
