package de.ixlevia.fancymenu.util.file.type;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * A type of files, known by its file name extensions.
 */
public class FileType<T> {

    @NotNull
    protected final FileCodec<T> codec;
    @Nullable
    protected final String mimeType;
    @NotNull
    protected final FileMediaType mediaType;
    @NotNull
    protected final List<String> extensions;
    @Nullable
    protected Component customDisplayName;

    public FileType(@NotNull FileCodec<T> codec, @Nullable String mimeType, @NotNull FileMediaType mediaType, @NotNull String... extensions) {
        this.codec = codec;
        this.mimeType = mimeType;
        this.mediaType = mediaType;
        this.extensions = List.of(extensions);
    }

    public FileType<T> setCustomDisplayName(@Nullable Component displayName) {
        this.customDisplayName = displayName;
        return this;
    }

    /** The custom name, or the extensions, e.g. "PNG". */
    @NotNull
    public Component getDisplayName() {
        if (this.customDisplayName != null) return this.customDisplayName;
        return Component.literal(String.join(", ", this.extensions).toUpperCase(Locale.ROOT));
    }

    /** If the file's name ends with one of the extensions (any case). */
    public boolean isFileTypeLocal(@NotNull File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : this.extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

}
