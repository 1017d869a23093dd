/*
 * Provides the confetti overlay's palettes and builds the sprites for each piece shape on demand.
 * Sprites are single-code rectangles cached in a static map keyed by shape and size, so all
 * instances share them. Palettes belong to each instance, because the custom pair is set per
 * instance. A sprite's codes, 'f' for the front and 'b' for the back, pick the colour from
 * whichever palette the piece is drawn with.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.confetti;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The colours and shapes of the confetti. Each colour pair is a palette of a front face ('f') and a back face ('b').
 * No confetti art exists: each shape is a blank placeholder, a plain rectangle of one colour built from its size and
 * cached, so each shape is one sprite.
 */
final class ConfettiArt {

    /** Front and back colour of each pair; the last ones are the foil pairs. */
    static final int[][] PAIRS = {
            {0xE8454E, 0xB5303A}, {0xF2B33D, 0xC98A22}, {0x4FB86B, 0x368A4E}, {0x4A8FE0, 0x3368AE},
            {0xA066D8, 0x7A48AC}, {0xF07AB0, 0xC45788}, {0x52CFD6, 0x37A0A6},
            {0xD9C27A, 0xA8904F}, {0xC9CED6, 0x9198A3}
    };
    /** The pairs foil pieces use (gold and silver). */
    static final int[] FOIL_PAIRS = {7, 8};
    /** The pair of the custom colour, after the fixed pairs. */
    static final int CUSTOM_PAIR = PAIRS.length;

    static final PixelSprite DOT = PixelSprite.of("ff", "ff");

    /**
     * Shared by all instances, filled on the first request of each key and never cleared.
     */
    private static final Map<String, PixelSprite> SHAPES = new HashMap<>();

    /** One palette per pair, the custom pair last. */
    final PixelPalette[] palettes = new PixelPalette[PAIRS.length + 1];

    ConfettiArt() {
        for (int i = 0; i < PAIRS.length; i++) this.palettes[i] = palette(PAIRS[i][0], PAIRS[i][1]);
        // The custom pair starts out white, so its palette slot is never null.
        this.setCustomColor(0xFFFFFFFF);
    }

    /** Sets the colour of the custom pair; its back is a darker shade. */
    void setCustomColor(int argb) {
        // Alpha does not reach the palette: the front is masked to its RGB, and the back is mixed
        // from the opaque colour.
        this.palettes[CUSTOM_PAIR] = palette(argb, PixelMath.mix(PixelMath.opaque(argb), 0xFF000000, 0.25F));
    }

    @NotNull
    private static PixelPalette palette(int front, int back) {
        return PixelPalette.builder().rgb('f', front & 0xFFFFFF).rgb('b', back & 0xFFFFFF).build();
    }

    /** How many cells wide a piece of the type lies as litter: papers 2 or 3, streamers 3 or 4, dots 1. */
    static int litterWidth(int type, boolean wide) {
        // Any type other than 1 or 2 gets the paper widths.
        return switch (type) {
            case 1 -> wide ? 4 : 3;
            case 2 -> 1;
            default -> wide ? 3 : 2;
        };
    }

    /** A piece lying flat, width cells wide: front up, then blinking (back, gone) while it dissolves. */
    @NotNull
    static PixelSprite litter(int width, int blinkStep) {
        // Step 0 shows the front and step 1 the back. Any other step uses '.', a code neither
        // palette defines.
        char code = (blinkStep == 0) ? 'f' : ((blinkStep == 1) ? 'b' : '.');
        // The key holds both width and step, so each distinct litter sprite is built once. A width
        // below 1 still gives one cell.
        return shape("litter" + width + "_" + blinkStep, Math.max(1, width), 1, code);
    }

    /** The wave step (0 to 3) of a streamer at its flip angle. */
    static int streamerPhaseStep(float flip) {
        // Counts quarter turns of the flip angle, wrapped into 0..3. Flip 3.5 gives 2.23, floored
        // to step 2; flip -0.5 gives -0.32, floored to -1 and wrapped to step 3.
        return Math.floorMod(PixelMath.floor(flip * (2.0F / (float) Math.PI)), 4);
    }

    /** A hanging streamer of the given length at the wave step: one column of the front face. */
    @NotNull
    static PixelSprite streamer(int length, int step) {
        // A one-column sprite, length cells tall. A length below 1 still gives one cell.
        return shape("streamer" + length, 1, Math.max(1, length), 'f');
    }

    /** How far the streamer's first row lies from the left of its sprite, negated, so the streamer hangs from its anchor. */
    static int streamerOffset(int length, int step) {
        return 0;
    }

    /**
     * A paper piece of width x height turned so that visibleWidth columns show, widened by a tilt (-1, 0, 1); its back
     * shows when underside. The glint is art, which the placeholder has none of.
     */
    @NotNull
    static PixelSprite paper(int width, int height, int visibleWidth, int tilt, boolean underside, boolean glint) {
        // The tilt adds one column in either direction: visibleWidth 2 with tilt -1 gives 3
        // columns. The key holds only columns, height and face, so visibleWidth 2 with tilt 1 and
        // visibleWidth 3 with tilt 0 share one sprite.
        int columns = visibleWidth + Math.abs(tilt);
        char face = underside ? 'b' : 'f';
        return shape("paper" + columns + "_" + height + "_" + face, Math.max(1, columns), Math.max(1, height), face);
    }

    /** A width x height rectangle of the one code, cached under the key. */
    @NotNull
    private static PixelSprite shape(@NotNull String key, int width, int height, char code) {
        // computeIfAbsent builds each key's rectangle only on its first request. Later width and
        // height arguments are ignored, so a key must always come with the same size.
        return SHAPES.computeIfAbsent(key, k -> {
            char[] codes = new char[width * height];
            Arrays.fill(codes, code);
            return PixelSprite.fromCodes(width, height, codes);
        });
    }

}
