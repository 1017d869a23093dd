/*
 * Reads and changes the screen the game client shows, going through the Minecraft client singleton
 * on each call instead of keeping a reference.
 */
package de.ixlevia.fancymenu.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.Nullable;

/**
 * Access to the screen the game shows.
 */
public class ScreenUtils {

    /** The open screen, or null when the game shows none. */
    @Nullable
    public static Screen getScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // The check keeps a client that isn't there yet from throwing, and gives null instead.
        return (minecraft != null) ? minecraft.screen : null;
    }

    /** Opens the given screen, or closes the open one with null. */
    public static void setScreen(@Nullable Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

}
