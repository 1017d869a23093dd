/*
 * Loads welcome entries from a JSON file into a static list on reload and hands out copies of it.
 * readJsonArray does the reading for this class and for the server listener handler. It parses the
 * whole file with one shared Gson instance into an array of the given type and returns the
 * non-null items. A missing file, a read error or a parse error all give an empty list.
 */
package de.ixlevia.fancymenu.customization.fmdata;

import com.google.gson.Gson;
import de.ixlevia.fancymenu.FancyMenu;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The data a server sends to a client when it joins, saved in {@link #WELCOME_DATA_FILE} (a JSON array).
 */
public class FmDataWelcomeDataHandler {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Gson GSON = new Gson();

    public static final File WELCOME_DATA_FILE = new File(FancyMenu.MOD_DIR, "fmdata/welcome_data.json");

    private static final List<FmDataWelcomeData> ENTRIES = new ArrayList<>();

    /** Loads the welcome data of the active profile again. */
    public static void reload() {
        // Clearing first means a failed read leaves the list empty rather than holding the
        // previous entries.
        ENTRIES.clear();
        ENTRIES.addAll(readJsonArray(WELCOME_DATA_FILE, FmDataWelcomeData[].class));
    }

    @NotNull
    public static List<FmDataWelcomeData> getWelcomeDataEntries() {
        return new ArrayList<>(ENTRIES);
    }

    /** The entries of a JSON array file; none if it is missing or broken. */
    @NotNull
    static <T> List<T> readJsonArray(@NotNull File file, @NotNull Class<T[]> type) {
        if (!file.isFile()) return List.of();
        try {
            T[] entries = GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), type);
            // Gson returns null for empty input, which gives an empty list here; null items in the
            // array are dropped. The result is an unmodifiable list.
            return (entries != null) ? Arrays.stream(entries).filter(Objects::nonNull).toList() : List.of();
        } catch (Exception ex) {
            // Any exception, whether from reading or parsing, is logged with the file path and
            // turned into an empty list, so callers see no exception from a bad file.
            LOGGER.error("[FANCYMENU] Failed to read the FMData file: " + file.getAbsolutePath(), ex);
            return List.of();
        }
    }

}
