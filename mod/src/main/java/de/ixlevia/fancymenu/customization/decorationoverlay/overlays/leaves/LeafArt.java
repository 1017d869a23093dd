package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.leaves;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import org.jetbrains.annotations.NotNull;

/**
 * Leaf sprites and the palettes used to color them.
 *
 * <p>Sprite codes:</p>
 * <ul>
 *   <li>{@code h} — lit upper edge; {@code b} — surface; {@code d} — shadow.</li>
 *   <li>{@code v} — the leaf's veins (midrib, fold seam).</li>
 *   <li>{@code s} — the stem.</li>
 * </ul>
 *
 * <p>One instance holds the face, back and simple palettes for every ramp —
 * {@link #AUTUMN} by default, or a custom range via {@link #ofRange}.</p>
 */
final class LeafArt {

    /**
     * Each code letter is looked up in the palette the sprite is drawn with.
     */
    static final PixelSprite OVATE = PixelSprite.of(
            ".....hb",
            "...hhvb",
            "..hbvbd",
            ".hbvbd.",
            ".bvbd..",
            ".sdd...",
            "s......");

    static final PixelSprite FLAT = PixelSprite.of(
            "..hhhb.",
            "ssvvvvb",
            "..bddd.");

    static final PixelSprite EDGE = PixelSprite.of(
            "....d",
            "...d.",
            "..d..",
            ".d...",
            "s....");

    static final PixelSprite TINY = PixelSprite.of(
            ".hb",
            "hbd",
            "s..");

    private static final PixelSprite MAPLE = PixelSprite.of(
            "...h...",
            ".h.h.h.",
            ".hhbhh.",
            "hbbvbbd",
            ".bbvbd.",
            "..dvd..",
            "...s...");

    private static final PixelSprite BIG_MAPLE = PixelSprite.of(
            ".....h.....",
            "....hbh....",
            ".h..hbb..h.",
            ".hh.hvb.bd.",
            ".hbhbvbbbd.",
            "hbbbbvbbbbd",
            ".hbbvvvbbd.",
            "..bbbvbbd..",
            ".hb.bvb.bd.",
            ".....v.....",
            ".....s.....");

    /**
     * Index 0 is the unrotated sprite; indices 1 to 3 are one, two and three clockwise quarter
     * turns.
     */
    static final PixelSprite[] MAPLE_TURNS = LeafArt.quarterTurns(LeafArt.MAPLE);
    static final PixelSprite[] BIG_MAPLE_TURNS = LeafArt.quarterTurns(LeafArt.BIG_MAPLE);

    // Checker-holed variants of the flat leaf.
    static final PixelSprite FLAT_DISSOLVING = LeafArt.dissolved(LeafArt.FLAT, false);
    /**
     * The thin variant keeps only even columns on odd rows. For the 7x3 FLAT sprite that leaves
     * just row 1, at columns 0, 2, 4 and 6.
     */
    static final PixelSprite FLAT_DISSOLVED = LeafArt.dissolved(LeafArt.FLAT, true);

    // Simplified sprites without lit edge and veins.
    static final PixelSprite SIMPLE_LEAF = PixelSprite.of(
            "...bb",
            "..bbb",
            ".bbbd",
            ".bbd.",
            "s....");

    static final PixelSprite SIMPLE_FLAT = PixelSprite.of(
            ".bbb.",
            "sbbbb",
            ".bdd.");

    static final PixelSprite SIMPLE_TINY = PixelSprite.of(
            ".bb",
            "bbd",
            "s..");

    static final PixelSprite SIMPLE_FLAT_DISSOLVING = LeafArt.dissolved(LeafArt.SIMPLE_FLAT, false);
    static final PixelSprite SIMPLE_FLAT_DISSOLVED = LeafArt.dissolved(LeafArt.SIMPLE_FLAT, true);

    /** Each ramp: h = lit edge, b = surface, d = shadow/back, v = boundary line (skeleton), s = stem. */
    static final int[][] AUTUMN_RAMPS = {
            {0xF2704A, 0xD2402F, 0x8E2334, 0xA82C30, 0x5A2A22},
            {0xFFB84A, 0xEE8527, 0xB4521E, 0xC9651F, 0x5A3418},
            {0xFFE98A, 0xF2C335, 0xC08A1E, 0xD9A52A, 0x6A4A18},
            {0xC9DB6E, 0x94AE3C, 0x5E7C2C, 0x7A963A, 0x3E4A1E},
            {0xC98A4A, 0x9A6030, 0x6A3E22, 0x7E4E28, 0x3E2616},
    };
    /**
     * Must match the row count of AUTUMN_RAMPS. Every ramp set passed to the constructor needs at
     * least this many rows of at least five colors.
     */
    static final int RAMP_COUNT = 5;

