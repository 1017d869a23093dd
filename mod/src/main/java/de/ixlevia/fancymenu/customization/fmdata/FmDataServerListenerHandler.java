/*
 * Holds the listeners loaded from the JSON file in a static list. reload fills it through the
 * shared reader of FmDataWelcomeDataHandler, so a missing or broken file leaves no listeners.
 */
package de.ixlevia.fancymenu.customization.fmdata;

import de.ixlevia.fancymenu.FancyMenu;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners for the data clients send to the server, saved in {@link #LISTENERS_FILE} (a JSON array).
 */
public class FmDataServerListenerHandler {

    public static final File LISTENERS_FILE = new File(FancyMenu.MOD_DIR, "fmdata/server_listeners.json");

    private static final List<FmDataServerListener> LISTENERS = new ArrayList<>();

    /** Loads the listeners of the active profile again. */
    public static void reload() {
        LISTENERS.clear();
        LISTENERS.addAll(FmDataWelcomeDataHandler.readJsonArray(LISTENERS_FILE, FmDataServerListener[].class));
    }

    @NotNull
    public static List<FmDataServerListener> getListeners() {
        // Returns a copy, so callers can't change the loaded list and a later reload doesn't alter
        // a list already handed out.
        return new ArrayList<>(LISTENERS);
    }

}
