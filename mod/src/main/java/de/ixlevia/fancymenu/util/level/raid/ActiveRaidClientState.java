/*
 * Holds the latest raid state the client knows in a single volatile field. Once it is registered
 * with the event handler for client ticks, it sends a request packet to the server after every
 * tick while a connection exists, and it clears the state when there is none.
 */
package de.ixlevia.fancymenu.util.level.raid;

import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.networking.PacketHandler;
import de.ixlevia.fancymenu.networking.packets.raid.ActiveRaidRequestPacket;
import de.ixlevia.fancymenu.util.event.acara.EventListener;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * The client's view of the raid running where the player is, or none. In a world it asks the
 * server each client tick; the answer sets it.
 */
public class ActiveRaidClientState {

    public static final ActiveRaidClientState INSTANCE = new ActiveRaidClientState();

    /**
     * Volatile, so a value written on one thread is seen by reads on another.
     */
    @Nullable
    private volatile RaidSnapshot activeRaid;

    @Nullable
    public RaidSnapshot getActiveRaid() {
        return this.activeRaid;
    }

    /** Sets the running raid, or {@code null} when no raid runs. */
    public void setActiveRaid(@Nullable RaidSnapshot activeRaid) {
        this.activeRaid = activeRaid;
    }

    @EventListener
    public void onClientTickPost(ClientTickEvent.Post e) {
        // Without a connection there is no server to ask, so the old raid is dropped and a raid
        // from a world that was left doesn't keep showing.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketHandler.sendToServer(new ActiveRaidRequestPacket());
        } else {
            this.activeRaid = null;
        }
    }

}
