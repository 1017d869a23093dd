/*
 * Keeps one action per identifier in a synchronized map that remembers the order of registration.
 */
package de.ixlevia.fancymenu.customization.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds every registered {@link Action} by its identifier.
 */
public class ActionRegistry {

    /**
     * A LinkedHashMap keeps the registration order, and getActions returns the actions in that
     * order.
     */
    private static final Map<String, Action> ACTIONS = new LinkedHashMap<>();

    public static synchronized void register(@NotNull Action action) {
        // A second action with the same identifier replaces the first but keeps the first one's
        // place in the order.
        ACTIONS.put(action.getIdentifier(), action);
    }

    @Nullable
    public static synchronized Action getAction(@NotNull String identifier) {
        return ACTIONS.get(identifier);
    }

    @NotNull
    public static synchronized List<Action> getActions() {
        // Returns a copy, so callers can't change the registry through the list.
        return new ArrayList<>(ACTIONS.values());
    }

}
