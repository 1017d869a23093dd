/*
 * Keeps registered placeholders in an insertion-ordered map guarded by the class lock. Every
 * registration also drops all compiled PlaceholderTemplates, since those hold the Placeholder
 * found for each identifier when they were compiled.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds every registered {@link Placeholder}, found by its identifier.
 */
public class PlaceholderRegistry {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Insertion order is kept, and replacing an identifier keeps its first position, so
     * getPlaceholders lists placeholders in registration order.
     */
    private static final Map<String, Placeholder> PLACEHOLDERS = new LinkedHashMap<>();

    /**
     * Registers a placeholder. A placeholder with the same identifier gets replaced.
     */
    public static synchronized void register(@NotNull Placeholder placeholder) {
        if (PLACEHOLDERS.put(placeholder.getIdentifier(), placeholder) != null) {
            LOGGER.warn("[FANCYMENU] A placeholder with the identifier '" + placeholder.getIdentifier() + "' was already registered! Replacing it.");
        }
        PlaceholderTemplate.clearCache();
    }

    @Nullable
    public static synchronized Placeholder getPlaceholder(@NotNull String identifier) {
        return PLACEHOLDERS.get(identifier);
    }

    @NotNull
    public static synchronized List<Placeholder> getPlaceholders() {
        // The list is a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(PLACEHOLDERS.values());
    }

}
