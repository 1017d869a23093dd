/*
 * Registers the element and background types, starts the layouts and hooks the layer handler and
 * scroll keys into the event system. It also holds one global switch. That switch, together with a
 * blacklist of editor screens, decides whether layouts apply to a screen.
 */
package de.ixlevia.fancymenu.customization;

import de.ixlevia.fancymenu.customization.background.backgrounds.MenuBackgrounds;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.ScrollAreaElementBuilder;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElementBuilder;
import de.ixlevia.fancymenu.customization.element.scrolling.ElementScrollKeyboard;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.ScreenUtils;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;

/**
 * Starts the screen customization (element and background types, layouts, the layer handler)
 * and switches it on and off.
 */
public class ScreenCustomization {

    /**
     * One switch for all screens. It starts on and changes only through
     * setScreenCustomizationEnabled.
     */
    private static boolean screenCustomizationEnabled = true;

    public static void init() {
        // Element types are registered before LayoutHandler.init, so layouts loaded there can find
        // them.
        ElementRegistry.register(new ScrollAreaElementBuilder());
        ElementRegistry.register(new TextElementBuilder());
        MenuBackgrounds.registerAll();
        LayoutHandler.init();
        EventHandler.INSTANCE.registerListenersOf(ScreenCustomizationLayerHandler.class);
        // A new instance is registered, so this keyboard handler holds its own state apart from
        // any other.
        EventHandler.INSTANCE.registerListenersOf(new ElementScrollKeyboard());
    }

    public static void setScreenCustomizationEnabled(boolean enabled) {
        screenCustomizationEnabled = enabled;
    }

    /** Whether layouts apply to the screen. */
    public static boolean isCustomizationEnabledForScreen(@NotNull Screen screen) {
        // Both must hold: the switch is on and the screen is no layout editor.
        return screenCustomizationEnabled && !isScreenBlacklisted(screen);
    }

    /** Whether the screen never gets customized: the layout editor shows layouts its own way. */
    public static boolean isScreenBlacklisted(@NotNull Screen screen) {
        return screen instanceof LayoutEditorScreen;
    }

    /** Initializes the open screen again, which rebuilds its layer. */
    public static void reInitCurrentScreen() {
        Screen screen = ScreenUtils.getScreen();
        // Resizing to the current size initializes the screen again. With no screen open, nothing
        // happens.
        if (screen != null) screen.resize(screen.width, screen.height);
    }

    /** Ends a reload of the mod's files; the open screen gets initialized again if asked for. */
    public static void finishFancyMenuReload(boolean reInitScreen) {
        if (reInitScreen) reInitCurrentScreen();
    }

}
