// Stand-in for Forge's MinecraftForge class: the game event bus (replaced when the loader resets).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /**
     * This field is not final here, unlike Forge's, so that ModLoader.reset can put in a new bus.
     */
    public static IEventBus EVENT_BUS = IEventBus.create();

    private MinecraftForge() {
    }
}
