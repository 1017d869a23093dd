/*
 * Loads and keeps the UI themes in one static map guarded by the class lock. reloadThemes clears
 * the map, registers a fresh built-in theme, then parses every .json file in the theme folder,
 * copying each key that names a DrawableColor field of UITheme onto a new theme. getActiveTheme
 * fills the map on first use and returns the entry stored under DEFAULT_THEME.
 */
package de.ixlevia.fancymenu.util.rendering.ui.theme.themes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.theme.UITheme;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The UI themes: the built-in dark theme and the theme files (*.json) in {@link #THEME_DIR}. A
 * file names its theme with "identifier" and sets colours by field name as hex strings; a file
 * with the identifier "dark" changes the default theme.
 */
public class UIThemes {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final File THEME_DIR = new File(FancyMenu.MOD_DIR, "ui_themes");
    public static final String DEFAULT_THEME = "dark";

    /**
     * Insertion order is kept, so the built-in theme is always the first entry.
     */
    private static final Map<String, UITheme> THEMES = new LinkedHashMap<>();

    /** Drops all themes and registers the built-in theme and the theme files again. */
    public static synchronized void reloadThemes() {
        THEMES.clear();
        // The built-in theme goes in before any file is read, so a file whose identifier is "dark"
        // replaces it through the later put.
        THEMES.put(DEFAULT_THEME, new UITheme(DEFAULT_THEME));
        // The extension test ignores case, so ".JSON" also matches. listFiles returns null when
        // the folder is missing or unreadable, and then only the built-in theme is registered.
        File[] files = THEME_DIR.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (files == null) return;
        for (File file : files) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // A file whose top level is not a JSON object throws here. The catch below logs it
                // and moves on to the next file.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonElement identifier = json.get("identifier");
                if (identifier == null) {
                    LOGGER.warn("[FANCYMENU] UI theme file has no identifier: " + file);
                    continue;
                }
                UITheme theme = new UITheme(identifier.getAsString());
                // getFields also returns identifier, but the type check skips it. Keys that match
                // no field are ignored.
                for (Field field : UITheme.class.getFields()) {
                    JsonElement value = json.get(field.getName());
                    if ((value != null) && (field.getType() == DrawableColor.class)) {
                        field.set(theme, DrawableColor.of(value.getAsString()));
                    }
                }
                // A later file with an identifier already in the map replaces the earlier theme.
                // The order of listFiles is not defined, so which duplicate wins is not fixed.
                THEMES.put(theme.identifier, theme);
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to read UI theme file: " + file, ex);
            }
        }
    }

    @NotNull
    public static synchronized UITheme getActiveTheme() {
        // The map is empty only before the first load, because every reload puts the built-in
        // entry back.
        if (THEMES.isEmpty()) reloadThemes();
        // Always looks up the DEFAULT_THEME entry. Themes stored under other identifiers stay in
        // the map but are not returned here.
        return THEMES.get(DEFAULT_THEME);
    }

}
