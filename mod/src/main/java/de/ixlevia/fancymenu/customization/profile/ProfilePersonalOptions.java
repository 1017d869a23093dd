package de.ixlevia.fancymenu.customization.profile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the personal categories of the options.txt.
 */
public final class ProfilePersonalOptions {

    static final String OPTIONS_FILE_NAME = "options.txt";

    /** The categories of the options-file which are considered personal. */
    private static final Set<String> PERSONAL_CATEGORIES = Set.of("ui", "layout_editor", "keyframe_editor", "tutorial");

    private ProfilePersonalOptions() {
    }

    /**
     * Writes the lines of all personal categories (see {@link #PERSONAL_CATEGORIES}) of the
     * source options-file to the target options-file, replacing the content of the target.<br>
     * Does nothing if the source is no regular file or contains no personal category.
     */
    public static void copyPersonalCategories(@NotNull Path sourceOptions, @NotNull Path targetOptions) throws IOException {
        // A missing source leaves the target untouched.
        if (!Files.isRegularFile(sourceOptions)) return;
        List<String> output = new ArrayList<>();
        boolean inPersonalCategory = false;
        for (String line : Files.readAllLines(sourceOptions, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            // A "##[name]" header line starts a category, and a personal header is copied together
            // with its lines. Lines before the first header are never copied.
            if (trimmed.startsWith("##[") && trimmed.endsWith("]")) {
                inPersonalCategory = PERSONAL_CATEGORIES.contains(trimmed.substring(3, trimmed.length() - 1));
            }
            if (inPersonalCategory) output.add(line);
        }
        // If nothing matched, the target is left as is instead of being emptied. Otherwise the
        // whole target is replaced, including its non-personal categories.
        if (output.isEmpty()) return;
        Files.write(targetOptions, output, StandardCharsets.UTF_8);
    }

}
