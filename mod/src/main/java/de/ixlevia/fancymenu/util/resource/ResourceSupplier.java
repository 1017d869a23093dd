/*
 * Loads a resource lazily from a file path with a loader chosen by the factory, and caches the
 * result, null included. A relative path is resolved against the game directory. reload closes and
 * forgets the cached value so the next get loads it again, and ResourceHandlers calls it for every
 * supplier.
 */
package de.ixlevia.fancymenu.util.resource;

import de.ixlevia.fancymenu.util.file.GameDirectoryUtils;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;
import de.ixlevia.fancymenu.util.resource.resources.texture.PngTexture;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedTexture;

import java.io.File;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the resource of a source, loaded on first use: a file path, absolute or relative to
 * the game directory. Sources that can't be loaded supply null.
 */
public class ResourceSupplier<R> implements Supplier<R> {

    @NotNull
    private final String source;
    @NotNull
    private final Function<File, R> loader;
    @Nullable
    private R resource;
    /**
     * Kept apart from resource so a null result, such as a missing file, is cached and not retried
     * on every get.
     */
    private boolean loaded = false;

    protected ResourceSupplier(@NotNull String source, @NotNull Function<File, R> loader) {
        this.source = source;
        this.loader = loader;
        // Registering in the constructor means every supplier from either factory is reached by
        // ResourceHandlers.reloadAll.
        ResourceHandlers.register(this);
    }

    /**
     * An image (PNG) source; GIFs and animated PNGs play as {@link AnimatedTexture}s.
     */
    @NotNull
    public static ResourceSupplier<ITexture> image(@NotNull String source) {
        // The animation check decides per file whether an AnimatedTexture or a PngTexture is
        // built.
        return new ResourceSupplier<>(source, file -> AnimatedTexture.isAnimatedImage(file) ? AnimatedTexture.local(file) : PngTexture.local(file));
    }

    /** Forgets (and closes) the loaded resource, so the next get reads the source again. */
    public void reload() {
        // A resource that is AutoCloseable is closed first. Failures are ignored so the reset
        // below always happens.
        if (this.resource instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
        this.resource = null;
        this.loaded = false;
    }

    /**
     * A file source (like an audio file) that supplies the file itself.
     */
    @NotNull
    public static ResourceSupplier<File> file(@NotNull String source) {
        // The loader returns the resolved file unchanged, so get yields the absolute File or null.
        return new ResourceSupplier<>(source, file -> file);
    }

    /**
     * The source as it is saved. Sources are file paths, which are saved without a location prefix.
     */
    @NotNull
    public String getSourceWithPrefix() {
        return this.source;
    }

    @Override
    @Nullable
    public R get() {
        if (!this.loaded) {
            // Set before loading, so if the loader throws, later gets return null without trying
            // again until reload.
            this.loaded = true;
            File file = new File(this.source);
            // For example, "config/a.png" becomes that path under the game directory.
            if (!file.isAbsolute()) file = new File(GameDirectoryUtils.getGameDirectory(), this.source);
            // A missing path or a directory leaves resource null, and get returns null.
            if (file.isFile()) this.resource = this.loader.apply(file);
        }
        return this.resource;
    }

}
