// Stand-in for Minecraft's Options: the settings the mod and the host read.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
    /** Fabulous graphics: translucency drawn through shader transparency. */
    public boolean fabulous;
}
