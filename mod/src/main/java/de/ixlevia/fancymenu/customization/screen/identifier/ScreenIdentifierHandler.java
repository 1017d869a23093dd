/*
 * Uses the runtime class name, so each subclass gets its own identifier and nested classes carry
 * the binary name with "$".
 */
package de.ixlevia.fancymenu.customization.screen.identifier;

import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;

/**
 * Gives screens the identifier their layouts are saved for: the screen's class name.
 */
public class ScreenIdentifierHandler {

    @NotNull
    public static String getIdentifierOfScreen(@NotNull Screen screen) {
        return screen.getClass().getName();
    }

}
