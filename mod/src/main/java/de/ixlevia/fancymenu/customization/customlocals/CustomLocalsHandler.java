/*
 * Reads one JSON object of key-to-text pairs for the game's current language code from the custom
 * locals directory and hands it to the game's Language instance through inject. Each call builds
 * its map from scratch, so entries from an earlier language are not carried over by this class.
 */
package de.ixlevia.fancymenu.customization.customlocals;

import com.google.gson.JsonParser;
import de.ixlevia.fancymenu.FancyMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom localizations of the active profile: a lang file per language in {@link #CUSTOM_LOCALS_DIR}
 * ({@code en_us.json}, keys to texts like the game's own), which adds to or replaces the game's texts.
 */
public class CustomLocalsHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final File CUSTOM_LOCALS_DIR = new File(FancyMenu.MOD_DIR, "customlocals");

    /** Reads the custom localizations of the active profile and replaces the ones loaded before. */
    public static void loadLocalizations() {
        Map<String, String> localizations = new HashMap<>();
        // The file name is the language code plus .json; for example, the code en_us reads
        // en_us.json.
        File file = new File(CUSTOM_LOCALS_DIR, Minecraft.getInstance().options.languageCode + ".json");
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> localizations.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to read custom localizations: " + file, ex);
            }
        }
        // Runs even when the file is missing or failed to read, then with an empty map or with the
        // entries read before the failure.
        Language.getInstance().inject(localizations);
    }

}
