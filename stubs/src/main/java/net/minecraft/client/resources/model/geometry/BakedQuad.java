// Stand-in for Minecraft's BakedQuad: four positioned, textured corners and their material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions, long[] uvs, MaterialInfo materialInfo) {
    public Vector3fc position(int corner) {
        return positions[corner];
    }

    public long packedUV(int corner) {
        return uvs[corner];
    }

    public record MaterialInfo(ChunkSectionLayer layer) {
    }
}
