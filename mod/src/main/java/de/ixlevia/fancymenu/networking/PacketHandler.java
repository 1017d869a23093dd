/*
 * Wires the mod's two request and response pairs into the mod loader's networking and gives both
 * sides one way to send: the client to its server, the server to one player.
 */
package de.ixlevia.fancymenu.networking;

import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.GameruleValuePlaceholder;
import de.ixlevia.fancymenu.networking.packets.placeholders.gamerule.ServerGameruleValueRequestPacket;
import de.ixlevia.fancymenu.networking.packets.placeholders.gamerule.ServerGameruleValueResponsePacket;
import de.ixlevia.fancymenu.networking.packets.raid.ActiveRaidRequestPacket;
import de.ixlevia.fancymenu.networking.packets.raid.ActiveRaidResponsePacket;
import de.ixlevia.fancymenu.util.level.raid.ActiveRaidClientState;

import modloader.ModNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the mod's packets between the server and its players.
 */
public class PacketHandler {

    /** Registers the mod's packets with the mod loader: requests are handled on the server, answers on the client. */
    public static void init() {
        ModNetworking.registerServerHandler(ServerGameruleValueRequestPacket.class, ServerGameruleValueRequestPacket::processPacket);
        ModNetworking.registerClientHandler(ServerGameruleValueResponsePacket.class, GameruleValuePlaceholder::onResponse);
        ModNetworking.registerServerHandler(ActiveRaidRequestPacket.class, ActiveRaidRequestPacket::processPacket);
        // The answer's raid, null included, becomes the client's raid state.
        ModNetworking.registerClientHandler(ActiveRaidResponsePacket.class, packet -> ActiveRaidClientState.INSTANCE.setActiveRaid(packet.raid));
    }

    /** Sends the packet to the server of the world; outside a world it is dropped. */
    public static void sendToServer(@NotNull Object packet) {
        // The connection is null when the client isn't connected to a server.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(packet);
    }

    public static void sendToClient(@NotNull ServerPlayer player, @NotNull Object packet) {
        // Sent over that player's own connection, so only that player gets it.
        player.connection.send(packet);
    }

}
