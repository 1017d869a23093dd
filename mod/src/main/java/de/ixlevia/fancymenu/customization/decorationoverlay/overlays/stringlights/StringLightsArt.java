package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.stringlights;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import org.jetbrains.annotations.NotNull;

/**
 * The string-light sprites and palettes.
 *
 * <p>{@link BulbRamp} holds one tone's palettes per level, indexed
 * {@link StringLightsProgram#DIM}, {@link StringLightsProgram#LIT},
 * {@link StringLightsProgram#BRIGHT}, for bulb and halo alike, prebuilt once.
 * Warm is prebuilt; any other color is built at runtime by {@link #rampOf}.
 */
final class StringLightsArt {

    /**
     * Holds constants and builders only; never instantiated.
     */
    private StringLightsArt() {
    }

    // ---- Sprites ----

    // The bulb: k socket outline, K socket opening, h white highlight,
    // l light side, b main body, d shadow side.
    static final PixelSprite BULB = PixelSprite.of(
            ".kkk.",
            ".kKk.",
            ".lbb.",
            "lhbbd",
            "lbbbd",
            "lbbdd",
            ".bdd.",
            "..d..");

    // Halo sprites per level; DIM has no halo.
    static final PixelSprite[] HALOS = {
            // DIM
            null,
            PixelSprite.of(
                    "....a....",
                    "...a.a...",
                    "..a.a.a..",
                    ".a.a.a.a.",
                    "a.a.a.a.a",
                    ".a.a.a.a.",
                    "..a.a.a..",
                    "...a.a...",
                    "....a...."),
            PixelSprite.of(
                    "...............",
                    ".......b.......",
                    "...............",
                    ".....b.a.b.....",
                    "......a.a......",
                    "...b.a.a.a.b...",
                    "....a.a.a.a....",
                    ".b.a.a.a.a.a.b.",
                    "....a.a.a.a....",
                    "...b.a.a.a.b...",
                    "......a.a......",
                    ".....b.a.b.....",
                    "...............",
                    ".......b.......",
                    "..............."),
    };

    // The simple bulb: a plain round bulb without a socket.
    static final PixelSprite SIMPLE_BULB = PixelSprite.of(
            ".bbb.",
            "bhbbb",
            "bbbbb",
            "bbbbd",
            ".bbb.");

    /**
     * Indexed by level like HALOS. The LIT sprite uses only 'a' and the BRIGHT one adds a 'b' rim,
     * matching the letters each simpleHalo palette defines.
     */
    static final PixelSprite[] SIMPLE_HALOS = {
            // DIM
            null,
            PixelSprite.of(
                    ".aaaaa.",
                    "aaaaaaa",
                    "aaaaaaa",
                    "aaaaaaa",
                    "aaaaaaa",
                    "aaaaaaa",
                    ".aaaaa."),
            PixelSprite.of(
                    "..bbbbb..",
                    ".baaaaab.",
                    "baaaaaaab",
                    "baaaaaaab",
                    "baaaaaaab",
                    "baaaaaaab",
                    "baaaaaaab",
                    ".baaaaab.",
                    "..bbbbb.."),
    };

    // The bauble: a small sphere with a cap on top, in red, gold or silver.
    static final PixelSprite BAUBLE = PixelSprite.of(
            "..k..",
            ".lbb.",
            "lhbbd",
            "lbbbd",
            ".bdd.");

    /**
     * The red bauble shares its three tones with the red CHRISTMAS bulb ramp.
     */
    static final PixelPalette BAUBLE_RED = baublePalette(0xF0483E, 0xFF9A8A, 0xA82238);
    static final PixelPalette BAUBLE_GOLD = baublePalette(0xE0A53A, 0xFFDD86, 0x9A6420);
    static final PixelPalette BAUBLE_SILVER = baublePalette(0xAEB9C8, 0xE4EAF2, 0x6E7A8E);

