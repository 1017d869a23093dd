package de.ixlevia.fancymenu.customization.decorationoverlay.overlays;

import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A "color" property expressed as a multiply tint: each color channel is scaled by the ratio
 * between the chosen color and the reference color, so the reference shade becomes the chosen color.
 */
public final class OverlayColorTint {

    private final int referenceRgb;
    @Nullable
    private String lastRaw = null;
    private int argb;

    public OverlayColorTint(int referenceRgb) {
        // Alpha is masked off because only the reference RGB takes part in channel ratios.
        this.referenceRgb = referenceRgb & 0xFFFFFF;
        this.argb = PixelMath.opaque(referenceRgb);
    }

    /** Re-resolve the property when its raw value changed (placeholders included). True when the color changed. */
    public boolean update(@NotNull Property.ColorProperty property) {
        String raw = property.get();
        // The check only skips work when this is the same string instance as last time. Values
        // with "{" are re-resolved on every call because placeholder output can change between
        // frames, and a null raw value is always re-resolved.
        if ((raw != null) && (raw == lastRaw) && !raw.contains("{")) return false;
        this.lastRaw = raw;
        int resolved = property.getDrawable().getColorInt();
        // A re-resolve that lands on the same color reports no change, so callers only rebuild
        // when the actual color differs.
        if (resolved == this.argb) return false;
        this.argb = resolved;
        return true;
    }

    public int argb() {
        return this.argb;
    }

    public int alpha() {
        return this.argb >>> 24;
    }

    /** Tints an RGB color and applies the given alpha, scaled by the tint's own alpha. */
    public int tint(int rgb, int alpha) {
        // The tint's own alpha scales the caller's alpha. For example, alpha 200 with a tint alpha
        // of 128 gives round(200 × 128/255) = 100.
        return PixelMath.withAlpha(recolor(rgb, this.referenceRgb, this.argb), Math.round(alpha * (this.alpha() / 255f)));
    }

    public int tint(int rgb) {
        return this.tint(rgb, 255);
    }

    /** Remaps a color so the reference shade becomes the given color and anything else scales with it. */
    public static int recolor(int rgb, int referenceRgb, int userRgb) {
        // Example with reference 0x808080 and user 0xFF0000. For red, 128 maps to 255 and 64 maps
        // to round(64 × 255/128) = 128. Green and blue scale by 0/128, so they become 0.
        int r = scaleChannel(PixelMath.red(rgb), PixelMath.red(referenceRgb), PixelMath.red(userRgb));
        int g = scaleChannel(PixelMath.green(rgb), PixelMath.green(referenceRgb), PixelMath.green(userRgb));
        int b = scaleChannel(PixelMath.blue(rgb), PixelMath.blue(referenceRgb), PixelMath.blue(userRgb));
        return (r << 16) | (g << 8) | b;
    }

    private static int scaleChannel(int value, int reference, int user) {
        // A zero reference channel has no ratio, so that channel takes the user's value directly
        // instead of dividing by zero.
        if (reference <= 0) return user;
        // Brightening ratios can push a channel past 255. For example, 200 × 2 is capped at 255.
        return Math.min(255, Math.round(value * (user / (float) reference)));
    }

}
