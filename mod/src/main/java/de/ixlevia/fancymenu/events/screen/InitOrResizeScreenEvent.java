/*
 * Carries the screen just initialized or resized to listeners; one event type covers both cases,
 * so the event alone does not tell them apart.
 */
package de.ixlevia.fancymenu.events.screen;

import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;

/**
 * Posted after a screen got (re-)initialized, on opening and on every resize.
 */
public class InitOrResizeScreenEvent {

    @NotNull
    private final Screen screen;

    public InitOrResizeScreenEvent(@NotNull Screen screen) {
        this.screen = screen;
    }

    @NotNull
    public Screen getScreen() {
        return this.screen;
    }

}
