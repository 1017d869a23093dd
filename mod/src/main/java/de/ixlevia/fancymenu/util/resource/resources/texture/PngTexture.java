/*
 * Reads a PNG file once into a native image, wraps that image in a dynamic texture and registers
 * it with the texture manager under a fresh location, keeping the size and the location for
 * drawing. The static factory is the only way to build one. Closing releases the registration and
 * clears the location, so the interface's default check then reports the texture as not ready.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PNG image read into a dynamic texture and registered with the game's texture manager.
 */
public class PngTexture implements ITexture, AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Gives every loaded PNG its own path suffix, so two textures never share a registered
     * location, even when they are loaded from several threads at once.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    @Nullable
    private Identifier location;
    private int width;
    private int height;

    protected PngTexture() {
    }

    /**
     * Reads the PNG file now. A file that can't be read gives a texture that is not loaded.
     */
    @NotNull
    public static PngTexture local(@NotNull File pngFile) {
        PngTexture texture = new PngTexture();
        try (InputStream in = Files.newInputStream(pngFile.toPath())) {
            NativeImage image = NativeImage.read(in);
            // The size is set before registering, so a failed registration still leaves the size
            // of the read image, while a failed read leaves both values at 0.
            texture.width = image.getWidth();
            texture.height = image.getHeight();
            // The counter is incremented before use, so the first texture gets suffix 1, e.g.
            // "png_texture_1".
            Identifier location = Identifier.fromNamespaceAndPath("fancymenu", "png_texture_" + ID_COUNTER.incrementAndGet());
            Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(location::toString, image));
            // The location is set last, after registration succeeded, so the texture only counts
            // as ready once it is really registered.
            texture.location = location;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to read PNG texture: " + pngFile, ex);
        }
        return texture;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    @Nullable
    public Identifier getResourceLocation() {
        return this.location;
    }

    /** Releases the texture from the game's texture manager; it is no longer ready after. */
    @Override
    public void close() {
        // Closing a second time, or closing a texture that never loaded, does nothing because the
        // location is already null.
        if (this.location != null) {
            Minecraft.getInstance().getTextureManager().release(this.location);
            this.location = null;
        }
    }

}
