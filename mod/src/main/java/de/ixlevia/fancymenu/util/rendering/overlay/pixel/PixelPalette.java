package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps the char codes of a {@link PixelSprite} to ARGB colors.
 * <p>
 * Immutable once built - the color data is stored in a 128 entry int array (one slot per
 * 7-bit ASCII char code), which allows palettes to be compared by their color data
 * (and not only by reference).
 */
public final class PixelPalette {

    /**
     * There is one slot per 7-bit ASCII code, 0 to 127.
     */
    public static final int CODE_COUNT = 128;

    /**
     * A palette with all char codes transparent.
     */
    public static final PixelPalette EMPTY = new PixelPalette(new int[CODE_COUNT]);

    /**
     * One ARGB color (or 0 for "transparent") per char code. Only 7-bit ASCII char codes are
     * allowed.
     */
    private final int[] colors;

    /**
     * Cached hash of the color data, used by {@link #equals} and {@link #hashCode}.
     */
    private final int hash;

    private PixelPalette(@NotNull int[] colors) {
        // The array is never exposed or modified after construction. build() hands over a clone,
        // and EMPTY a fresh array.
        this.colors = colors;
        // The hash is computed once, which is possible because the colors never change.
        this.hash = Arrays.hashCode(colors);
    }

    @NotNull
    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * The ARGB color of a char code, transparent for codes outside of 7-bit ASCII.
     */
    public int color(char code) {
        // char is unsigned, so the upper bound is the only check needed.
        return (code < CODE_COUNT) ? this.colors[code] : 0x00000000;
    }

    /**
     * A new palette, with one color overridden.
     */
    @NotNull
    public PixelPalette withColor(char code, int argb) {
        return new Builder(this).argb(code, argb).build();
    }

    /**
     * A builder pre-filled with this palette's colors.
     */
    @NotNull
    public Builder toBuilder() {
        return new Builder(this);
    }

    int colorAt(int code) {
        // Unlike color(), there is no bounds check here. Codes outside 0..127 throw
        // ArrayIndexOutOfBoundsException.
        return this.colors[code];
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof PixelPalette other)) return false;
        // The cached hashes reject most unequal palettes before the full array compare.
        return (this.hash == other.hash) && Arrays.equals(this.colors, other.colors);
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    public static final class Builder {

        private final int[] colors = new int[CODE_COUNT];

        private Builder(@Nullable PixelPalette base) {
            // The base colors are copied, so builder edits never reach the base palette.
            if (base != null) System.arraycopy(base.colors, 0, this.colors, 0, CODE_COUNT);
        }

        /**
         * Sets an opaque RGB color.
         */
        @NotNull
        public Builder rgb(char code, int rgb) {
            return argb(code, PixelMath.opaque(rgb));
        }

        /**
         * Sets an RGB color with the given alpha.
         */
        @NotNull
        public Builder rgb(char code, int rgb, int alpha) {
            return argb(code, PixelMath.withAlpha(rgb, alpha));
        }

        /**
         * Sets an ARGB color. {@code 0} sets the char code to "transparent".
         */
        @NotNull
        public Builder argb(char code, int argb) {
            // char is unsigned, so this single check covers every code outside 0..127.
            if (code >= CODE_COUNT) throw new IllegalArgumentException("Palette characters have to be 7-bit ASCII: " + code);
            this.colors[code] = argb;
            return this;
        }

        @NotNull
        public PixelPalette build() {
            // Cloning lets a builder keep being edited and build again without changing palettes
            // it already built.
            return new PixelPalette(this.colors.clone());
        }

    }

}
