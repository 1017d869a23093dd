package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.aurora;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import org.jetbrains.annotations.NotNull;

/**
 * Colors of the aurora curtains, shared by every {@link AuroraCurtain}.
 *
 * <p>Every combination of wash state and ray state is blended once in the constructor and
 * stored in {@link #composite}, so the renderer only needs table lookups.</p>
 */
final class AuroraPalette {

    /** Natural ray color ramp, one color per tone. */
    static final int[] NATURAL_RAMP = new int[] {
            0xDCFFEA,
            0x9CFFC6,
            0x58F2A2,
            0x30D79E,
            0x28B4AE,
            0x3A8ECC,
            0x5A6AD6,
            0x8656CE,
            0xAA52BC,
    };

    /** Natural wash colors of the lower and the upper wash states. */
    static final int NATURAL_WASH_LOW = 0x1FA98A;
    static final int NATURAL_WASH_HIGH = 0x2A6FB0;

    /** Natural colors matching the default edge and tip property values. */
    static final int NATURAL_EDGE = NATURAL_RAMP[2];
    /**
     * These equal the default property values, which lets of() return NATURAL for the defaults.
     */
    static final int NATURAL_TIP = NATURAL_RAMP[8];

    /** Wash states: 0 is empty, then the low and the high wash color at four alpha levels each. */
    static final int WASH_STATES = 9;
    /** Wash alpha levels. */
    private static final int[] WASH_ALPHAS = new int[] {26, 15, 13, 8};

    /** Ray states: 0 is empty, then six alpha steps per ramp tone, then the two glow states. */
    static final int RAY_STATES = 1 + NATURAL_RAMP.length * 6 + 2;
    static final int RAY_GLOW_NEAR = RAY_STATES - 2;
    static final int RAY_GLOW_FAR = RAY_STATES - 1;
    /** Alpha added per ray step. */
    private static final int RAY_ALPHA_STEP = 34;

    /** Palette used when both colors hold their defaults. */
    static final AuroraPalette NATURAL = new AuroraPalette(NATURAL_RAMP.clone(), NATURAL_WASH_LOW, NATURAL_WASH_HIGH);

    final int[] ramp;
    final int washLow;
    final int washHigh;
    /** Blended colors, indexed by washState * RAY_STATES + rayState. */
    final int[] composite = new int[WASH_STATES * RAY_STATES];

    private AuroraPalette(@NotNull int[] ramp, int washLow, int washHigh) {
        this.ramp = ramp;
        this.washLow = washLow;
        this.washHigh = washHigh;
        for (int w = 0; w < WASH_STATES; w++) {
            int wash = this.washColor(w);
            for (int r = 0; r < RAY_STATES; r++) {
                // The ray color is blended over the wash color.
                this.composite[w * RAY_STATES + r] = PixelMath.blendOver(wash, this.rayColor(r));
            }
        }
    }

    /**
     * Builds the palette for the given edge and tip colors. When both match the natural colors,
     * {@link #NATURAL} is returned. Otherwise every natural ramp and wash color is moved in HSV
     * space from the natural edge to tip hue arc onto the custom one, with saturation and value
     * scaled by the ratios of the custom endpoints to the natural ones.
     *
     * @param edgeRgb edge color; only the RGB bits are used
     * @param tipRgb tip color; only the RGB bits are used
     */
    @NotNull
    static AuroraPalette of(int edgeRgb, int tipRgb) {
        // Alpha is dropped so that only the hue decides whether the palette counts as natural.
        edgeRgb &= 0xFFFFFF;
        tipRgb &= 0xFFFFFF;
        if ((edgeRgb == NATURAL_EDGE) && (tipRgb == NATURAL_TIP)) return NATURAL;
        Shift shift = new Shift(edgeRgb, tipRgb);
        int[] ramp = new int[NATURAL_RAMP.length];
        for (int i = 0; i < ramp.length; i++) ramp[i] = shift.apply(NATURAL_RAMP[i]);
        return new AuroraPalette(ramp, shift.apply(NATURAL_WASH_LOW), shift.apply(NATURAL_WASH_HIGH));
    }

    /** Wash state for the given flags. */
    static int washState(boolean upperHalf, boolean inCore, boolean nearTop) {
        return 1 + (upperHalf ? 4 : 0) + (inCore ? 0 : 1) + (nearTop ? 2 : 0);
    }

    /** Ray state for a ramp tone and an alpha step (1 .. 6). */
    static int rayState(int tone, int step) {
        // Example: tone 2 at step 3 gives 1 + 12 + 2 = 15. Step 0 yields the base index used by
        // AuroraCurtain's table.
        return 1 + tone * 6 + (step - 1);
    }

    private int washColor(int state) {
        if (state == 0) return 0;
        int s = state - 1;
        // States 1 .. 4 use the low color and 5 .. 8 the high color. s & 3 picks the alpha.
        return PixelMath.withAlpha((s < 4) ? this.washLow : this.washHigh, WASH_ALPHAS[s & 3]);
    }

    private int rayColor(int state) {
        if (state == 0) return 0;
        if (state == RAY_GLOW_NEAR) return PixelMath.withAlpha(this.ramp[2], 66);
        if (state == RAY_GLOW_FAR) return PixelMath.withAlpha(this.ramp[3], 33);
        int s = state - 1;
        // Alpha is step * 34, so step 6 gives 204. Example: state 15 is ramp[2] at alpha 102.
        return PixelMath.withAlpha(this.ramp[s / 6], ((s % 6) + 1) * RAY_ALPHA_STEP);
    }

