/*
 * Wires the client-only hooks: it registers the config, clears the LambentClient cache on each
 * resource reload, and draws the lights once per frame after the level. When enabled, it also adds
 * the self-test. Registration and setup listeners go on the mod bus, while per-frame and per-tick
 * listeners go on the game bus.
 */
package com.brarira.lambent.forge;

import com.brarira.lambent.client.LambentClient;
import com.brarira.lambent.client.render.LightRenderer;
import com.brarira.lambent.client.selftest.SelfTest;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only setup: the config, the reload hook and the optional self-test. */
final class LambentForgeClient {
    private LambentForgeClient() {
    }

    static void init(IEventBus modBus) {
        LambentClientConfig.register(modBus);

        // Clear the client cache on every resource reload.
        modBus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) manager -> LambentClient.clearCache()));

        // The lights are drawn over the finished level; the pose stack holds the model-view.
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // This event fires for many stages, and the lights are drawn at this one only.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
            // capture has to run before afterLevel, so the draw uses this frame's matrices, camera
            // and partial tick.
            LightRenderer.capture(event.getPoseStack().last().pose(), event.getProjectionMatrix(), event.getCamera(),
                    event.getPartialTick());
            LightRenderer.afterLevel();
        });

        // Checked once, at init. When it is false, no self-test listener is ever added.
        if (SelfTest.enabled()) {
            // enqueueWork defers install to the main thread once client setup has run.
            modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(SelfTest::install));
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
                // Limiting this to the END phase makes the self-test step run once per client
                // tick.
                if (event.phase == TickEvent.Phase.END) SelfTest.tick();
            });
        }
    }
}
