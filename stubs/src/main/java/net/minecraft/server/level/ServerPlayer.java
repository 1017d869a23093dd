/*
 * Stand-in for a player on the server: the world the player is in and the player's connection.
 */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {

    public final ServerGamePacketListenerImpl connection;
    private final ServerLevel level;

    public ServerPlayer(ServerLevel level, ServerGamePacketListenerImpl connection) {
        this.level = level;
        this.connection = connection;
    }

    public ServerLevel serverLevel() {
        return this.level;
    }

}
