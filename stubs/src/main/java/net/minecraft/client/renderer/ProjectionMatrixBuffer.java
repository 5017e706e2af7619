// Stand-in for Minecraft's ProjectionMatrixBuffer: hands out a projection for RenderSystem.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class ProjectionMatrixBuffer implements AutoCloseable {
    public ProjectionMatrixBuffer(String name) {
    }

    public Matrix4fc getBuffer(Matrix4f projection) {
        // Returns a copy, not a GPU buffer slice.
        return new Matrix4f(projection);
    }

    @Override
    public void close() {
    }
}
