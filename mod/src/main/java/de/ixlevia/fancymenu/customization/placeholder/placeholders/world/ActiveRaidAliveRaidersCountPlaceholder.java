/*
 * Reports how many raiders are still alive in the active raid, read from the raid snapshot.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.world;

import de.ixlevia.fancymenu.util.level.raid.RaidSnapshot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActiveRaidAliveRaidersCountPlaceholder extends AbstractActiveRaidPlaceholder {

    public ActiveRaidAliveRaidersCountPlaceholder() {
        super("active_raid_alive_raiders_count");
    }

    @Override
    @NotNull
    protected String getReplacementFor(@Nullable RaidSnapshot activeRaid) {
        // Gives "0" when there is no active raid, so the output is always numeric.
        return (activeRaid != null) ? String.valueOf(activeRaid.aliveRaidersCount()) : "0";
    }

    @Override
    @NotNull
    protected String getLocalizationBase() {
        return "fancymenu.placeholders.world.active_raid_alive_raiders_count";
    }

}
