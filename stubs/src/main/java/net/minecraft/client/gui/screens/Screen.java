// Stand-in for Minecraft's Screen: the base of every menu screen.
package net.minecraft.client.gui.screens;

public class Screen {
}
