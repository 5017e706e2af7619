// Stand-in for Minecraft's LevelRenderer: draws the level's blocks as plain grey boxes of their shapes.
package net.minecraft.client.renderer;

import java.nio.FloatBuffer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Draws the collision shapes of blocks within a fixed four-chunk radius as one untextured mesh
 * shaded per face, where Minecraft compiles textured block models per section and follows the
 * render distance option.
 */
public class LevelRenderer {
    /** Chunks drawn around the player, on each side. */
    private static final int CHUNKS = 4;
    /** Light on each face: down, up, north, south, west, east. */
    private static final float[] SHADE = {0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F};
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            layout(location = 1) in float Shade;
            uniform mat4 ViewProj;
            uniform vec3 Eye;
            uniform vec3 Light;
            out vec3 color;
            void main() {
                gl_Position = ViewProj * vec4(Position - Eye, 1.0);
                color = vec3(0.6) * Shade * Light;
            }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec3 color;
            out vec4 fragColor;
            void main() {
                fragColor = vec4(color, 1.0);
            }
            """;

    private boolean dirty = true;
    private ClientLevel built;
    private int program = -1;
    private int vertexArray;
    private int buffer;
    private int vertices;

    /** A block changed: the mesh is rebuilt before the next frame. */
    public void blockChanged() {
        // Takes no position, so any change rebuilds the whole mesh, where Minecraft marks only the
        // sections around the block.
        dirty = true;
    }

    public void renderLevel(ClientLevel level, Matrix4f viewProj, Vec3 eye, Vector3f light) {
        if (program < 0) {
            program = link();
            vertexArray = GL30.glGenVertexArrays();
            buffer = GL15.glGenBuffers();
            GL30.glBindVertexArray(vertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 16, 0);
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 1, GL11.GL_FLOAT, false, 16, 12);
            GL30.glBindVertexArray(0);
        }
        // The mesh is centred on the eye only when rebuilt, so moving does not bring new chunks in
        // until a block changes or the level is replaced.
        if (dirty || level != built) {
            build(level, eye);
        }
        GL20.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ViewProj"), false, viewProj.get(stack.mallocFloat(16)));
        }
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "Eye"), (float) eye.x, (float) eye.y, (float) eye.z);
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "Light"), light.x, light.y, light.z);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_GEQUAL);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_BLEND);
        GL30.glBindVertexArray(vertexArray);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }

    /** Every face of a block's shape that no full solid neighbour hides, as two triangles. */
    private void build(ClientLevel level, Vec3 eye) {
        dirty = false;
        built = level;
        FloatBuffer out = BufferUtils.createFloatBuffer(1 << 16);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int ex = (int) Math.floor(eye.x) >> 4;
        int ez = (int) Math.floor(eye.z) >> 4;
        for (int cx = ex - CHUNKS; cx <= ex + CHUNKS; cx++) {
            for (int cz = ez - CHUNKS; cz <= ez + CHUNKS; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int s = 0; s < sections.length; s++) {
                    if (sections[s].hasOnlyAir()) {
                        continue;
                    }
                    int by = level.getSectionYFromSectionIndex(s) << 4;
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockState state = sections[s].getBlockState(x, y, z);
                                VoxelShape shape = state.getCollisionShape(level, pos);
                                if (!shape.isEmpty()) {
                                    // Only the shape's bounding box is drawn, so a shape made of
                                    // several boxes shows as one box.
                                    out = box(level, pos.set(cx * 16 + x, by + y, cz * 16 + z), shape.bounds(), out);
                                }
                            }
                        }
                    }
                }
            }
        }
        out.flip();
        vertices = out.limit() / 4;
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, out, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    private static FloatBuffer box(ClientLevel level, BlockPos pos, AABB b, FloatBuffer out) {
        float x0 = pos.getX() + (float) b.minX, y0 = pos.getY() + (float) b.minY, z0 = pos.getZ() + (float) b.minZ;
        float x1 = pos.getX() + (float) b.maxX, y1 = pos.getY() + (float) b.maxY, z1 = pos.getZ() + (float) b.maxZ;
        // Corners run counter-clockwise seen from outside, in Direction order.
        float[][] faces = {
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1},
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}};
        double[] edge = {b.minY, 1 - b.maxY, b.minZ, 1 - b.maxZ, b.minX, 1 - b.maxX};
        for (Direction d : Direction.values()) {
            int i = d.ordinal();
            // A face on the block's edge is hidden by a full solid neighbour.
            if (edge[i] == 0 && level.getBlockState(pos.relative(d)).isSolidRender()) {
                continue;
            }
            if (out.remaining() < 24) {
                FloatBuffer bigger = BufferUtils.createFloatBuffer(out.capacity() * 2);
                out = bigger.put(out.flip());
            }
            for (int k : new int[]{0, 1, 2, 0, 2, 3}) {
                out.put(faces[i], k * 3, 3).put(SHADE[i]);
            }
        }
        return out;
    }

    private static int link() {
        int p = GL20.glCreateProgram();
        for (int type : new int[]{GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER}) {
            int shader = GL20.glCreateShader(type);
            GL20.glShaderSource(shader, type == GL20.GL_VERTEX_SHADER ? VERTEX : FRAGMENT);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException("level shader: " + GL20.glGetShaderInfoLog(shader));
            }
            GL20.glAttachShader(p, shader);
            GL20.glDeleteShader(shader);
        }
        GL20.glLinkProgram(p);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("level program: " + GL20.glGetProgramInfoLog(p));
        }
        return p;
    }
}
