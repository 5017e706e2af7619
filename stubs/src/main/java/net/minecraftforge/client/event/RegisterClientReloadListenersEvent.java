// Stand-in for Forge's RegisterClientReloadListenersEvent: collects the mod's resource reload listeners.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final Consumer<PreparableReloadListener> sink;

    public RegisterClientReloadListenersEvent(Consumer<PreparableReloadListener> sink) {
        this.sink = sink;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        sink.accept(listener);
    }
}
