package de.ixlevia.fancymenu.customization.action;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One use of an {@link Action} in an action script, with its value.
 */
public class ActionInstance implements Executable {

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

}
