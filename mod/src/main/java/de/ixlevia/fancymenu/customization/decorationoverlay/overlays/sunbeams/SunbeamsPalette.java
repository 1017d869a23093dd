package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;

import org.jetbrains.annotations.NotNull;

/**
 * All colours of the overlay, derived from one light colour. Called with the
 * default you get {@link #NATURAL}, built from the hand-picked RGB literals.
 * Called with anything else, every tone is the chosen colour run through a
 * uniform saturation ratio, so the hue stays put.
 */
final class SunbeamsPalette {

    /** The colour the fine-tuned defaults were built around. */
    static final int NATURAL_LIGHT = 0xFFE9A6;

    /** Beam tones for light levels 1..5 and their alphas. */
    private static final int[] NATURAL_TONES = { 0xFFEDB4, 0xFFE9A6, 0xFFEBAA, 0xFFF2C4, 0xFFFAE2 };
    /**
     * TONE_ALPHAS is indexed by level - 1. RIM_ALPHAS and MOTE_DOT_ALPHAS are indexed by level,
     * and their entry 0 is never read.
     */
    private static final int[] TONE_ALPHAS = { 28, 48, 70, 94, 122 };

    private static final int NATURAL_RIM = 0xFFE08A;
    private static final int[] RIM_ALPHAS = { 0, 150, 185, 215, 240, 255 };

    /** A glint's outer point and inner body; its core is white. */
    private static final int NATURAL_GLINT_OUTER = 0xFFE9B0;
    private static final int NATURAL_GLINT_INNER = 0xFFF6D8;

    /** The mote stamp: faint halo around a brighter core, plus the single-pixel mote. */
    private static final int NATURAL_MOTE_HALO = 0xFFEFC0;
    private static final int NATURAL_MOTE_CORE = 0xFFF8E0;
    private static final int NATURAL_MOTE_DOT = 0xFFF1C4;
    private static final int[] MOTE_ALPHAS = { 70, 105, 140, 175, 205 };
    private static final int[] MOTE_DOT_ALPHAS = { 0, 110, 160, 205, 235, 255 };

    /** The palette for the default light colour. */
    static final SunbeamsPalette NATURAL = new SunbeamsPalette(NATURAL_LIGHT);

    /**
     * Only the low 24 bits: of() strips alpha before constructing.
     */
    final int rgb;

    /** Alpha-ramped colours per light level. */
    final int[] light = new int[6]; // [1..5]
    final int[] rim = new int[6];   // [1..5]
    final int[] rimBevel = new int[6]; // [1..5], the rim colour at 35 percent of its level's alpha

    /** The glint star: outer point, inner body and white core. */
    @NotNull final PixelPalette glint;
    /** Mote ramps [1..5]: faint halo around a core clearly brighter than the beam. */
    final PixelPalette[] mote = new PixelPalette[6];
    final int[] moteDot = new int[6]; // [0..5], index 0 transparent

    private SunbeamsPalette(int rgb) {
        this.rgb = rgb;
        for (int level = 1; level <= 5; level++) {
            light[level] = PixelMath.withAlpha(tone(NATURAL_TONES[level - 1]), TONE_ALPHAS[level - 1]);
        }
        int rimColor = tone(NATURAL_RIM);
        for (int level = 1; level <= 5; level++) {
            rim[level] = PixelMath.withAlpha(rimColor, RIM_ALPHAS[level]);
            // Level 5: alpha 255 * 0.35 = 89.25, rounded to 89.
            rimBevel[level] = PixelMath.withAlpha(rimColor, Math.round(RIM_ALPHAS[level] * 0.35f));
        }
        glint = PixelPalette.builder()
                .rgb('1', tone(NATURAL_GLINT_OUTER), 150)
                .rgb('2', tone(NATURAL_GLINT_INNER), 235)
                .rgb('3', 0xFFFFFF)
                .build();
        int moteHalo = tone(NATURAL_MOTE_HALO);
        int moteCore = tone(NATURAL_MOTE_CORE);
        int moteDot = tone(NATURAL_MOTE_DOT);
        for (int level = 1; level <= 5; level++) {
            int alpha = MOTE_ALPHAS[level - 1];
            mote[level] = PixelPalette.builder()
                    .rgb('1', moteHalo, Math.round(alpha * 0.42f))
                    .rgb('2', moteCore, alpha)
                    .build();
            this.moteDot[level] = PixelMath.withAlpha(moteDot, MOTE_DOT_ALPHAS[level]);
        }
    }

    @NotNull
    static SunbeamsPalette of(int rgb) {
        // The alpha byte is dropped first, so 0xFFFFE9A6 also returns the shared NATURAL instance.
        rgb &= 0xFFFFFF;
        return rgb == NATURAL_LIGHT ? NATURAL : new SunbeamsPalette(rgb);
    }

    /** Map a tone designed for the default light into the current one. */
    private int tone(int naturalTone) {
        return tint(naturalTone, rgb);
    }

    /**
     * Keeps the light colour's brightest channel and scales every channel's
     * distance to it by the tone's saturation relative to the default light.
     * Hue is never touched.
     */
    static int tint(int naturalTone, int lightRgb) {
        // The default light returns the literal unchanged, so NATURAL matches the hand-picked
        // values exactly.
        if (lightRgb == NATURAL_LIGHT) return naturalTone;
        // The default light has saturation (255 - 166) / 255, about 0.349. Tone 0xFFFAE2 has 29 /
        // 255, about 0.114, so ratio is about 0.326. With light 0xFF0000 its green and blue become
        // 255 - 255 * 0.326, about 172.
        float ratio = saturation(naturalTone) / saturation(NATURAL_LIGHT);
        int max = Math.max(PixelMath.red(lightRgb), Math.max(PixelMath.green(lightRgb), PixelMath.blue(lightRgb)));
        int r = Math.round(max - (max - PixelMath.red(lightRgb)) * ratio);
        int g = Math.round(max - (max - PixelMath.green(lightRgb)) * ratio);
        int b = Math.round(max - (max - PixelMath.blue(lightRgb)) * ratio);
        // Alpha is left 0. Callers add it through withAlpha or the palette builder.
        return PixelMath.argb(0, r, g, b);
    }

    private static float saturation(int rgb) {
        int max = Math.max(PixelMath.red(rgb), Math.max(PixelMath.green(rgb), PixelMath.blue(rgb)));
        int min = Math.min(PixelMath.red(rgb), Math.min(PixelMath.green(rgb), PixelMath.blue(rgb)));
        // Black has no saturation. Returning 0 avoids dividing by zero.
        return max > 0 ? (float) (max - min) / max : 0f;
    }

}
