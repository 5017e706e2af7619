// Stand-in for NeoForge's ConfigurationScreen: the generic screen for a mod's configs, opened from the mods list.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    /**
     * This screen shows nothing: it keeps the container and parent but adds no widgets, whereas
     * NeoForge's screen lists the mod's configs for editing.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        this.mod = mod;
        this.parent = parent;
    }
}
