/*
 * Stand-in for a player's connection on the server: hands each packet sent to the player to the
 * client end (in the stand-in the client is in the same process).
 */
package net.minecraft.server.network;

import java.util.function.Consumer;

public class ServerGamePacketListenerImpl {

    private final Consumer<Object> client;

    public ServerGamePacketListenerImpl(Consumer<Object> client) {
        this.client = client;
    }

    public void send(Object packet) {
        this.client.accept(packet);
    }

}
