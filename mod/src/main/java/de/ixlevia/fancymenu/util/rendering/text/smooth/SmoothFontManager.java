/*
 * Builds the two shared fonts lazily on their first request and keeps them for the rest of the
 * run. Each font source gets a supplier that reads its file's bytes, so finding and reading the
 * file happen only when SmoothFontSource calls that supplier.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fonts of the smooth text renderer. The UI font is DejaVu Sans, with Noto Color Emoji for
 * emoji; the icon font is Material Icons. The files are found by name in the system's font folder,
 * where Debian's font packages ({@code fonts-dejavu-core}, {@code fonts-noto-color-emoji},
 * {@code fonts-material-design-icons-iconfont}) put them.
 */
public final class SmoothFontManager {

    private static final Path FONT_DIRECTORY = Path.of("/usr/share/fonts");

    @Nullable
    private static SmoothFont uiFont;
    @Nullable
    private static SmoothFont iconFont;

    private SmoothFontManager() {
    }

    @NotNull
    public static SmoothFont getUIFont() {
        if (uiFont == null) {
            // The second source is flagged as emoji fallback, so resolveTextSource skips it and
            // only emoji clusters can reach it.
            uiFont = new SmoothFont("ui", List.of(source("DejaVuSans.ttf", 0, false), source("NotoColorEmoji.ttf", 1, true)));
        }
        return uiFont;
    }

    @NotNull
    public static SmoothFont getIconFont() {
        if (iconFont == null) {
            iconFont = new SmoothFont("icons", List.of(source("MaterialIcons-Regular.ttf", 0, false)));
        }
        return iconFont;
    }

    /** Drops the shaped layouts of all fonts. */
    public static void clearLayoutCaches() {
        if (uiFont != null) {
            uiFont.clearLayoutCache();
        }
    }

    @NotNull
    private static SmoothFontSource source(@NotNull String fileName, int index, boolean emojiFallback) {
        return new SmoothFontSource(fileName, index, emojiFallback, () -> Files.readAllBytes(findFontFile(fileName)));
    }

    @NotNull
    private static Path findFontFile(@NotNull String fileName) throws IOException {
        // Walks the whole folder tree, subfolders included, and takes the first file whose name
        // matches exactly. Try-with-resources closes the stream, which holds directory handles
        // open while it walks. When nothing matches, a FileNotFoundException is thrown out of the
        // supplier.
        try (Stream<Path> files = Files.walk(FONT_DIRECTORY)) {
            return files.filter(file -> file.getFileName().toString().equals(fileName)).findFirst()
                    .orElseThrow(() -> new FileNotFoundException(fileName + " is not in " + FONT_DIRECTORY));
        }
    }

}
