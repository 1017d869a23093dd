package de.ixlevia.fancymenu.customization.customgui;

/**
 * The custom GUIs of the active profile. This build holds no custom GUI definitions yet, so there
 * is nothing to load yet.
 */
public class CustomGuiHandler {

    /** Loads the custom GUIs of the active profile again. */
    public static void reloadFromFile() {
    }

}