    /**
     * Letters match the BAUBLE sprite. The 'h' highlight and 'k' cap are fixed, so only body,
     * light side and shadow vary by color.
     */
    @NotNull
    private static PixelPalette baublePalette(int base, int light, int dark) {
        return PixelPalette.builder()
                .rgb('b', base)
                .rgb('l', light)
                .rgb('h', 0xFFFFFF)
                .rgb('d', dark)
                .rgb('k', 0x3A2A1E)
                .build();
    }

    // Pine greens and wire colors.
    static final int PINE_SHADE = 0xFF1E5A34;
    /**
     * Unlike the 24-bit rgb constants in this class, these carry a full 0xFF alpha byte.
     */
    static final int PINE_MID = 0xFF2E7A44;
    static final int PINE_LIT = 0xFF56A85A;
    static final int WIRE_DARK = 0xFF2C3F33;
    static final int WIRE_LIGHT = 0xFF4A6652;

    /** The warm default bulb color. */
    static final int WARM_RGB = 0xFFD27A;

    // ---- Bulb ramps ----

    // Socket outline (k) and opening (K) colors shared by the bulb palettes.
    private static final int SOCKET_DARK = 0x1E2A22;
    /**
     * Shared by every level, so the socket looks the same whether the bulb is dim or bright.
     */
    private static final int SOCKET_LIGHT = 0x4A6650;

    /**
     * Returns a new builder per call, so each level's palette adds its own body letters without
     * touching the others. Simple bulbs skip it because SIMPLE_BULB has no socket letters.
     */
    @NotNull
    private static PixelPalette.Builder socket() {
        return PixelPalette.builder()
                .rgb('k', SOCKET_DARK)
                .rgb('K', SOCKET_LIGHT);
    }

    /**
     * One tone's palettes for the DIM, LIT and BRIGHT levels, for the bulb
     * body and the halo glow of both bulb shapes.
     */
    static final class BulbRamp {
        final int base;
        /** White carrying the tone's alpha, or -1 when the tone is opaque. */
        final int tint;
        /**
         * Each array has length 3, indexed DIM, LIT, BRIGHT. halo[0] and simpleHalo[0] stay null,
         * matching the null DIM entries in HALOS and SIMPLE_HALOS.
         */
        final PixelPalette[] bulb = new PixelPalette[3];
        final PixelPalette[] halo = new PixelPalette[3];
        final PixelPalette[] simpleBulb = new PixelPalette[3];
        final PixelPalette[] simpleHalo = new PixelPalette[3];

        /**
         * Every palette must cover the letters of the sprite it is drawn with. tint is only stored
         * here.
         */
        BulbRamp(int base, int light, int dark, int tint) {
            this.base = base;
            this.tint = tint;

            // Bulb body: DIM mixes the tone toward dark, LIT uses the tone,
            // BRIGHT shifts it toward white.
            this.bulb[0] = socket()
                    .rgb('h', mix(base, DIM_MIX, 0.45f))
                    .rgb('l', mix(base, DIM_MIX, 0.50f))
                    .rgb('b', mix(base, DIM_MIX, 0.62f))
                    .rgb('d', mix(dark, DIM_SHADE_MIX, 0.70f))
                    .build();
            this.bulb[1] = socket()
                    .rgb('h', 0xFFFFFF)
                    .rgb('l', light)
                    .rgb('b', base)
                    .rgb('d', dark)
                    .build();
            // BRIGHT moves each role one step lighter: shadow takes the base tone, body takes the
            // light tone, and the light side goes 55% toward white.
            this.bulb[2] = socket()
                    .rgb('h', 0xFFFFFF)
                    .rgb('l', mix(light, 0xFFFFFF, 0.55f))
                    .rgb('b', light)
                    .rgb('d', base)
                    .build();

            // Halo: translucent tone for LIT and BRIGHT; DIM has no halo.
            this.halo[1] = PixelPalette.builder()
                    .rgb('a', base, 52)
                    .rgb('b', base, 30)
                    .build();
            // BRIGHT uses larger values than LIT for both the inner 'a' and outer 'b' halo dots
            // (84/46 against 52/30).
            this.halo[2] = PixelPalette.builder()
                    .rgb('a', base, 84)
                    .rgb('b', base, 46)
                    .build();

            // The simple bulb follows the same dark / tone / bright steps.
            this.simpleBulb[0] = PixelPalette.builder()
                    .rgb('b', mix(base, DIM_MIX, 0.55f))
                    .rgb('h', mix(base, DIM_MIX, 0.45f))
                    .rgb('d', mix(dark, DIM_SHADE_MIX, 0.65f))
                    .build();
            this.simpleBulb[1] = PixelPalette.builder()
                    .rgb('b', base)
                    .rgb('h', light)
                    .rgb('d', dark)
                    .build();
            this.simpleBulb[2] = PixelPalette.builder()
                    .rgb('b', light)
                    .rgb('h', 0xFFFFFF)
                    .rgb('d', base)
                    .build();
            // Only 'a' is needed because the LIT simple halo sprite has no 'b' pixels.
            this.simpleHalo[1] = PixelPalette.builder()
                    .rgb('a', base, 62)
                    .build();
            this.simpleHalo[2] = PixelPalette.builder()
                    .rgb('a', base, 88)
                    .rgb('b', base, 44)
                    .build();
        }

