/*
 * Decides whether a file belongs to the type by comparing the end of its name with each extension,
 * case ignored; setCustomDisplayName returns the same object so that calls can be chained.
 */
package de.ixlevia.fancymenu.util.file.type;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * A type of files, known by its file name extensions. The file browsers only ask for the
 * extensions; the codec, MIME type, media type and display name are not kept.
 */
public class FileType<T> {

    @NotNull
    protected final List<String> extensions;

    public FileType(@NotNull FileCodec<T> codec, @Nullable String mimeType, @NotNull FileMediaType mediaType, @NotNull String... extensions) {
        // List.of copies the varargs into a list that can't change, and it throws on a null
        // extension.
        this.extensions = List.of(extensions);
    }

    public FileType<T> setCustomDisplayName(@Nullable Component displayName) {
        return this;
    }

    /** If the file's name ends with one of the extensions (any case). */
    public boolean isFileTypeLocal(@NotNull File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : this.extensions) {
            // For "Photo.PNG" and the extension "png" the test is "photo.png".endsWith(".png"),
            // which is true; a file named just "png" has no dot and doesn't match.
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

}