    /**
     * Maps natural colors onto the custom edge to tip hue arc in HSV space. Saturation and value
     * are scaled by the ratios of the custom endpoints to the natural ones, interpolated from
     * edge (progress 0) to tip (progress 1) and clamped to 0..1.
     */
    private static final class Shift {

        private final float naturalEdgeHue;
        private final float naturalSpan;
        private final float edgeHue;
        private final float span;
        private final float edgeSaturationRatio;
        private final float tipSaturationRatio;
        private final float edgeValueRatio;
        private final float tipValueRatio;

        private Shift(int edgeRgb, int tipRgb) {
            float[] naturalEdge = toHsv(NATURAL_EDGE);
            float[] naturalTip = toHsv(NATURAL_TIP);
            float[] edge = toHsv(edgeRgb);
            float[] tip = toHsv(tipRgb);
            this.naturalEdgeHue = naturalEdge[0];
            // About 141 degrees for the natural colors: 148.8 at the edge and 289.8 at the tip.
            this.naturalSpan = hueDifference(naturalEdge[0], naturalTip[0]);
            this.edgeHue = edge[0];
            this.span = hueDifference(edge[0], tip[0]);
            // A gray custom color yields a ratio of 0, which turns every shifted color gray at
            // that end.
            this.edgeSaturationRatio = edge[1] / naturalEdge[1];
            this.tipSaturationRatio = tip[1] / naturalTip[1];
            this.edgeValueRatio = edge[2] / naturalEdge[2];
            this.tipValueRatio = tip[2] / naturalTip[2];
        }

        private int apply(int naturalRgb) {
            float[] hsv = toHsv(naturalRgb);
            // Ramp colors can lie outside the natural arc. progress is clamped, but the hue is
            // extrapolated linearly.
            float offset = hueDifference(this.naturalEdgeHue, hsv[0]);
            float progress = PixelMath.clamp(offset / this.naturalSpan, 0.0f, 1.0f);
            // The result may leave 0 .. 360; fromHsv wraps it.
            float hue = this.edgeHue + offset * (this.span / this.naturalSpan);
            float saturation = PixelMath.clamp(hsv[1] * PixelMath.lerp(this.edgeSaturationRatio, this.tipSaturationRatio, progress), 0.0f, 1.0f);
            float value = PixelMath.clamp(hsv[2] * PixelMath.lerp(this.edgeValueRatio, this.tipValueRatio, progress), 0.0f, 1.0f);
            return fromHsv(hue, saturation, value);
        }
    }

    /** Signed shortest difference between two hues in degrees, in (-180, 180]. */
    static float hueDifference(float fromHue, float toHue) {
        // Java's % keeps the sign of the dividend, so d lies in (-360, 360) before folding.
        // Example: from 350 to 10 gives -340, then 20.
        float d = (toHue - fromHue) % 360.0f;
        if (d > 180.0f) d -= 360.0f;
        if (d <= -180.0f) d += 360.0f;
        return d;
    }

    /** Converts an RGB color to {hue, saturation, value}, hue in 0..360. */
    @NotNull
    static float[] toHsv(int rgb) {
        float r = PixelMath.red(rgb) / 255.0f;
        float g = PixelMath.green(rgb) / 255.0f;
        float b = PixelMath.blue(rgb) / 255.0f;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        float hue = 0.0f;
        if (delta > 0.0f) {
            // A negative g - b gives a negative hue, which is lifted below.
            if (max == r) hue = 60.0f * (((g - b) / delta) % 6.0f);
            else if (max == g) hue = 60.0f * (((b - r) / delta) + 2.0f);
            else hue = 60.0f * (((r - g) / delta) + 4.0f);
        }
        if (hue < 0.0f) hue += 360.0f;
        return new float[] {hue, (max > 0.0f) ? (delta / max) : 0.0f, max};
    }

    /** Converts an HSV color to packed RGB. */
    static int fromHsv(float hue, float saturation, float value) {
        // The double modulo wraps negative hues, for example -30 to 330.
        float h = ((hue % 360.0f) + 360.0f) % 360.0f / 60.0f;
        float chroma = value * saturation;
        float x = chroma * (1.0f - Math.abs((h % 2.0f) - 1.0f));
        float m = value - chroma;
        float r;
        float g;
        float b;
        switch ((int) h) {
            case 0 -> {
                r = chroma;
                g = x;
                b = 0.0f;
            }
            case 1 -> {
                r = x;
                g = chroma;
                b = 0.0f;
            }
            case 2 -> {
                r = 0.0f;
                g = chroma;
                b = x;
            }
            case 3 -> {
                r = 0.0f;
                g = x;
                b = chroma;
            }
            case 4 -> {
                r = x;
                g = 0.0f;
                b = chroma;
            }
            default -> {
                r = chroma;
                g = 0.0f;
                b = x;
            }
        }
        // r + m is at most value, which is at most 1, so each channel stays within 0 .. 255.
        return (Math.round((r + m) * 255.0f) << 16) | (Math.round((g + m) * 255.0f) << 8) | Math.round((b + m) * 255.0f);
    }

}
