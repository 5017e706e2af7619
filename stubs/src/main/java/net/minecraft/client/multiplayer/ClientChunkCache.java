// Stand-in for Minecraft's ClientChunkCache: the client's loaded chunks.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    final Map<Long, LevelChunk> chunks = new HashMap<>();

    /** The loaded chunk, or null; this client never loads a chunk on request. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        return chunks.get(ChunkPos.pack(x, z));
    }
}
