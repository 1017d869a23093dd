package de.ixlevia.fancymenu.util.rendering.ui.screen.scrollnormalizer;

import de.ixlevia.fancymenu.FancyMenu;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * The screens whose scroll lists get normalized, kept in the active profile's
 * "scroll_screen_normalizer.txt" (one screen identifier a line).
 */
public class ScrollScreenNormalizerHandler {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final File NORMALIZER_FILE = new File(FancyMenu.MOD_DIR, "scroll_screen_normalizer.txt");

    @NotNull
    private static final Set<String> NORMALIZED_SCREENS = new HashSet<>();

    /** Reads the screens from the file again (none if there is no file). */
    public static synchronized void reload() {
        NORMALIZED_SCREENS.clear();
        if (!NORMALIZER_FILE.isFile()) return;
        try {
            for (String line : Files.readAllLines(NORMALIZER_FILE.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) NORMALIZED_SCREENS.add(line.trim());
            }
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to read the scroll screen normalizer file!", ex);
        }
    }

}
