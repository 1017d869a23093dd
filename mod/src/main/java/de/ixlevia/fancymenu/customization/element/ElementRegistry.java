package de.ixlevia.fancymenu.customization.element;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Map<String, ElementBuilder<?, ?>> BUILDERS = new LinkedHashMap<>();

    public static void register(@NotNull ElementBuilder<?, ?> builder) {
        if (BUILDERS.containsKey(builder.getIdentifier())) {
            LOGGER.warn("[FANCYMENU] An element type with the identifier '" + builder.getIdentifier() + "' is already registered! Replacing it.");
        }
        BUILDERS.put(builder.getIdentifier(), builder);
    }

    @NotNull
    public static List<ElementBuilder<?, ?>> getBuilders() {
        return new ArrayList<>(BUILDERS.values());
    }

    @Nullable
    public static ElementBuilder<?, ?> getBuilder(@NotNull String identifier) {
        return BUILDERS.get(identifier);
    }

}
