// Stand-in for Minecraft's WorldOpenFlows: makes and opens single-player worlds.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Makes a new world of this name and joins it. */
    public void createFreshLevel(String levelId) {
        minecraft.joinWorld(new IntegratedServer(minecraft, levelId));
    }
}
