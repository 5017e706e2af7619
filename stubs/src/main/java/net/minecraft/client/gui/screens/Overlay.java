// Stand-in for Minecraft's Overlay: something shown over everything, such as the loading overlay.
package net.minecraft.client.gui.screens;

public class Overlay {
}
