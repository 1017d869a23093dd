/*
 * Answers a client's request for a server gamerule value: when the request carries a non-empty
 * placeholder, the value is resolved from the game rules of the sender's server and sent back
 * paired with that placeholder, and the method returns true; otherwise it logs a warning, sends
 * nothing and returns false.
 */
package de.ixlevia.fancymenu.networking.packets.placeholders.gamerule;

import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.GameruleValueResolver;
import de.ixlevia.fancymenu.networking.PacketHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ServerSideServerGameruleValueRequestPacketLogic {

    private static final Logger LOGGER = LogManager.getLogger();

    protected static boolean handle(@NotNull ServerPlayer sender, @NotNull ServerGameruleValueRequestPacket packet) {
        if ((packet.placeholder != null) && !packet.placeholder.isEmpty()) {
            // Empty by default, so a null result, a missing server or an exception still produces
            // an answer.
            String value = "";
            try {
                MinecraftServer server = sender.serverLevel().getServer();
                if (server != null) {
                    String resolved = GameruleValueResolver.getValue(server.getWorldData().getGameRules(), packet.gamerule);
                    if (resolved != null) value = resolved;
                }
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to resolve server-side gamerule placeholder.", ex);
            }
            // Echoing the placeholder lets the client match this response to its request.
            PacketHandler.sendToClient(sender, new ServerGameruleValueResponsePacket(packet.placeholder, value));
            return true;
        }
        LOGGER.warn("[FANCYMENU] Received malformed gamerule placeholder request without placeholder string.");
        return false;
    }

}
