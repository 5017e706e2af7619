// Stand-in for Minecraft's ClientPacketListener: the player's connection, here straight to the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.server.IntegratedServer;

public class ClientPacketListener {
    private final IntegratedServer server;

    public ClientPacketListener(IntegratedServer server) {
        this.server = server;
    }

    /** Sends a command, without its slash, to run as this player. */
    public void sendCommand(String command) {
        // Runs the command on the server at once, where Minecraft sends a command packet.
        server.runCommand(command);
    }
}
