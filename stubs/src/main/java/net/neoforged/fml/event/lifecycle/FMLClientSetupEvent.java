// Stand-in for NeoForge's FMLClientSetupEvent: client setup, with work the loader runs afterwards.
package net.neoforged.fml.event.lifecycle;

import java.util.function.Consumer;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final Consumer<Runnable> queue;

    public FMLClientSetupEvent(Consumer<Runnable> queue) {
        this.queue = queue;
    }

    /**
     * This returns nothing here; NeoForge's enqueueWork gives a CompletableFuture that completes
     * once the work has run.
     */
    public void enqueueWork(Runnable work) {
        queue.accept(work);
    }
}
