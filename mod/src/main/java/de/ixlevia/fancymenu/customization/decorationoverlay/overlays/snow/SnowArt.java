package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.snow;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.OverlayColorTint;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import org.jetbrains.annotations.NotNull;

/**
 * Snow pixel art: character-grid {@link PixelSprite}s plus {@link PixelPalette}s and
 * colors that are rebuilt from the current tint.
 */
final class SnowArt {

    /**
     * Reference color for the authored pixel art.
     */
    static final int REFERENCE_COLOR = 0xFFFFFF;

    /** Snowflake sprites per layer (index 0 empty); codes 1/2/3 map to the layer's colors in order. */
    static final PixelSprite[][] FLAKES = {
            {},
            {PixelSprite.of(".1.",
                            "121",
                            ".1."),
                    PixelSprite.of("1.1",
                            ".2.",
                            "1.1")},
            {PixelSprite.of("..2..",
                            ".1.1.",
                            "2.3.2",
                            ".1.1.",
                            "..2.."),
                    PixelSprite.of("2...2",
                            "..1..",
                            ".131.",
                            "..1..",
                            "2...2")},
            // Cross + diagonals + rim dots
            {PixelSprite.of("...2...",
                            ".1.2.1.",
                            "..121..",
                            "2223222",
                            "..121..",
                            ".1.2.1.",
                            "...2..."),
                    PixelSprite.of("2.....2",
                            ".2.1.2.",
                            "..212..",
                            ".11311.",
                            "..212..",
                            ".2.1.2.",
                            "2.....2")},
    };

    /**
     * Packed-RGB colors of the snowflake layers, indexed like {@link #FLAKES};
     * color i of a layer is bound to sprite code '1' + i.
     */
    private static final int[][] FLAKE_COLORS = {
            {},
            {0x93B0DC, 0xD3E3F7},
            {0xA6C4EC, 0xEDF4FF, 0xFFFFFF},
            {0xB2CDF0, 0xF4F9FF, 0xFFFFFF},
    };

    /** Muted blue-gray dust color. */
    private static final int DUST = 0x7F9DCB;

    /** Snow cap colors: top, body, shade. */
    private static final int CAP_TOP = 0xFFFFFF;
    private static final int CAP_BODY = 0xDCE8F8;
    private static final int CAP_SHADE = 0xA9C4E8;

    /** Ice colors: root, body, tip. */
    private static final int ICE_ROOT = 0xD3E3F7;
    private static final int ICE_BODY = 0xA6C4EC;
    private static final int ICE_TIP = 0xFFFFFF;

    /** Puff color; also tinted with alpha 140 for the faded variant. */
    private static final int PUFF = 0xE6EFFA;

    /** Glint sprite with its own palette. idx: c center, a arms. */
    static final PixelSprite GLINT_CROSS = PixelSprite.of(".a.",
            "aca",
            ".a.");
    private static final int GLINT_CORE = 0xFFFFFF;
    private static final int GLINT_ARM = 0xD3E3F7;

    /**
     * Sized like FLAKES. Slot 0 always holds EMPTY.
     */
    final PixelPalette[] flakePalettes = new PixelPalette[FLAKES.length];
    PixelPalette glintPalette = PixelPalette.EMPTY;
    int dust;
    int capTop;
    int capBody;
    int capShade;
    int iceRoot;
    int iceBody;
    int iceTip;
    int puff;
    int puffFaded;
    int glintCore;

    /**
     * Building everything up front means no field is read before the tint has been applied.
     */
    SnowArt(@NotNull OverlayColorTint tint) {
        rebuild(tint);
    }

    /**
     * Has to run again whenever the tint changes, because every palette and color field is derived
     * from it and replaced here.
     */
    void rebuild(@NotNull OverlayColorTint tint) {
        flakePalettes[0] = PixelPalette.EMPTY;
        // Layer 0 is skipped because it has no sprites. Color i is bound to code '1' + i, so layer
        // 2's three colors become codes '1', '2' and '3'.
        for (int layer = 1; layer < FLAKE_COLORS.length; layer++) {
            PixelPalette.Builder builder = PixelPalette.builder();
            int[] colors = FLAKE_COLORS[layer];
            for (int i = 0; i < colors.length; i++) {
                builder.argb((char) ('1' + i), tint.tint(colors[i]));
            }
            flakePalettes[layer] = builder.build();
        }
        glintPalette = PixelPalette.builder()
                .argb('c', tint.tint(GLINT_CORE))
                .argb('a', tint.tint(GLINT_ARM))
                .build();
        dust = tint.tint(DUST);
        capTop = tint.tint(CAP_TOP);
        capBody = tint.tint(CAP_BODY);
        capShade = tint.tint(CAP_SHADE);
        iceRoot = tint.tint(ICE_ROOT);
        iceBody = tint.tint(ICE_BODY);
        iceTip = tint.tint(ICE_TIP);
        puff = tint.tint(PUFF);
        // Same puff color at alpha 140 for the faded variant.
        puffFaded = tint.tint(PUFF, 140);
        // The tinted core color is also kept separately from glintPalette for direct use.
        glintCore = tint.tint(GLINT_CORE);
    }
}
