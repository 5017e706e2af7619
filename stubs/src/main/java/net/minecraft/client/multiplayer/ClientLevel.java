// Stand-in for Minecraft's ClientLevel: the client's world of chunks, with sky light, weather and entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Keeps chunks, entities, time and weather in plain fields, with no light engine.
 */
public class ClientLevel implements BlockGetter {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final List<Entity> entities = new ArrayList<>();
    private final int minY;
    private final int height;
    private long gameTime;
    private long dayTime;
    private float rain;
    private float thunder;

    public ClientLevel(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Adds an empty chunk column. */
    public LevelChunk addChunk(int x, int z) {
        LevelChunk chunk = new LevelChunk(new ChunkPos(x, z), minY, height);
        chunkSource.chunks.put(ChunkPos.pack(x, z), chunk);
        return chunk;
    }

    public int getMinY() {
        return minY;
    }

    /** The highest block Y, inclusive. */
    public int getMaxY() {
        return minY + height - 1;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (minY >> 4);
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + (minY >> 4);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, false) != null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Changes a block and reports the change through sendBlockUpdated; false when nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
        if (chunk == null || pos.getY() < minY || pos.getY() > getMaxY()) {
            return false;
        }
        // No neighbour or light updates follow, unlike Minecraft's setBlock; flags only reach
        // sendBlockUpdated.
        BlockState before = chunk.setBlockState(pos, state);
        if (before == state) {
            return false;
        }
        sendBlockUpdated(pos, before, state, flags);
        return true;
    }

    /** A block changed: the level renderer redraws it. */
    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {
        // The position, states and flags are ignored, so the whole mesh is marked for rebuilding.
        Minecraft.getInstance().levelRenderer.blockChanged();
    }

    /** Whether nothing that blocks light stands above the position, up to the top of the level. */
    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans every block above in the column, where Minecraft compares the sky light at the
        // position with the maximum level.
        for (int y = Math.max(pos.getY() + 1, minY); y <= getMaxY(); y++) {
            BlockState state = getBlockState(p.set(pos.getX(), y, pos.getZ()));
            if (state.isSolidRender() || !state.getCollisionShape(this, p).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Sky light is 15 where the sky is seen, else 0; this level has no block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public float getRainLevel(float partialTick) {
        // partialTick is ignored, unlike Minecraft, which interpolates between the previous and
        // current rain level.
        return rain;
    }

    public float getThunderLevel(float partialTick) {
        // partialTick is ignored and the value is not scaled by rain, unlike Minecraft, which
        // interpolates and multiplies by getRainLevel.
        return thunder;
    }

    public void setWeather(float rain, float thunder) {
        this.rain = rain;
        this.thunder = thunder;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public void tick() {
        gameTime++;
        for (Entity e : entities) {
            e.tick();
        }
    }
}
