/*
 * Maps listener identifiers to types in registration order; every access synchronizes on the
 * class, and reads return a copy of the values.
 */
package de.ixlevia.fancymenu.customization.listener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The listener types, by identifier.
 */
public class ListenerRegistry {

    private static final Map<String, AbstractListener> LISTENERS = new LinkedHashMap<>();

    public static synchronized void registerListener(@NotNull AbstractListener listener) {
        // A second type with the same identifier replaces the first but keeps the position the
        // first was registered at.
        LISTENERS.put(listener.getIdentifier(), listener);
    }

    @Nullable
    public static synchronized AbstractListener getListener(@NotNull String identifier) {
        return LISTENERS.get(identifier);
    }

    @NotNull
    public static synchronized List<AbstractListener> getListeners() {
        return new ArrayList<>(LISTENERS.values());
    }

}
