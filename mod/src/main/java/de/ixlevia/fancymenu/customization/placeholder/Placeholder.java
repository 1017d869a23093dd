/*
 * Base class of placeholder types: a fixed identifier plus abstract methods for the replacement,
 * value names, display data and a default occurrence. A subclass overrides canRunAsync when it
 * must run on the game's main thread, and checkAsync combines that with the calling thread.
 * isEvaluatedPerOccurrence marks placeholders whose results must not be reused.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A placeholder type: {@code {"placeholder":"identifier","values":{"name":"value"}}} in a text gets
 * replaced with what {@link #getReplacementFor(DeserializedPlaceholderString)} returns. Registered
 * in the {@link PlaceholderRegistry}.
 */
public abstract class Placeholder {

    @NotNull
    private final String identifier;

    public Placeholder(@NotNull String identifier) {
        this.identifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Returns the replacement of one occurrence. {@code null} keeps the occurrence as written.
     */
    public abstract String getReplacementFor(DeserializedPlaceholderString dps);

    /**
     * The names of the values the placeholder reads, or {@code null} when it takes no values.
     */
    @Nullable
    public abstract List<String> getValueNames();

    @NotNull
    public abstract String getDisplayName();

    @Nullable
    public abstract List<String> getDescription();

    public abstract String getCategory();

    @NotNull
    public abstract DeserializedPlaceholderString getDefaultPlaceholderString();

    /**
     * Other identifiers the placeholder is found under, or {@code null}.
     */
    @Nullable
    public List<String> getAlternativeIdentifiers() {
        // The default null means the placeholder is found only under its own identifier.
        return null;
    }

    /**
     * Whether the placeholder may be evaluated outside the game's main thread.
     */
    public boolean canRunAsync() {
        return true;
    }

    /**
     * Whether the placeholder can be evaluated on the calling thread. Placeholders that can't run
     * asynchronously only pass on the game's main thread.
     */
    public boolean checkAsync() {
        // Example: with canRunAsync false, a worker thread gets false and the client's main thread
        // gets true.
        return this.canRunAsync() || Minecraft.getInstance().isSameThread();
    }

    /**
     * Whether each occurrence gets its own result (a random value, for example), so that results
     * of this placeholder are never reused for an equal occurrence.
     */
    public boolean isEvaluatedPerOccurrence(@NotNull DeserializedPlaceholderString dps) {
        // The default false lets equal occurrences share one result.
        return false;
    }

}
