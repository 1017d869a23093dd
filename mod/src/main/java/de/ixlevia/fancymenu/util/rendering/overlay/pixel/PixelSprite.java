package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Sprites are drawn as simple ASCII art and
 * get baked into ARGB pixels with the help of a {@link PixelPalette}.
 * <p>
 * Example:
 * <pre>
 * PixelSprite.of(
 *         "..BB..",
 *         ".BWWB.",
 *         "BWW0WB",
 *         "BWKBWB",
 *         ".BWB..",
 *         "..BB..");
 * </pre>
 */
public final class PixelSprite {

    /**
     * One shared empty array, so sprites that never get atlas variants don't each allocate one.
     */
    private static final PixelAtlas.Entry[] NO_VARIANTS = new PixelAtlas.Entry[0];

    private final int width;
    private final int height;
    private final byte[] codes;
    PixelAtlas.Entry[] variants = NO_VARIANTS;
    int variantCount = 0;

    private PixelSprite(int width, int height, @NotNull byte[] codes) {
        this.width = width;
        this.height = height;
        this.codes = codes;
    }

    @NotNull
    public static PixelSprite of(@NotNull String... rows) {
        if (rows.length == 0) {
            throw new IllegalArgumentException("A sprite needs at least one row");
        }
        // The first row sets the width; every later row must have exactly this length.
        int width = rows[0].length();
        if (width == 0) {
            throw new IllegalArgumentException("Sprite rows can't be empty");
        }
        // Codes are stored row by row: index = y * width + x.
        byte[] codes = new byte[width * rows.length];
        for (int y = 0; y < rows.length; y++) {
            String row = rows[y];
            if (row.length() != width) {
                throw new IllegalArgumentException("Sprite row " + y + " is " + row.length() + " characters long, but the first row is " + width);
            }
            for (int x = 0; x < width; x++) {
                codes[(y * width) + x] = toCode(row.charAt(x));
            }
        }
        return new PixelSprite(width, rows.length, codes);
    }

    /**
     * Builds a sprite from raw character data, row by row.
     */
    @NotNull
    public static PixelSprite fromCodes(int width, int height, @NotNull char[] codes) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Sprites need a size of at least 1x1");
        }
        if (codes.length != width * height) {
            throw new IllegalArgumentException("Expected " + (width * height) + " characters, got " + codes.length);
        }
        byte[] bytes = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            bytes[i] = toCode(codes[i]);
        }
        return new PixelSprite(width, height, bytes);
    }

    private static byte toCode(char c) {
        // Only codes 0..127 are accepted, so the cast to byte never turns negative and codeAt gets
        // the same char back.
        if (c >= 128) {
            throw new IllegalArgumentException("Sprite characters have to be 7-bit ASCII: " + c);
        }
        return (byte) c;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    public char codeAt(int x, int y) {
        return (char) this.codes[(y * this.width) + x];
    }

    /**
     * @return This sprite turned by 90 degrees clockwise
     */
    @NotNull
    public PixelSprite rotatedClockwise() {
        int w = this.width;
        int h = this.height;
        byte[] rotated = new byte[w * h];
        //The top-left pixel ends up at the top-right corner
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Example for a 3x2 sprite: source (0,0) lands at index 0*2+1 = 1. In the rotated
                // row width of 2 that is (1,0), the top-right corner.
                rotated[(x * h) + (h - 1 - y)] = this.codes[(y * w) + x];
            }
        }
        // Width and height swap, since the rotated rows are as long as the old columns.
        return new PixelSprite(h, w, rotated);
    }

    /**
     * Bakes the sprite into an array of ARGB pixels.
     *
     * @see #bake(PixelPalette, boolean, boolean, int)
     */
    @NotNull
    public int[] bake(@NotNull PixelPalette palette) {
        return this.bake(palette, false, false, 1);
    }

    /**
     * Bakes the sprite into an array of ARGB pixels.
     * <p>
     * {@code flipX}/{@code flipY} mirror the picture pixel-perfectly.
     *
     * @param scale The integer multiple every pixel gets blown up to, so a sprite larger than 1:1 keeps its crisp pixel edges
     */
    @NotNull
    public int[] bake(@NotNull PixelPalette palette, boolean flipX, boolean flipY, int scale) {
        if (scale < 1) {
            throw new IllegalArgumentException("The scale has to be at least 1");
        }
        int outWidth = this.width * scale;
        int outHeight = this.height * scale;
        int[] out = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            // Integer division repeats each source pixel scale times, e.g. with scale 2 output x 0
            // and 1 both read source x 0.
            int sy = y / scale;
            // The flip is applied to the source coordinate after the division, so whole blown-up
            // blocks get mirrored and pixel edges stay intact.
            if (flipY) sy = (this.height - 1) - sy;
            int row = sy * this.width;
            for (int x = 0; x < outWidth; x++) {
                int sx = x / scale;
                if (flipX) sx = (this.width - 1) - sx;
                out[(y * outWidth) + x] = palette.colorAt(this.codes[row + sx]);
            }
        }
        return out;
    }

    /**
     * Writes the sprite to a spot of a bigger pixel array.
     *
     * @return True if the sprite contains at least one visible pixel with this palette
     */
    boolean bakeInto(@NotNull PixelPalette palette, @NotNull int[] target, int offset, int stride) {
        boolean visible = false;
        for (int y = 0; y < this.height; y++) {
            int row = y * this.width;
            // stride is the row width of the target array; the caller has to make sure the whole
            // sprite fits at offset.
            int out = offset + (y * stride);
            for (int x = 0; x < this.width; x++) {
                int color = palette.colorAt(this.codes[row + x]);
                target[out + x] = color;
                // Alpha sits in the top byte; any nonzero alpha counts as visible.
                if ((color >>> 24) != 0) {
                    visible = true;
                }
            }
        }
        return visible;
    }

    /**
     * @return The internal 7-bit color code at the given spot
     */
    int codeIndexAt(int index) {
        return this.codes[index];
    }

    @Override
    public String toString() {
        // Uses a hash of the pixel codes, so sprites with equal content print the same.
        return "PixelSprite{" + this.width + "x" + this.height + ", " + Arrays.hashCode(this.codes) + "}";
    }

}
