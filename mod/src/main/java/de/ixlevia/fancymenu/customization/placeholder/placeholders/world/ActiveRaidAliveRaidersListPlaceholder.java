/*
 * Reports the alive raiders of the active raid as the text built by RaidSnapshot.joinRaiders().
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.world;

import de.ixlevia.fancymenu.util.level.raid.RaidSnapshot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActiveRaidAliveRaidersListPlaceholder extends AbstractActiveRaidPlaceholder {

    public ActiveRaidAliveRaidersListPlaceholder() {
        super("active_raid_alive_raiders_list");
    }

    @Override
    @NotNull
    protected String getReplacementFor(@Nullable RaidSnapshot activeRaid) {
        // Gives an empty string, not "0", when there is no active raid, because the output is a
        // list.
        return (activeRaid != null) ? activeRaid.joinRaiders() : "";
    }

    @Override
    @NotNull
    protected String getLocalizationBase() {
        return "fancymenu.placeholders.world.active_raid_alive_raiders_list";
    }

}
