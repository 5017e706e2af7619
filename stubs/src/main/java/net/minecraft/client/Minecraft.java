// Stand-in for Minecraft's client: the game's state, its managers, the level and the player.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private IntegratedServer singleplayerServer;
    private volatile boolean running = true;

    /** Makes the client without touching GL; the host makes the GL parts later, on the render thread. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        textureManager.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas());
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return ResourceManager.CLASS_PATH;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Joins the server's world as its player, at the spawn, and closes any screen. */
    public void joinWorld(IntegratedServer server) {
        singleplayerServer = server;
        level = server.level;
        player = new LocalPlayer(new ClientPacketListener(server));
        player.teleport(server.spawn.x, server.spawn.y, server.spawn.z);
        level.addEntity(player);
        gui.setScreen(null);
    }

    /** The older name of the main render target. */
    public RenderTarget getMainRenderTarget() {
        return gameRenderer.mainRenderTarget();
    }

    /** A single-player game pauses while a screen is open. */
    public boolean isPaused() {
        // Here any open screen pauses the game. Minecraft's client pauses only for a screen or
        // overlay that reports itself as a pause screen, and not while the world is opened to LAN.
        return singleplayerServer != null && gui.screen() != null;
    }

    /** One game tick. */
    public void tick() {
        if (level != null && !isPaused()) {
            level.tick();
        }
    }

    /** Whether translucency is drawn with shader transparency (fabulous graphics). */
    public static boolean useShaderTransparency() {
        // This stub reads a plain flag; Minecraft's version checks whether the graphics mode is
        // fabulous and also returns false in panoramic mode.
        return instance.options.fabulous;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
