// Stand-in for Forge's event bus: forwards to a real NeoForged bus, which reads the event type off the listener.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;

@FunctionalInterface
public interface IEventBus {
    net.neoforged.bus.api.IEventBus bus();

    static IEventBus create() {
        net.neoforged.bus.api.IEventBus bus = BusBuilder.builder().build();
        return () -> bus;
    }

    default <T extends Event> void addListener(Consumer<T> listener) {
        bus().addListener(listener);
    }

    /**
     * This gives back the event; Forge's post returns a boolean, true when the event was
     * cancelled.
     */
    default <T extends Event> T post(T event) {
        return bus().post(event);
    }
}
