/*
 * Hands out one cached customization layer per screen identifier, but only for screens whose
 * customization is enabled, so callers get null otherwise. The init-or-resize listener uses the
 * same lookup. The first init of a customized screen creates its layer, and every later init or
 * resize of a screen with that identifier passes the screen to that same layer.
 */
package de.ixlevia.fancymenu.customization.layer;

import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.screen.identifier.ScreenIdentifierHandler;
import de.ixlevia.fancymenu.events.screen.InitOrResizeScreenEvent;
import de.ixlevia.fancymenu.util.ScreenUtils;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link ScreenCustomizationLayer} per screen identifier and rebuilds the layer of a
 * screen each time the screen gets initialized.
 */
public class ScreenCustomizationLayerHandler {

    /**
     * Keyed by screen identifier rather than by screen object, and nothing here ever removes an
     * entry.
     */
    private static final Map<String, ScreenCustomizationLayer> LAYERS = new HashMap<>();

    /** The layer of the screen, or null while the screen is not customized. */
    @Nullable
    public static ScreenCustomizationLayer getLayerOfScreen(@NotNull Screen screen) {
        if (!ScreenCustomization.isCustomizationEnabledForScreen(screen)) return null;
        return LAYERS.computeIfAbsent(ScreenIdentifierHandler.getIdentifierOfScreen(screen), ScreenCustomizationLayer::new);
    }

    /** The layer of the open screen, or null. */
    @Nullable
    public static ScreenCustomizationLayer getActiveLayer() {
        Screen screen = ScreenUtils.getScreen();
        return (screen != null) ? getLayerOfScreen(screen) : null;
    }

    @EventListener
    public static void onInitOrResizeScreen(InitOrResizeScreenEvent event) {
        ScreenCustomizationLayer layer = getLayerOfScreen(event.getScreen());
        if (layer != null) layer.onInitOrResizeScreen(event.getScreen());
    }

}
