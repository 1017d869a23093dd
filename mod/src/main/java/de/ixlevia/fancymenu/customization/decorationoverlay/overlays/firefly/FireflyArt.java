package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.firefly;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import org.jetbrains.annotations.NotNull;

/**
 * Firefly sprites and palettes. The default colour uses the fixed {@link #DEFAULT} art;
 * any other colour gets palettes mixed from its RGB. Palettes are indexed by brightness
 * level 0..3, with level 0 (dark) left empty.
 */
final class FireflyArt {

    /** Default firefly colour. */
    static final int DEFAULT_RGB = 0xFFE08A;

    /** Halo sprites for the detailed style, by brightness level (0 = none). */
    static final PixelSprite[] HALOS = {
            null,
            PixelSprite.of(".y.", "ycy", ".y."),
            PixelSprite.of("..g..", "..y..", "gycyg", "..y..", "..g.."),
            PixelSprite.of("....o....", "....h....", "..o.g.o..", "..hgygh..",
                    "o.gycyg.o", "..hgygh..", "..o.g.o..", "....h....", "....o....")
    };

    /** Simple-style sprites: one row per size, one column per brightness level (0 = none). */
    static final PixelSprite[][] SIMPLE = {
            { null, PixelSprite.of("c"), PixelSprite.of("aaa", "aca", "aaa"),
                    PixelSprite.of(".bbb.", "baaab", "bacab", "baaab", ".bbb.") },
            { null, PixelSprite.of("cc", "cc"), PixelSprite.of("aaaa", "acca", "acca", "aaaa"),
                    PixelSprite.of(".bbbb.", "baaaab", "baccab", "baccab", "baaaab", ".bbbb.") }
    };

    // Body and wing colours while the lantern is dark.
    static final int UNLIT_BODY = PixelMath.withAlpha(0x171F0E, 215);
    static final int UNLIT_WINGS = PixelMath.withAlpha(0x55664A, 150);

    /** Alpha of each trail echo, one entry per echo. */
    static final int[] TRAIL_ALPHAS = { 120, 75, 40 };

    // A single shared instance covering the fixed default-colour art.
    static final FireflyArt DEFAULT = new FireflyArt(
            PixelMath.opaque(DEFAULT_RGB),
            new PixelPalette[] {
                    null, // 0 = dark
                    PixelPalette.builder().rgb('c', 0xD9DC66).rgb('y', 0x97B845, 130).build(),
                    PixelPalette.builder().rgb('c', 0xFFF7B8).rgb('y', 0xEEE266, 225).rgb('g', 0xB8DC58, 120).build(),
                    PixelPalette.builder().rgb('c', 0xFFFDE4).rgb('y', 0xFFF27E).rgb('g', 0xD9F06A, 170)
                    .rgb('h', 0xA8D24E, 105).rgb('o', 0xA8D24E, 60).build()
            },
            new PixelPalette[] {
                    null,
                    PixelPalette.builder().rgb('c', 0xD9C46A, 215).build(),
                    PixelPalette.builder().rgb('c', 0xFFE08A).rgb('a', 0xFFE08A, 60).build(),
                    PixelPalette.builder().rgb('c', 0xFFFDE4).rgb('a', 0xFFE08A, 100).rgb('b', 0xFFE08A, 42).build()
            },
            0xA9C44A,
            PixelMath.opaque(0xE6E67A),
            PixelMath.withAlpha(0x9BAF4A, 200)
    );

    final int color;
    /** ARGB multiplier for body/wing pixels: white unless the colour is translucent, then alpha-only. */
    final int tint;
    /** Detailed-style palettes per brightness level 0..3 (0 = dark). */
    final PixelPalette[] detailed;
    final PixelPalette[] simple; // levels 0 (dark) to 3
    final int trailRgb;
    final int farBright;
    final int farLit;

