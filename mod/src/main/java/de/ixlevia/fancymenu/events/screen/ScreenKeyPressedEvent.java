/*
 * Carries the open screen and the pressed key to listeners; key code and modifiers are read from
 * the wrapped KeyEvent on each call.
 */
package de.ixlevia.fancymenu.events.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Posted when a key is pressed while a screen is open, before the screen handles the key.
 */
public class ScreenKeyPressedEvent {

    @NotNull
    private final Screen screen;
    @NotNull
    private final KeyEvent keyEvent;

    public ScreenKeyPressedEvent(@NotNull Screen screen, @NotNull KeyEvent keyEvent) {
        this.screen = screen;
        this.keyEvent = keyEvent;
    }

    @NotNull
    public Screen getScreen() {
        return this.screen;
    }

    /** The GLFW key code. */
    public int getKeycode() {
        return this.keyEvent.key();
    }

    /**
     * GLFW modifier bit flags, such as those for shift, control and alt, combined with OR.
     */
    public int getModifiers() {
        return this.keyEvent.modifiers();
    }

}
