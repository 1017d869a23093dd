/*
 * Stand-in for the client's end of its connection to the server of the world it plays in: the
 * server runs in the same process, so a packet sent reaches the server as one from the client's
 * player there, and is handed to the mod loader's networking (the stand-in has packets of mods only).
 */
package net.minecraft.client.multiplayer;

import modloader.ModNetworking;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {

    private final ServerPlayer player;

    public ClientPacketListener(ServerPlayer player) {
        this.player = player;
    }

    public void send(Object packet) {
        // Handled at once, unlike the game, which hands the packet to the server thread.
        ModNetworking.receiveOnServer(packet, this.player);
    }

}
