package de.ixlevia.fancymenu.customization.listener;

/**
 * Listeners that run action scripts when something happens in the game. This build holds no
 * listener type, so there is nothing to load yet.
 */
public class ListenerHandler {

    /** Loads the listeners of the active profile again. */
    public static void reload() {
    }

}
