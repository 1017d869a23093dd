/*
 * Holds the fireworks overlay's pixel art and drawing helpers. The colour ramps and heat colours
 * are turned into opaque ARGB once in the static initializer, and the palettes that map sprite
 * codes to ramp colours are built there too. The palette and ARGB arrays use the same indices as
 * RAMPS, so one ramp index picks a matching set. The drawing helpers take coarse grid coordinates
 * and multiply them by a scale before filling rects on a ParticleLayer.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fireworks;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.ParticleLayer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import org.jetbrains.annotations.NotNull;

final class FireworksArt {

    /** Blast colours, a four-step ramp each (bright to deep shade). */
    static final int[][] RAMPS = {
        {0xFFF1D6, 0xFF5A4D, 0xC2283A, 0x6B1836},
        {0xFFFBE0, 0xFFD84A, 0xE08A1E, 0x7A3A14},
        {0xF0FFD6, 0x7BE04A, 0x2E9E4E, 0x14524A},
        {0xE6F7FF, 0x5AC8FF, 0x2F6FE0, 0x1B2E7A},
        {0xFFE6FF, 0xD46BFF, 0x8436D0, 0x3A1870},
        {0xFFF0F6, 0xFF7AB8, 0xD0387E, 0x6B1848},
        {0xE6FFF8, 0x4AE8C8, 0x1E9E9A, 0x124A5E},
        {0xFFFFFF, 0xDCE8FF, 0x8FA6D0, 0x44547A},
    };
    /** Indices into {@link #RAMPS}. */
    static final int GOLD = 1;
    static final int RED = 0;
    static final int PINK = 5;

    /** Rocket exhaust heat ramp, bright to deep glow. */
    static final int[] HEAT = {0xFFF6C8, 0xFFC857, 0xF07F2A, 0x8A2F2A};

    static final PixelSprite FLASH_DISC = buildFlashDisc();
    static final PixelSprite FLASH_RING = buildFlashRing();
    static final PixelSprite SPARKLE = PixelSprite.of(
            ".a.",
            "aca",
            ".a."
    );
    static final PixelSprite ROCKET = PixelSprite.of(
            "w",
            "y"
    );

    static final PixelPalette FLASH_DISC_PALETTE = PixelPalette.builder()
            .rgb('w', 0xFFFFFF)
            .build();
    static final PixelPalette ROCKET_PALETTE = PixelPalette.builder()
            .rgb('w', 0xFFFFFF).rgb('y', 0xFFE9A0)
            .build();
    /**
     * Filled by the static block below, one entry per ramp in RAMPS order.
     */
    static final PixelPalette[] FLASH_RING_PALETTES = new PixelPalette[RAMPS.length];
    static final PixelPalette[] SPARKLE_PALETTES = new PixelPalette[RAMPS.length];

    static final int[][] RAMPS_ARGB = new int[RAMPS.length][];
    static final int[] HEAT_ARGB = new int[HEAT.length];
    static final int WHITE = 0xFFFFFFFF;

    static {
        for (int i = 0; i < RAMPS.length; i++) {
            // The ring uses only the brightest step of each ramp.
            FLASH_RING_PALETTES[i] = PixelPalette.builder().rgb('c', RAMPS[i][0]).build();
            // The sparkle's centre code stays white and its four arms take the ramp's brightest
            // step.
            SPARKLE_PALETTES[i] = PixelPalette.builder().rgb('c', 0xFFFFFF).rgb('a', RAMPS[i][0]).build();
            RAMPS_ARGB[i] = new int[RAMPS[i].length];
            for (int k = 0; k < RAMPS[i].length; k++) RAMPS_ARGB[i][k] = PixelMath.opaque(RAMPS[i][k]);
        }
        for (int i = 0; i < HEAT.length; i++) HEAT_ARGB[i] = PixelMath.opaque(HEAT[i]);
    }

    private FireworksArt() {
    }

    @NotNull
    private static PixelSprite buildFlashDisc() {
        char[] codes = new char[7 * 7];
        for (int y = -3; y <= 3; y++) {
            for (int x = -3; x <= 3; x++) {
                // Keeps cells with x²+y² ≤ 10, which trims the corners into a rough circle. For
                // example, (3,1) gives 10 and is kept, while (3,2) gives 13 and is left empty.
                codes[(y + 3) * 7 + (x + 3)] = x * x + y * y <= 10 ? 'w' : '.';
            }
        }
        return PixelSprite.fromCodes(7, 7, codes);
    }

    @NotNull
    private static PixelSprite buildFlashRing() {
        // A radius of 7 gives a 15×15 grid, which holds the ring's outer edge near 6.8.
        int radius = 7;
        int span = radius * 2 + 1;
        char[] codes = new char[span * span];
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                double d = Math.hypot(x, y);
                // Keeps cells whose distance is between 5.2 and 6.8 and whose x+y is even, since +
                // binds tighter than &. This leaves a dotted ring: (6,0) is drawn, but (6,1) at
                // about 6.08 is skipped because 7 is odd.
                boolean isRing = Math.abs(d - 6.0) < 0.8 && (x + y & 1) == 0;
                codes[(y + radius) * span + (x + radius)] = isRing ? 'c' : '.';
            }
        }
        return PixelSprite.fromCodes(span, span, codes);
    }

    static void dot(@NotNull ParticleLayer layer, int x, int y, int argb, int scale) {
        layer.rect(x * scale, y * scale, scale, scale, argb);
    }

    /** Bresenham line, drawn as straight runs merged into single rects. */
    static void line(@NotNull ParticleLayer layer, int x0, int y0, int x1, int y1, int argb, int scale) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int runStartX = x0;
        int runStartY = y0;
        int x = x0;
        int y = y0;
        // Picks the major axis. A run of cells ends only when the minor coordinate changes, so
        // every run is axis-aligned.
        boolean widerThanTall = dx >= -dy;
        while (x != x1 || y != y1) {
            int e2 = 2 * err;
            int nextX = x;
            int nextY = y;
            if (e2 >= dy) {
                err += dy;
                nextX += sx;
            }
            if (e2 <= dx) {
                err += dx;
                nextY += sy;
            }
            // Example: for (0,0) to (4,1), y first changes on the step from x=1. That flushes a
            // run from (0,0) to (1,0), and the next run ends up as (2,1) to (4,1).
            boolean atCorner = widerThanTall ? nextY != y : nextX != x;
            if (atCorner) {
                run(layer, runStartX, runStartY, x, y, argb, scale);
                runStartX = nextX;
                runStartY = nextY;
            }
            x = nextX;
            y = nextY;
        }
        // Draws the last run. When both ends are the same cell, the loop is skipped and a single
        // cell is drawn.
        run(layer, runStartX, runStartY, x, y, argb, scale);
    }

    private static void run(@NotNull ParticleLayer layer, int x0, int y0, int x1, int y1, int argb, int scale) {
        int x = Math.min(x0, x1);
        int y = Math.min(y0, y1);
        // The +1 makes both endpoints part of the rect, and taking the min handles lines drawn
        // right-to-left or upward.
        layer.rect(x * scale, y * scale, (Math.abs(x1 - x0) + 1) * scale, (Math.abs(y1 - y0) + 1) * scale, argb);
    }
}
