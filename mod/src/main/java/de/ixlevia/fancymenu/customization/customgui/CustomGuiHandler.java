/*
 * Keeps the custom GUIs and the screen overrides in two static insertion-ordered maps that
 * reloadFromFile fills from one JSON file. The getters hand out copies, so callers can't change
 * the maps. Lookups find nothing until reloadFromFile has run, and each call starts from empty
 * maps.
 */
package de.ixlevia.fancymenu.customization.customgui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.ixlevia.fancymenu.FancyMenu;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The custom GUIs of the active profile and the screens they replace, saved in
 * {@link #CUSTOM_GUIS_FILE} ("guis": the custom GUIs, "overridden_screens": replaced screen
 * identifier to custom GUI identifier).
 */
public class CustomGuiHandler {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Gson GSON = new Gson();

    public static final File CUSTOM_GUIS_FILE = new File(FancyMenu.MOD_DIR, "custom_guis.json");

    /**
     * Keyed by GUI identifier; a later entry with the same identifier replaces the earlier one and
     * keeps the earlier one's position.
     */
    private static final Map<String, CustomGui> GUIS = new LinkedHashMap<>();
    private static final Map<String, String> OVERRIDDEN_SCREENS = new LinkedHashMap<>();

    /** Loads the custom GUIs of the active profile again. */
    public static void reloadFromFile() {
        // Cleared first, so a missing or broken file leaves no GUIs or overrides from an earlier
        // load.
        GUIS.clear();
        OVERRIDDEN_SCREENS.clear();
        if (!CUSTOM_GUIS_FILE.isFile()) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(CUSTOM_GUIS_FILE.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("guis")) {
                json.getAsJsonArray("guis").forEach(element -> {
                    CustomGui gui = GSON.fromJson(element, CustomGui.class);
                    // An element that Gson turns into null, such as a JSON null, is dropped, and
                    // so is a GUI with a blank identifier.
                    if ((gui != null) && !gui.identifier.isBlank()) GUIS.put(gui.identifier, gui);
                });
            }
            if (json.has("overridden_screens")) {
                // A value that is not a JSON primitive makes getAsString throw, which ends the
                // read at the catch below.
                json.getAsJsonObject("overridden_screens").entrySet().forEach(entry -> OVERRIDDEN_SCREENS.put(entry.getKey(), entry.getValue().getAsString()));
            }
        } catch (Exception ex) {
            // Failures such as an unreadable file, invalid JSON or wrong shapes are only logged;
            // whatever was read before the failure stays loaded.
            LOGGER.error("[FANCYMENU] Failed to read the custom GUIs: " + CUSTOM_GUIS_FILE.getAbsolutePath(), ex);
        }
    }

    @NotNull
    public static List<CustomGui> getGuis() {
        return new ArrayList<>(GUIS.values());
    }

    public static boolean guiExists(@NotNull String identifier) {
        return GUIS.containsKey(identifier);
    }

    /** Replaced screen identifier to the identifier of the custom GUI that replaces it. */
    @NotNull
    public static Map<String, String> getOverriddenScreens() {
        return new LinkedHashMap<>(OVERRIDDEN_SCREENS);
    }

}
