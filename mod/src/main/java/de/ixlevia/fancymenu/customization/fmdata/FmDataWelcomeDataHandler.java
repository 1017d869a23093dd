package de.ixlevia.fancymenu.customization.fmdata;

/**
 * The data a server sends to a client when it joins. This build holds none, so there is
 * nothing to load yet.
 */
public class FmDataWelcomeDataHandler {

    /** Loads the welcome data of the active profile again. */
    public static void reload() {
    }

}
