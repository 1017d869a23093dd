/*
 * Holds the fixed colours, palettes and sprites the cherry blossom overlay draws with. It is a
 * constant holder and cannot be instantiated. The petal rotations are built once when the class
 * loads, so drawing a turned petal is a lookup by index rather than a rotation every frame.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cherryblossoms;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

/**
 * The colours and sprites of the cherry blossoms. No petal or blossom art exists: their sprites are blank placeholders,
 * plain rectangles of one colour.
 */
final class CherryBlossomArt {

    /**
     * The speck colours carry their own alpha, while the other ARGB constants below are fully
     * opaque.
     */
    static final int SPECK_DARK = PixelMath.withAlpha(0xC9738F, 170);
    static final int SPECK_LIGHT = PixelMath.withAlpha(0xF6C9D6, 190);

    /** Carpet tones, dark to light. */
    static final int[] CARPET = {0xFFE49AB0, 0xFFF1B8C8, 0xFFFAD6E0};

    static final int BARK = 0xFF4A2E2A;
    static final int BARK_LIGHT = 0xFF6E4A3F;
    static final int BLOSSOM = 0xFFF4B6C8;
    static final int BLOSSOM_LIGHT = 0xFFFCE1EA;
    static final int BLOSSOM_DARK = 0xFFDD8AA4;

    /** The face of a petal ('p'). */
    static final PixelPalette FACE = PixelPalette.builder().rgb('p', 0xF6C2D1).build();
    /** The paler back of a petal. */
    static final PixelPalette BACK = PixelPalette.builder().rgb('p', 0xFBDDE6).build();
    /** One flat colour for the simple look. */
    static final PixelPalette SIMPLE_FACE = PixelPalette.builder().rgb('p', 0xF4B6C8).build();

    /** A large petal in four turns. */
    static final PixelSprite[] PETAL_TURNS = turns(PixelSprite.of(
            "ppp",
            "ppp"));
    /** A small petal in four turns. */
    static final PixelSprite[] SMALL_PETAL_TURNS = turns(PixelSprite.of(
            "pp"));
    private static final PixelSprite BLOSSOM_SPRITE = PixelSprite.of(
            "ppp",
            "ppp",
            "ppp");
    /** A whole blossom, two frames. */
    static final PixelSprite[] BLOSSOM_TURNS = {BLOSSOM_SPRITE, BLOSSOM_SPRITE};
    /** A petal seen edge-on. */
    static final PixelSprite SLIVER = PixelSprite.of("ppp");
    static final PixelSprite SMALL_SLIVER = PixelSprite.of("pp");

    private CherryBlossomArt() {
    }

    /**
     * Returns the sprite followed by its three successive clockwise rotations, so index n is
     * turned n quarter turns. A 3x2 sprite gives 3x2, 2x3, 3x2 and 2x3.
     */
    private static PixelSprite[] turns(PixelSprite sprite) {
        PixelSprite[] turns = new PixelSprite[4];
        turns[0] = sprite;
        for (int i = 1; i < 4; i++) turns[i] = turns[i - 1].rotatedClockwise();
        return turns;
    }

}