        /**
         * Both inputs are forced opaque and the alpha is stripped from the result, so any alpha
         * bits in the arguments never reach the palette.
         */
        private static int mix(int rgbFrom, int rgbTo, float t) {
            return PixelMath.mix(PixelMath.opaque(rgbFrom), PixelMath.opaque(rgbTo), t) & 0xFFFFFF;
        }
    }

    /**
     * WARM and CHRISTMAS are built before DIM_MIX and DIM_SHADE_MIX appear below. This only works
     * because those are compile-time constants inlined at use; a non-constant initializer would
     * leave them 0 inside these constructors.
     */
    static final BulbRamp WARM = new BulbRamp(0xFFD27A, 0xFFF3C4, 0xE09A3A, -1);

    static final BulbRamp[] CHRISTMAS = {
            new BulbRamp(0xF0483E, 0xFF9A8A, 0xA82238, -1), // red
            new BulbRamp(0x3CC860, 0xA8F08A, 0x1E8452, -1), // green
            new BulbRamp(0x3E8CF0, 0x9AD2FF, 0x2A4EB0, -1), // blue
            new BulbRamp(0xFFC23C, 0xFFE9A0, 0xD97A1E, -1), // yellow
            new BulbRamp(0xF05CA8, 0xFFB0DA, 0xA82E7E, -1), // pink
    };

    // Dark colors the DIM level mixes toward.
    private static final int DIM_MIX = 0x1C1828;
    private static final int DIM_SHADE_MIX = 0x120F1C;

    /**
     * Builds a ramp for {@code argb}. The warm color without a partial alpha
     * returns the shared {@link #WARM} ramp; a partial alpha becomes the
     * glass tint. Other colors derive their light and dark tones from the rgb.
     */
    @NotNull
    static BulbRamp rampOf(int argb) {
        // Alpha 0 counts as opaque, so a bare 0xRRGGBB value gets no tint. For example, 0x80FFD27A
        // keeps the warm tones with a half-alpha white tint.
        int rgb = argb & 0xFFFFFF;
        int alpha = argb >>> 24;
        int tint = (alpha == 0 || alpha == 0xFF) ? -1 : PixelMath.withAlpha(0xFFFFFF, alpha);
        if (rgb == WARM_RGB && tint == -1) {
            return WARM;
        }
        // A tinted warm color builds a new ramp on every call; only the untinted one reuses WARM.
        if (rgb == WARM_RGB) {
            // The warm tones, with a tint.
            return new BulbRamp(rgb, 0xFFF3C4, 0xE09A3A, tint);
        }
        // Any other color: light and dark tones mixed from the rgb.
        int light = PixelMath.mix(PixelMath.opaque(rgb), -1, 0.5f) & 0xFFFFFF;
        // light is the color halfway toward opaque white (-1). dark is 35% toward a deep
        // purple-black.
        int dark = PixelMath.mix(PixelMath.opaque(rgb), 0xFF200030, 0.35f) & 0xFFFFFF;
        return new BulbRamp(rgb, light, dark, tint);
    }
}