    private FireflyArt(final int color,
                       final @NotNull PixelPalette[] detailed, final @NotNull PixelPalette[] simple,
                       final int trailRgb, final int farBright, final int farLit) {
        this.color = color;
        // Alpha 0 counts as opaque, like 255, so a colour given without an alpha byte still draws
        // at full strength.
        int alpha = color >>> 24;
        // For example, alpha 128 gives a white tint with alpha 128, which fades the body and wings
        // uniformly.
        this.tint = (alpha == 0 || alpha == 255) ? 0xFFFFFFFF : PixelMath.withAlpha(0xFFFFFF, alpha);
        this.detailed = detailed;
        this.simple = simple;
        this.trailRgb = trailRgb;
        this.farBright = farBright;
        this.farLit = farLit;
    }

    /** The art matching a setting colour: the fixed default, or a palette mixed from the RGB. */
    static @NotNull FireflyArt of(final int argb) {
        // Alpha is ignored when matching and mixing; it only reaches the art through color and
        // tint.
        int rgb = argb & 0xFFFFFF;
        if (rgb == DEFAULT_RGB) {
            int alpha = argb >>> 24;
            if (alpha == 255 || alpha == 0) {
                return DEFAULT;
            }
            // A translucent default colour reuses DEFAULT's palette arrays but needs its own
            // instance so the tint carries the alpha. The arrays are shared, so they must not be
            // modified.
            return new FireflyArt(argb, DEFAULT.detailed, DEFAULT.simple,
                    DEFAULT.trailRgb, DEFAULT.farBright, DEFAULT.farLit);
        }
        // Per level, the keys must cover the characters of the HALOS sprite: y and c at level 1,
        // adding g at level 2, and h and o at level 3.
        PixelPalette[] detailed = {
                null,
                PixelPalette.builder()
                        .rgb('c', shade(rgb, 0.15f))
                        .rgb('y', shade(rgb, 0.40f), 130)
                        .build(),
                PixelPalette.builder()
                        .rgb('c', light(rgb, 0.55f))
                        .rgb('y', light(rgb, 0.10f), 225)
                        .rgb('g', shade(rgb, 0.20f), 120)
                        .build(),
                PixelPalette.builder()
                        .rgb('c', light(rgb, 0.85f))
                        .rgb('y', light(rgb, 0.30f))
                        .rgb('g', rgb, 170)
                        .rgb('h', shade(rgb, 0.25f), 105)
                        .rgb('o', shade(rgb, 0.25f), 60)
                        .build()
        };
        // The keys match the SIMPLE sprites: c at level 1, a and c at level 2, b, a and c at level
        // 3.
        PixelPalette[] simple = {
                null,
                PixelPalette.builder()
                        .rgb('c', mix(rgb, 0x80831F, 0.30f), 215)
                        .build(),
                PixelPalette.builder()
                        .rgb('c', rgb)
                        .rgb('a', rgb, 60)
                        .build(),
                PixelPalette.builder()
                        .rgb('c', light(rgb, 0.80f))
                        .rgb('a', rgb, 100)
                        .rgb('b', rgb, 42)
                        .build()
        };
        // Trail, far bright and far lit colours are derived from the RGB the same way the default
        // ones sit relative to the default colour.
        return new FireflyArt(argb, detailed, simple,
                shade(rgb, 0.30f), PixelMath.opaque(light(rgb, 0.10f)), PixelMath.withAlpha(shade(rgb, 0.35f), 200));
    }

    /**
     * Mixes towards white by t.
     */
    private static int light(final int rgb, final float t) {
        return mix(rgb, 0xFFFFFF, t);
    }

    /**
     * Mixes towards black by t.
     */
    private static int shade(final int rgb, final float t) {
        return mix(rgb, 0x000000, t);
    }

    private static int mix(final int rgbFrom, final int rgbTo, final float t) {
        // Both ends are made opaque before mixing and alpha is stripped afterwards, so callers
        // always get plain RGB.
        return PixelMath.mix(PixelMath.opaque(rgbFrom), PixelMath.opaque(rgbTo), t) & 0xFFFFFF;
    }

}
