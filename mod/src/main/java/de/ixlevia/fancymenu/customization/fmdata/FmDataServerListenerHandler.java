package de.ixlevia.fancymenu.customization.fmdata;

/**
 * Listeners for the data a server sends to the client. This build holds none, so there is
 * nothing to load yet.
 */
public class FmDataServerListenerHandler {

    /** Loads the listeners of the active profile again. */
    public static void reload() {
    }

}
