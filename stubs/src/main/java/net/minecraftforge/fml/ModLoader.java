// Stand-in for Forge's mod loading: starts a @Mod class as the loader does, then drives its events.
package net.minecraftforge.fml;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class ModLoader {
    private static final List<PreparableReloadListener> RELOAD = new ArrayList<>();

    private ModLoader() {
    }

    /** Constructs the mod, loads its configs, runs client setup and collects its reload listeners. */
    public static void load(Class<?> modClass, Path gameDirectory) {
        FMLPaths.CONFIGDIR.set(gameDirectory.resolve("config"));
        FMLJavaModLoadingContext.begin();
        ModLoadingContext.current = new ModLoadingContext(modClass.getAnnotation(Mod.class).value());
        try {
            modClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + modClass.getName(), e);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.load(FMLPaths.CONFIGDIR.get());
            modBus.post(new ModConfigEvent.Loading(config));
        }
        List<Runnable> work = new ArrayList<>();
        modBus.post(new FMLClientSetupEvent(work::add));
        work.forEach(Runnable::run);
        modBus.post(new RegisterClientReloadListenersEvent(RELOAD::add));
    }

    /** Runs every reload listener, as a resource (re)load does. */
    public static void reload() {
        for (PreparableReloadListener listener : RELOAD) {
            // Only ResourceManagerReloadListener runs here; the game runs every
            // PreparableReloadListener through its reload method.
            if (listener instanceof ResourceManagerReloadListener simple) {
                simple.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
            }
        }
    }

    public static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public static void renderLevel(Matrix4fc modelView, Matrix4fc projection, Camera camera, float partialTick) {
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().set(modelView);
        // Only the AFTER_LEVEL stage is posted here, whereas Forge posts an event for each stage
        // of every frame.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack,
                new Matrix4f(projection), camera, partialTick));
    }

    public static void reset() {
        MinecraftForge.EVENT_BUS = IEventBus.create();
        RELOAD.clear();
        FMLJavaModLoadingContext.begin();
        ModLoadingContext.current = null;
    }
}
