package de.ixlevia.fancymenu.networking;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the mod's packets between the server and its players.
 */
public class PacketHandler {

    public static void sendToClient(@NotNull ServerPlayer player, @NotNull Object packet) {
        player.connection.send(packet);
    }

}
