// Stand-in for Forge's TickEvent: the client tick, posted at its start and its end.
package net.minecraftforge.event;

import net.neoforged.bus.api.Event;

public abstract class TickEvent extends Event {
    public enum Phase {
        START,
        END
    }

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
