// Stand-in for NeoForge's mod loading: starts a @Mod class as the loader does, then drives its events.
package net.neoforged.fml;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fc;

public final class ModLoader {
    private static final Map<Identifier, PreparableReloadListener> RELOAD = new LinkedHashMap<>();
    private static ModContainer container;

    private ModLoader() {
    }

    /** Constructs the mod, loads its configs, runs client setup and collects its reload listeners. */
    public static void load(Class<?> modClass, Path gameDirectory) {
        FMLPaths.CONFIGDIR.set(gameDirectory.resolve("config"));
        IEventBus modBus = BusBuilder.builder().build();
        container = new ModContainer(modClass.getAnnotation(Mod.class).value(), modBus);
        try {
            // Hands the constructor what it asks for, of the mod bus and the container.
            Constructor<?> constructor = modClass.getConstructors()[0];
            // Any parameter that is not IEventBus gets the container here, whereas NeoForge passes
            // the running Dist to a Dist parameter.
            constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
                    .map(type -> type == IEventBus.class ? modBus : container).toArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + modClass.getName(), e);
        }
        for (ModConfig config : container.getConfigs()) {
            config.load(FMLPaths.CONFIGDIR.get());
            modBus.post(new ModConfigEvent.Loading(config));
        }
        List<Runnable> work = new ArrayList<>();
        modBus.post(new FMLClientSetupEvent(work::add));
        work.forEach(Runnable::run);
        modBus.post(new AddClientReloadListenersEvent(RELOAD::put));
    }

    /** The container of the mod loaded last. */
    public static ModContainer container() {
        return container;
    }

    /** Runs every reload listener, as a resource (re)load does. */
    public static void reload() {
        for (PreparableReloadListener listener : RELOAD.values()) {
            // Only ResourceManagerReloadListener runs here; the game runs every
            // PreparableReloadListener through its reload method.
            if (listener instanceof ResourceManagerReloadListener simple) {
                simple.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
            }
        }
    }

    public static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public static void renderLevel(Matrix4fc modelView, Matrix4fc projection, Camera camera, float partialTick) {
        // Only AfterLevel is posted here, whereas NeoForge posts an event for each stage of every
        // frame.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel(modelView, projection, camera, partialTick));
    }

    public static void reset() {
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        RELOAD.clear();
        container = null;
    }
}
