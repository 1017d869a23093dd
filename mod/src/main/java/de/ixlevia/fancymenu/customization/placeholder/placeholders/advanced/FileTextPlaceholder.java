/*
 * Reads text files for placeholders. readLines resolves the path, then serves lines from a
 * per-file cache as long as the file's modification time is unchanged, and reads the file again
 * otherwise. getReplacementFor joins those lines into one text, and RandomTextPlaceholder calls
 * readLines for its own lines.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.file.GameDirectoryUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves to the text of the file at "path" (relative to the game folder). Texts are cached per
 * file and read again when the file changed.
 */
public class FileTextPlaceholder extends Placeholder {

    /**
     * Keys are File objects, which compare by path text, so "a.txt" and "./a.txt" hold separate
     * entries for the same file.
     */
    private static final Map<File, CachedText> CACHE = new ConcurrentHashMap<>();

    public FileTextPlaceholder() {
        super("file_text");
    }

    /** Forgets all cached texts, e.g. after the active profile changed. */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * The lines of a text file, or {@code null} when it can't be read. Shared with the
     * {@link de.ixlevia.fancymenu.customization.placeholder.placeholders.other.RandomTextPlaceholder}.
     */
    @Nullable
    public static List<String> readLines(@NotNull String path) {
        File file = new File(path);
        // Relative paths are resolved against the game directory, and absolute ones are used as
        // given.
        if (!file.isAbsolute()) file = new File(GameDirectoryUtils.getGameDirectory(), path);
        long lastModified = file.lastModified();
        CachedText cached = CACHE.get(file);
        if ((cached != null) && (cached.lastModified() == lastModified)) return cached.lines();
        try {
            // Line terminators are dropped, and bytes that aren't valid UTF-8 raise an IOException
            // and lead to null.
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            CACHE.put(file, new CachedText(lines, lastModified));
            return lines;
        } catch (IOException ex) {
            // Failures are not cached, so every later call tries to read the file again.
            return null;
        }
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        String path = dps.values.get("path");
        // Surrounding whitespace of the path is stripped, and a missing path or an unreadable file
        // yields an empty text.
        List<String> lines = (path != null) ? readLines(path.strip()) : null;
        // Lines "a" and "b" become a, a newline, then b, whatever terminators the file used, and a
        // final line break is not kept.
        return (lines != null) ? String.join("\n", lines) : "";
    }

    @Override
    public @Nullable List<String> getValueNames() {
        return List.of("path");
    }

    @Override
    public @NotNull String getDisplayName() {
        return I18n.get("fancymenu.placeholders.file_text");
    }

    @Override
    public @Nullable List<String> getDescription() {
        return List.of(LocalizationUtils.splitLocalizedStringLines("fancymenu.placeholders.file_text.desc"));
    }

    @Override
    public String getCategory() {
        return I18n.get("fancymenu.requirements.categories.advanced");
    }

    @Override
    public @NotNull DeserializedPlaceholderString getDefaultPlaceholderString() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("path", "config/fancymenu/assets/some_text.txt");
        return new DeserializedPlaceholderString(this.getIdentifier(), values, "");
    }

    private record CachedText(@NotNull List<String> lines, long lastModified) {
    }

}
