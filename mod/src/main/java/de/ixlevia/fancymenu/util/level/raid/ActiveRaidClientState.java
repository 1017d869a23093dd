package de.ixlevia.fancymenu.util.level.raid;

import org.jetbrains.annotations.Nullable;

/**
 * The client's view of the raid running where the player is, or none.
 */
public class ActiveRaidClientState {

    public static final ActiveRaidClientState INSTANCE = new ActiveRaidClientState();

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

}
