/*
 * Stand-in for the game's native image: real pixel memory outside the heap (4 bytes a pixel,
 * R, G, B, A in memory order, so an int read on little-endian machines is ABGR). Pixels are
 * read and written as ARGB. writeToFile writes a PNG.
 */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.minecraft.util.ARGB;
import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {

    private final Format format;
    private final int width;
    private final int height;
    private final long size;
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.size = (long) width * height * format.components();
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1L, this.size) : MemoryUtil.nmemAlloc(this.size);
        if (this.pixels == 0L) {
            throw new IllegalStateException("Out of memory for a " + width + "x" + height + " image");
        }
    }

    /** Reads a PNG (or any image the JDK reads) into a new image. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                nativeImage.setPixel(x, y, image.getRGB(x, y));
            }
        }
        return nativeImage;
    }

    public Format format() {
        return this.format;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /** The address of the first pixel. */
    public long getPointer() {
        this.checkAllocated();
        return this.pixels;
    }

    /** The pixel at x,y as ARGB. */
    public int getPixel(int x, int y) {
        return ARGB.toABGR(MemoryUtil.memGetInt(this.address(x, y)));
    }

    /** Sets the pixel at x,y from ARGB. */
    public void setPixel(int x, int y, int argb) {
        MemoryUtil.memPutInt(this.address(x, y), ARGB.toABGR(argb));
    }

    /** Writes the image as PNG. */
    public void writeToFile(Path path) throws IOException {
        BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                image.setRGB(x, y, this.getPixel(x, y));
            }
        }
        if (!ImageIO.write(image, "png", path.toFile())) {
            throw new IOException("No PNG writer available");
        }
    }

    @Override
    public void close() {
        if (this.pixels != 0L) {
            MemoryUtil.nmemFree(this.pixels);
            this.pixels = 0L;
        }
    }

    private long address(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
        }
        this.checkAllocated();
        return this.pixels + (((long) y * this.width) + x) * this.format.components();
    }

    private void checkAllocated() {
        if (this.pixels == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    public enum Format {
        /**
         * Only RGBA exists in this stub; the game's NativeImage also has RGB, luminance-alpha and
         * luminance formats.
         */
        RGBA(4);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return this.components;
        }
    }

}
