/*
 * Holds one widget per screen until that screen's next frame, when
 * performInitialWidgetFocusActionInRender focuses it and drops it. The screen's render code must
 * call that method, or the focus never moves.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A screen that gives one widget the focus when it shows: the widget set up in init gets the
 * focus in the first frame after.
 */
public interface InitialWidgetFocusScreen {

    /**
     * Shared by all screens and keyed by the screen; the weak keys let a screen that is gone lose
     * its entry.
     */
    Map<InitialWidgetFocusScreen, GuiEventListener> PENDING_FOCUS = new WeakHashMap<>();

    /** The widget gets the focus in the screen's next frame. */
    default void setupInitialFocusWidget(@NotNull Screen screen, @NotNull GuiEventListener widget) {
        PENDING_FOCUS.put(this, widget);
    }

    /** Called in each frame: gives the set-up widget the focus, once. */
    default void performInitialWidgetFocusActionInRender() {
        GuiEventListener widget = PENDING_FOCUS.remove(this);
        if ((widget != null) && (this instanceof Screen screen)) {
            screen.setFocused(widget);
        }
    }

}
