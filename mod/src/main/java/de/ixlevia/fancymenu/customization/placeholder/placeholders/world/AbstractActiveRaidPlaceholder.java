/*
 * Base for placeholders that report on the active raid. The deserialized values are ignored: each
 * call reads ActiveRaidClientState.INSTANCE.getActiveRaid() and passes that snapshot, which may be
 * null, to the subclass's getReplacementFor. These placeholders take no values and may be resolved
 * asynchronously.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.world;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.util.level.raid.ActiveRaidClientState;
import de.ixlevia.fancymenu.util.level.raid.RaidSnapshot;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractActiveRaidPlaceholder extends AbstractWorldPlaceholder {

    public AbstractActiveRaidPlaceholder(@NotNull String identifier) {
        super(identifier);
    }

    /**
     * Implementations must accept null, meaning there is no active raid, and must still return a
     * non-null string.
     */
    @NotNull
    protected abstract String getReplacementFor(@Nullable RaidSnapshot activeRaid);

    @Override
    public String getReplacementFor(DeserializedPlaceholderString deserializedPlaceholder) {
        // Fetches the current snapshot on every call, so nothing is cached between resolutions.
        return this.getReplacementFor(ActiveRaidClientState.INSTANCE.getActiveRaid());
    }

    @Override
    public boolean canRunAsync() {
        return true;
    }

    @Override
    @Nullable
    public List<String> getValueNames() {
        // null means there are no values to configure.
        return null;
    }

    @Override
    @NotNull
    public DeserializedPlaceholderString getDefaultPlaceholderString() {
        // The values map is passed as null because these placeholders have no values.
        return new DeserializedPlaceholderString(this.getIdentifier(), null, "");
    }

}
