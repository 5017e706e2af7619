/*
 * Client-only NeoForge entry point that connects the mod to game events from its constructor. Each
 * resource reload reloads the config and then clears the light cache. After every level render,
 * the frame's model-view and projection matrices, camera and partial tick are handed to the light
 * renderer before it draws. A self-test, when enabled, is installed once at client setup and
 * advanced after each client tick.
 */
package com.brarira.lambent.neoforge;

import com.brarira.lambent.Lambent;
import com.brarira.lambent.client.LambentClient;
import com.brarira.lambent.client.LambentConfig;
import com.brarira.lambent.client.render.LightRenderer;
import com.brarira.lambent.client.selftest.SelfTest;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge entry point. Registers a reload listener under {@code Lambent.id("lights")}
 * that reloads the config and clears the light cache.
 */
@Mod(value = "lambent", dist = Dist.CLIENT)
public final class LambentNeoForge {
    public LambentNeoForge(IEventBus modBus, ModContainer container) {
        LambentClientConfig.register(container, modBus);
        modBus.addListener(AddClientReloadListenersEvent.class, event ->
                event.addListener(Lambent.id("lights"), (ResourceManagerReloadListener) manager -> {
                    // The config is loaded before the cache is cleared, so entries cached under
                    // the previous settings are dropped after the new ones are in place.
                    LambentConfig.load();
                    LambentClient.clearCache();
                }));

        // The lights are drawn over the finished level, with the frame's matrices and camera.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterLevel event) -> {
            LightRenderer.capture(event.getModelViewMatrix(), event.getProjectionMatrix(), event.getCamera(),
                    event.getPartialTick());
            LightRenderer.afterLevel();
        });

        // This is checked only once, here, so the self-test listeners exist only if it was enabled
        // when the mod was constructed.
        if (SelfTest.enabled()) {
            modBus.addListener(FMLClientSetupEvent.class,
                    event -> event.enqueueWork(SelfTest::install));          // once, on the main thread
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> SelfTest.tick());
        }
    }
}
