package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;
import de.ixlevia.fancymenu.util.resource.resources.texture.PngTexture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches {@link PngTexture} instances for profile icon files.<br>
 * Missing icons are cached as well (so they are not retried every call) and
 * {@link #invalidate(Path)} allows a re-read after the icon file changed on disk.
 */
final class ProfileIconCache {

    /**
     * An Entry holding a null texture marks a file that was missing when it was first looked up.
     */
    private final @NotNull Map<Path, Entry> textures = new HashMap<>();

    /**
     * @return the icon texture for the given icon file or {@code null} if the file does not exist.
     */
    @Nullable
    ITexture get(@NotNull Path imageFile) {
        Entry entry = this.textures.get(imageFile);
        // A cached entry is returned even when its texture is null, so missing files are not
        // checked again until invalidate.
        if (entry != null) {
            return entry.texture;
        }
        PngTexture texture = null;
        // Only regular files are loaded. Missing paths and directories are cached as null.
        if (Files.isRegularFile(imageFile)) {
            texture = PngTexture.local(imageFile.toFile());
        }
        this.textures.put(imageFile, new Entry(texture));
        return texture;
    }

    /**
     * Forces a (re-)read of the icon file on the next {@link #get(Path)} call.
     */
    void invalidate(@NotNull Path imageFile) {
        // The texture is closed here, so callers must not keep using a texture they got before the
        // invalidate.
        Entry entry = this.textures.remove(imageFile);
        if ((entry != null) && (entry.texture != null)) {
            entry.texture.close();
        }
    }

    /**
     * Closes and removes all cached textures.
     */
    void clear() {
        for (Entry entry : this.textures.values()) {
            if (entry.texture != null) {
                entry.texture.close();
            }
        }
        // Cleared after closing, so no closed texture stays reachable through the cache.
        this.textures.clear();
    }

    private record Entry(@Nullable PngTexture texture) {
    }

}
