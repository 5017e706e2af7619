// Stand-in for Minecraft's LocalPlayer: the client's own player, with its connection to the server.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection) {
        super(0.6F, 1.8F);
        this.connection = connection;
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }
}
