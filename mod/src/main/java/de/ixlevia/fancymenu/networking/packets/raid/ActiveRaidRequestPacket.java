/*
 * Answers a client's raid question with a snapshot of the raid from the sender's level, or none.
 */
package de.ixlevia.fancymenu.networking.packets.raid;

import de.ixlevia.fancymenu.networking.PacketHandler;
import de.ixlevia.fancymenu.util.level.raid.RaidSnapshot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.raid.Raid;

import org.jetbrains.annotations.NotNull;

/**
 * Sent by a client each tick in a world to ask the server for the raid its player is in.
 */
public class ActiveRaidRequestPacket {

    /** Handles the packet on the server; answers the sender with the raid it is in, or none. */
    public void processPacket(@NotNull ServerPlayer sender) {
        Raid raid = sender.serverLevel().getRaid();
        // The snapshot copies the groups spawned, the total groups and the raider names; with no
        // raid it is null.
        RaidSnapshot snapshot = (raid != null) ? new RaidSnapshot(raid.getGroupsSpawned(), raid.getNumGroups(), raid.getRaiderNames()) : null;
        // An answer is sent every time, with or without a raid.
        PacketHandler.sendToClient(sender, new ActiveRaidResponsePacket(snapshot));
    }

}
