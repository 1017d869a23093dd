/*
 * Holds the overlay builders in one static insertion-ordered map keyed by builder identifier.
 * Loading code can find the builder for a saved overlay_type, and menus can list all types in the
 * order they were registered.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All decoration overlay types by identifier, in the order they were registered.
 */
public final class DecorationOverlayRegistry {

    private static final Map<String, AbstractDecorationOverlayBuilder<?>> BUILDERS = new LinkedHashMap<>();

    private DecorationOverlayRegistry() {
    }

    /**
     * Registers the builder under its identifier. A second builder with an identifier already registered replaces
     * the first, keeping its place in the order.
     */
    public static void register(@NotNull AbstractDecorationOverlayBuilder<?> builder) {
        BUILDERS.put(builder.getIdentifier(), builder);
    }

    @Nullable
    public static AbstractDecorationOverlayBuilder<?> getByIdentifier(@NotNull String identifier) {
        // Null when no builder is registered under the identifier, for example for an overlay_type
        // that no builder uses.
        return BUILDERS.get(identifier);
    }

    @NotNull
    public static List<AbstractDecorationOverlayBuilder<?>> getAll() {
        // A copy, so callers can't change the registry through the list.
        return new ArrayList<>(BUILDERS.values());
    }

}
