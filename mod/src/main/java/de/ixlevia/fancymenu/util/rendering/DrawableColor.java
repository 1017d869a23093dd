/*
 * Immutable colour that holds both an ARGB int and its hex text. The hex form is built by the
 * factories: from components, from a packed ARGB int, or by parsing hex text. Bad hex text falls
 * back to the shared EMPTY instance instead of throwing.
 */
package de.ixlevia.fancymenu.util.rendering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

/**
 * A colour the UI can draw: the ARGB value and its hex form ("#RRGGBB" or "#RRGGBBAA").
 */
public class DrawableColor {

    /** Returned when a hex string can't be parsed. */
    public static final DrawableColor EMPTY = new DrawableColor(0xFFFFFFFF, "#FFFFFFFF");
    /**
     * of(0, 0, 0, 0) yields ARGB 0 with hex "#00000000".
     */
    public static final DrawableColor FULLY_TRANSPARENT = of(0, 0, 0, 0);

    protected final int colorInt;
    @NotNull
    protected final String hex;

    protected DrawableColor(int colorInt, @NotNull String hex) {
        this.colorInt = colorInt;
        this.hex = hex;
    }

    @NotNull
    public static DrawableColor of(int r, int g, int b, int a) {
        // Each component is masked to 8 bits. For example, r = 300 becomes 300 & 0xFF = 44 in both
        // the int and the hex form.
        int argb = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
        return new DrawableColor(argb, String.format("#%02X%02X%02X%02X", r & 0xFF, g & 0xFF, b & 0xFF, a & 0xFF));
    }

    /** An ARGB colour int. */
    @NotNull
    public static DrawableColor of(int argb) {
        // Alpha uses an unsigned shift so it stays between 0 and 255. The other channels are
        // shifted and then masked.
        return of((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
    }

    /**
     * A hex colour: "#RRGGBB" or "#RRGGBBAA" (the "#" may be left out). Returns {@link #EMPTY} if
     * the string is no such colour.
     */
    @NotNull
    public static DrawableColor of(@Nullable String hex) {
        if (hex == null) return EMPTY;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // Only 6 or 8 digits are accepted after the optional "#" is removed, so shorthand forms
        // such as "FFF" return EMPTY.
        if ((s.length() != 6) && (s.length() != 8)) return EMPTY;
        try {
            int r = Integer.parseInt(s.substring(0, 2), 16);
            int g = Integer.parseInt(s.substring(2, 4), 16);
            int b = Integer.parseInt(s.substring(4, 6), 16);
            // With six digits the colour is fully opaque.
            int a = (s.length() == 8) ? Integer.parseInt(s.substring(6, 8), 16) : 255;
            // The stored hex keeps the input's digit count in upper case. "#ff8800" becomes
            // "#FF8800" with ARGB 0xFFFF8800.
            return new DrawableColor(((a & 0xFF) << 24) | (r << 16) | (g << 8) | b, "#" + s.toUpperCase());
        } catch (NumberFormatException ex) {
            return EMPTY;
        }
    }

    /** The colour as ARGB int. */
    public int getColorInt() {
        return this.colorInt;
    }

    @NotNull
    public Color getColor() {
        // The true flag makes Color keep the alpha byte instead of forcing it opaque.
        return new Color(this.colorInt, true);
    }

    @NotNull
    public String getHex() {
        return this.hex;
    }

    @Override
    public String toString() {
        return this.hex;
    }

}
