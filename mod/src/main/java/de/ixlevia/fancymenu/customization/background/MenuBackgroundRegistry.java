/*
 * A static, insertion-ordered map from builder identifier to background builder. register fills
 * it, and getBuilders and getBuilder read it.
 */
package de.ixlevia.fancymenu.customization.background;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The menu background types, by their builder's identifier.
 */
public class MenuBackgroundRegistry {

    private static final Map<String, MenuBackgroundBuilder<?>> BUILDERS = new LinkedHashMap<>();

    public static void register(@NotNull MenuBackgroundBuilder<?> builder) {
        // Registering a second builder with the same identifier replaces the first but keeps its
        // original place in iteration order.
        BUILDERS.put(builder.getIdentifier(), builder);
    }

    @NotNull
    public static List<MenuBackgroundBuilder<?>> getBuilders() {
        // Returns a copy in registration order, so changing the list never changes the registry.
        return new ArrayList<>(BUILDERS.values());
    }

    @Nullable
    public static MenuBackgroundBuilder<?> getBuilder(@NotNull String identifier) {
        return BUILDERS.get(identifier);
    }

}
