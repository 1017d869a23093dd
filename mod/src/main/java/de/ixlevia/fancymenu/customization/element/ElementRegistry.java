/*
 * Keeps the element types keyed by builder identifier, in registration order.
 */
package de.ixlevia.fancymenu.customization.element;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The element types, by their builder's identifier.
 */
public class ElementRegistry {

    private static final Map<String, ElementBuilder<?, ?>> BUILDERS = new LinkedHashMap<>();

    public static void register(@NotNull ElementBuilder<?, ?> builder) {
        // A second builder with the same identifier replaces the first but keeps its place in the
        // order.
        BUILDERS.put(builder.getIdentifier(), builder);
    }

    @NotNull
    public static List<ElementBuilder<?, ?>> getBuilders() {
        // Returns a copy, so callers cannot change the registry through it.
        return new ArrayList<>(BUILDERS.values());
    }

    @Nullable
    public static ElementBuilder<?, ?> getBuilder(@NotNull String identifier) {
        return BUILDERS.get(identifier);
    }

}
