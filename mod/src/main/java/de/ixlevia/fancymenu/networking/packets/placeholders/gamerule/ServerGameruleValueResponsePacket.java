/*
 * Carries the answer back to the client, pairing the value with the placeholder string that asked
 * for it.
 */
package de.ixlevia.fancymenu.networking.packets.placeholders.gamerule;

import org.jetbrains.annotations.NotNull;

/**
 * The server's answer to a {@link ServerGameruleValueRequestPacket}: the placeholder string of the
 * request and the game rule's value (empty when it could not be resolved).
 */
public class ServerGameruleValueResponsePacket {

    @NotNull
    public final String placeholder;
    @NotNull
    public final String value;

    /**
     * Both strings must be non-null; an unresolved value is sent as empty.
     */
    public ServerGameruleValueResponsePacket(@NotNull String placeholder, @NotNull String value) {
        this.placeholder = placeholder;
        this.value = value;
    }

}
