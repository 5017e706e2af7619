/*
 * Gives the self-test the few game and OpenGL calls it needs: turning fabulous graphics on or off,
 * creating and joining a world, sending commands, closing screens, reading back the main render
 * target, and describing the GL driver and system. Every method is static and works on the running
 * Minecraft client. The command method goes through the player, so a world must be joined first.
 * The read method issues GL calls, so it must run on the thread whose context is current, and it
 * puts back the read framebuffer it found.
 */
package com.brarira.lambent.client.selftest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;

import com.mojang.blaze3d.pipeline.RenderTarget;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * What the self-test asks of the game: graphics mode, a world, commands, and the frame's pixels.
 */
final class Platform {
    private Platform() {
    }

    /** This version always offers fabulous graphics as an option. */
    static boolean hasFabulous() {
        return true;
    }

    static void fabulous(boolean on) {
        Minecraft.getInstance().options.fabulous = on;
    }

    /** Makes a new single-player world of this name and joins it. */
    static void createWorld(Minecraft mc, String name) {
        mc.createWorldOpenFlows().createFreshLevel(name);
    }

    /** Sends a command, as the player would type it without the slash. */
    static void command(Minecraft mc, String text) {
        // mc.player is dereferenced directly, so calling this before createWorld has joined a
        // world throws a NullPointerException.
        mc.player.connection.sendCommand(text);
    }

    /** Closes any screen, so nothing is drawn over the frames the cases read. */
    static void quiet(Minecraft mc) {
        mc.gui.setScreen(null);
    }

    /**
     * Reads the main target's colour: rows from the bottom, each pixel red in the low byte, then
     * green, blue and alpha.
     */
    static void read(Minecraft mc, SelfTest.Pixels callback) {
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        int w = main.width;
        int h = main.height;
        // Little-endian ints put the first byte read, red, in the low byte.
        IntBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        // Saves whatever read framebuffer the game has bound, so reading the main target does not
        // change the game's GL state.
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        // RGBA bytes make every row a multiple of four bytes, so alignment 4 adds no padding and
        // the rows pack tightly into the buffer.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
        int[] pixels = new int[w * h];
        // The int view starts at position zero, so the whole image is copied out in the order
        // glReadPixels wrote it.
        buffer.get(pixels);
        callback.read(pixels, w, h);
    }

    /** The GL renderer and version, and the system it runs on. */
    static String describe(Minecraft mc) {
        return GL11.glGetString(GL11.GL_RENDERER) + ", OpenGL " + GL11.glGetString(GL11.GL_VERSION)
                + ", " + System.getProperty("os.name") + " " + System.getProperty("os.arch")
                + ", Java " + System.getProperty("java.version");
    }
}
