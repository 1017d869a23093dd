/*
 * Carries the raid snapshot, possibly null, from the server to the client.
 */
package de.ixlevia.fancymenu.networking.packets.raid;

import de.ixlevia.fancymenu.util.level.raid.RaidSnapshot;

import org.jetbrains.annotations.Nullable;

/**
 * The server's answer to an {@link ActiveRaidRequestPacket}: the raid the player is in, or
 * {@code null} when there is none.
 */
public class ActiveRaidResponsePacket {

    @Nullable
    public final RaidSnapshot raid;

    public ActiveRaidResponsePacket(@Nullable RaidSnapshot raid) {
        this.raid = raid;
    }

}
