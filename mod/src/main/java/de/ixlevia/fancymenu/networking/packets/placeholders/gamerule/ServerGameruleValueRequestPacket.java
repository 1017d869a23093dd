/*
 * Carries the placeholder string and the game rule name to the server, where the server-side logic
 * class answers it.
 */
package de.ixlevia.fancymenu.networking.packets.placeholders.gamerule;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sent by a client to ask the server for the value of a game rule, for the placeholder string
 * that shows it.
 */
public class ServerGameruleValueRequestPacket {

    /**
     * Both fields hold what the client sent and may be null.
     */
    @Nullable
    public String placeholder;
    @Nullable
    public String gamerule;

    public ServerGameruleValueRequestPacket(@Nullable String placeholder, @Nullable String gamerule) {
        this.placeholder = placeholder;
        this.gamerule = gamerule;
    }

    /** Handles the packet on the server; answers the sender with a response packet. */
    public boolean processPacket(@NotNull ServerPlayer sender) {
        // The work is done in the server-side logic class; its boolean result is passed back
        // unchanged.
        return ServerSideServerGameruleValueRequestPacketLogic.handle(sender, this);
    }

}
