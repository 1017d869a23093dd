/*
 * Ties an action to a value and a unique identifier. When the script runs it, value placeholders
 * are resolved, and then the action runs.
 */
package de.ixlevia.fancymenu.customization.action;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One use of an {@link Action} in an action script, with its value.
 */
public class ActionInstance implements Executable {

    /**
     * A random UUID per instance. The field is public and not final, so it can be set after
     * construction.
     */
    @NotNull
    public String identifier = UUID.randomUUID().toString();
    @NotNull
    public final Action action;
    @Nullable
    public String value;

    public ActionInstance(@NotNull Action action, @Nullable String value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public @NotNull String getIdentifier() {
        return this.identifier;
    }

    /** Runs the action with the value, its placeholders replaced. */
    @Override
    public void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        // Placeholders are replaced at each run, so every run sees the current supplier values. A
        // null value goes through unchanged.
        this.action.execute((this.value != null) ? Executable.replacePlaceholders(this.value, valuePlaceholders) : null);
    }

}
