// Stand-in for Minecraft's IntegratedServer: makes a flat world and runs the player's commands in it.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegratedServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    /** Chunks from -SIZE to SIZE - 1 on both axes. */
    private static final int SIZE = 4;
    /** The floor's top face; the player spawns standing on it. */
    private static final int GROUND = 64;

    public final String levelName;
    /** This server and the client share one level, so a change here is a change there. */
    public final ClientLevel level = new ClientLevel(-64, 384);
    public final Vec3 spawn = new Vec3(0.5, GROUND, 0.5);
    private final Minecraft minecraft;

    /** A flat world: stone under a grass floor, with tall grass scattered around the spawn. */
    public IntegratedServer(Minecraft minecraft, String levelName) {
        this.minecraft = minecraft;
        this.levelName = levelName;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        RandomSource random = RandomSource.create();
        random.setSeed(levelName.hashCode());
        for (int cx = -SIZE; cx < SIZE; cx++) {
            for (int cz = -SIZE; cz < SIZE; cz++) {
                LevelChunk chunk = level.addChunk(cx, cz);
                for (int x = cx * 16; x < cx * 16 + 16; x++) {
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        chunk.setBlockState(pos.set(x, GROUND - 3, z), Blocks.STONE.defaultBlockState());
                        chunk.setBlockState(pos.set(x, GROUND - 2, z), Blocks.STONE.defaultBlockState());
                        chunk.setBlockState(pos.set(x, GROUND - 1, z), Blocks.GRASS_BLOCK.defaultBlockState());
                        if (Math.abs(x) < 24 && Math.abs(z) < 24 && (x != 0 || z != 0) && random.nextInt(4) == 0) {
                            chunk.setBlockState(pos.set(x, GROUND, z), Blocks.TALL_GRASS.defaultBlockState());
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a command as the player: tp, fill, time set, weather; gamerule and difficulty are
     * accepted and change nothing here.
     */
    public void runCommand(String command) {
        String[] a = command.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "tp", "teleport" -> teleport(a);
                case "fill" -> fill(a);
                // The subcommand word is not read, so the number after it always becomes the day
                // time, for time add as well as time set.
                case "time" -> level.setDayTime(Long.parseLong(a[2]));
                case "weather" -> level.setWeather(a[1].equals("clear") ? 0 : 1, a[1].equals("thunder") ? 1 : 0);
                case "gamerule", "difficulty" -> {
                }
                default -> LOGGER.warn("Unknown command: {}", command);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Could not run {}: {}", command, e.toString());
        }
    }

    /** tp <@a|@s|@p> x y z [yaw pitch] */
    private void teleport(String[] a) {
        Entity player = minecraft.player;
        // The selector in a[1] is not read: the client's player is always moved. Relative
        // coordinates such as ~ fail to parse and are only logged.
        player.teleport(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
        if (a.length > 6) {
            player.setYRot(player.yRotO = Float.parseFloat(a[5]));
            player.setXRot(player.xRotO = Float.parseFloat(a[6]));
        }
    }

    /** fill x1 y1 z1 x2 y2 z2 <block> [replace <block>] */
    private void fill(String[] a) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) {
            c[i] = Integer.parseInt(a[i + 1]);
        }
        BlockState state = block(a[7]).defaultBlockState();
        Block only = a.length > 9 && a[8].equals("replace") ? block(a[9]) : null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // There is no cap on the filled volume here, unlike Minecraft's fill, which refuses
        // regions over its block-modification limit.
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    if (only == null || level.getBlockState(pos.set(x, y, z)).getBlock() == only) {
                        level.setBlock(pos.set(x, y, z), state, 3);
                    }
                }
            }
        }
    }

    private static Block block(String id) {
        Block block = Blocks.byId(Identifier.parse(id));
        if (block == null) {
            throw new IllegalArgumentException("unknown block " + id);
        }
        return block;
    }
}