    /** The default autumn leaf set. */
    static final LeafArt AUTUMN = new LeafArt(AUTUMN_RAMPS);

    final PixelPalette[] face = new PixelPalette[RAMP_COUNT];
    /** Darker palette for the leaf's underside. */
    final PixelPalette[] back = new PixelPalette[RAMP_COUNT];
    final PixelPalette[] simple = new PixelPalette[RAMP_COUNT];

    /**
     * Each ramp row is read in the order h, b, d, v, s, which rampOf also produces.
     */
    LeafArt(@NotNull int[][] ramps) {

        for (int i = 0; i < RAMP_COUNT; i++) {
            int[] r = ramps[i];
            this.face[i] = PixelPalette.builder()
                    .rgb('h', r[0])
                    .rgb('b', r[1])
                    .rgb('d', r[2])
                    .rgb('v', r[3])
                    .rgb('s', r[4])
                    .build();
            // The underside shifts each code one step darker. Its shadow is the front shadow mixed
            // 35% toward a near-black brown.
            this.back[i] = PixelPalette.builder()
                    .rgb('h', r[1])
                    .rgb('b', r[2])
                    .rgb('d', mix(r[2], 0x1A0E0A, 0.35F))
                    .rgb('v', r[2])
                    .rgb('s', r[4])
                    .build();
            // Defines no h or v color.
            this.simple[i] = PixelPalette.builder()
                    .rgb('b', r[1])
                    .rgb('d', r[2])
                    .rgb('s', r[4])
                    .build();
        }

    }

    /** A leaf set whose ramps go linearly from {@code startRgb} to {@code endRgb}. */
    @NotNull
    static LeafArt ofRange(int startRgb, int endRgb) {
        return new LeafArt(LeafArt.customRamps(startRgb, endRgb));
    }

    /** Linearly interpolated {@link #RAMP_COUNT} ramps between two base colors. */
    @NotNull
    static int[][] customRamps(int startRgb, int endRgb) {
        int[][] ramps = new int[LeafArt.RAMP_COUNT][];
        for (int i = 0; i < LeafArt.RAMP_COUNT; i++) {
            // The fractions are 0, 0.25, 0.5, 0.75 and 1, so the first ramp starts from startRgb
            // and the last from endRgb.
            ramps[i] = LeafArt.rampOf(LeafArt.mix(startRgb, endRgb, i / (float) (LeafArt.RAMP_COUNT - 1)));
        }
        return ramps;
    }

    @NotNull
    static int[] rampOf(int baseRgb) {
        // The vein color lies 55% of the way from the base toward this shade.
        int shade = LeafArt.mix(baseRgb, 0x3A1030, 0.38F);
        return new int[]{
                LeafArt.mix(baseRgb, 0xFFE9A8, 0.38F),
                baseRgb & 0xFFFFFF,
                shade,
                LeafArt.mix(baseRgb, shade, 0.55F),
                LeafArt.mix(baseRgb, 0x2A1A10, 0.68F)
        };
    }

    private static int mix(int rgbFrom, int rgbTo, float toward) {
        // Both inputs are made opaque before blending so their alpha bits cannot affect the
        // result, and the alpha is stripped again afterwards.
        return PixelMath.mix(PixelMath.opaque(rgbFrom), PixelMath.opaque(rgbTo), toward) & 0xFFFFFF;
    }

    @NotNull
    private static PixelSprite[] quarterTurns(@NotNull PixelSprite sprite) {
        PixelSprite one = sprite.rotatedClockwise();
        PixelSprite two = one.rotatedClockwise();
        return new PixelSprite[]{sprite, one, two, two.rotatedClockwise()};
    }

    /** A checkerboard-thinned copy; {@code thin} keeps only the remaining cells in even columns. */
    @NotNull
    static PixelSprite dissolved(@NotNull PixelSprite sprite, boolean thin) {
        int width = sprite.width();
        int height = sprite.height();
        char[] codes = new char[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Keeps only cells where x + y is odd, half the cells in a checkerboard.
                boolean kept = ((x + y) & 1) != 0 && (!thin || (x & 1) == 0);
                codes[y * width + x] = kept ? sprite.codeAt(x, y) : '.';
            }
        }
        return PixelSprite.fromCodes(width, height, codes);
    }

}
