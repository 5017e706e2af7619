// Stand-in for NeoForge's AddClientReloadListenersEvent: collects the mod's resource reload listeners.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddClientReloadListenersEvent extends Event {
    private final BiConsumer<Identifier, PreparableReloadListener> sink;

    public AddClientReloadListenersEvent(BiConsumer<Identifier, PreparableReloadListener> sink) {
        this.sink = sink;
    }

    /**
     * The listener goes straight to the sink given to the constructor, unlike NeoForge, which
     * orders listeners by their declared dependencies.
     */
    public void addListener(Identifier id, PreparableReloadListener listener) {
        sink.accept(id, listener);
    }
}
