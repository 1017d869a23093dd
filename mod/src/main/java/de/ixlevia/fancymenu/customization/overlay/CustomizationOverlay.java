/*
 * Stores overlay visibility controllers under random UUID strings in registration order. The same
 * predicate can therefore be registered twice, and each registration is removed only by its own
 * id.
 */
package de.ixlevia.fancymenu.customization.overlay;

import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The customization overlay (the menu bar over customizable screens). Visibility controllers can
 * hide it on screens they reject.
 */
public class CustomizationOverlay {

    private static final Map<String, Predicate<Screen>> VISIBILITY_CONTROLLERS = new LinkedHashMap<>();

    /**
     * Registers a controller that tells for a screen whether the overlay may show on it.
     *
     * @return The controller's id, to unregister it.
     */
    @NotNull
    public static String registerOverlayVisibilityController(@NotNull Predicate<Screen> controller) {
        String id = UUID.randomUUID().toString();
        VISIBILITY_CONTROLLERS.put(id, controller);
        return id;
    }

    public static void unregisterOverlayVisibilityController(@NotNull String id) {
        // Unknown or already removed ids are ignored.
        VISIBILITY_CONTROLLERS.remove(id);
    }

}
