/*
 * Derives packed ARGB colors and draws small shapes for the markdown renderer, using only
 * axis-aligned rectangle fills through RenderingUtils.fillF. Each shape walks its box in steps of
 * unit and fills one horizontal strip per step, sized from the outline at the strip's middle, with
 * the last strip clipped to the box. The color helpers keep alpha in the top byte. All members are
 * static and hold no state.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;

/**
 * Small shapes drawn from filled rectangles, row by row, so they stay crisp: discs, rings,
 * triangles, diamonds, and lines that fade out at their ends.
 */
final class MarkdownPixelArt {

    private MarkdownPixelArt() {
    }

    /**
     * The shadow the game draws behind text: a quarter of each color channel, same alpha.
     */
    static int shadowColor(int color) {
        // Masking with 0xFCFCFC clears the two low bits of each color channel, so the shift cannot
        // carry a bit into the channel below, and alpha is put back unchanged; 0xFFFFFFFF gives
        // 0xFF3F3F3F.
        return ((color & 0xFCFCFC) >> 2) | (color & 0xFF000000);
    }

    /**
     * @return the color with its alpha multiplied by the factor.
     */
    static int withAlpha(int color, float factor) {
        // The factor is clamped to 0..1 and the unsigned shift reads alpha as 0..255, so alpha 255
        // with factor 0.5 rounds 127.5 to 128.
        int alpha = Math.round((color >>> 24) * Math.max(0.0F, Math.min(1.0F, factor)));
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /**
     * How far the row at distance row from the edge of a rounded corner lies inside the box. Pixel
     * corners step in whole units.
     */
    static float cornerInset(float radius, float row, boolean smooth) {
        // dy is the vertical distance from the corner circle's center to the middle of the row,
        // and Math.max keeps sqrt from getting a negative argument; with radius 4, row 0 gives dy
        // 3.5 and an inset of about 2.06 (pixel: 2), while row 3 gives about 0.03 (pixel: 0).
        float dy = radius - row - 0.5F;
        float inset = radius - (float) Math.sqrt(Math.max(0.0F, (radius * radius) - (dy * dy)));
        return smooth ? inset : Math.round(inset);
    }

    /**
     * A filled triangle pointing right, fitting the given box.
     */
    static void triangle(@NotNull GuiGraphicsExtractor graphics, float x, float y, float width, float height, float unit, int color) {
        float half = height / 2.0F;
        for (float row = 0.0F; row < height; row += unit) {
            // The distance of the strip's middle from the vertical center sets its width: with
            // height 4 and unit 1, distances 1.5, 0.5, 0.5, 1.5 give widths of 0.25, 0.75, 0.75
            // and 0.25 of width.
            float distance = Math.abs((row + (unit / 2.0F)) - half);
            float rowWidth = width * (1.0F - (distance / half));
            if (rowWidth > 0.0F) RenderingUtils.fillF(graphics, x, y + row, x + rowWidth, y + Math.min(height, row + unit), color);
        }
    }

    /**
     * A filled diamond fitting the given square.
     */
    static void diamond(@NotNull GuiGraphicsExtractor graphics, float x, float y, float size, float unit, int color) {
        float half = size / 2.0F;
        for (float row = 0.0F; row < size; row += unit) {
            // With size 4 and unit 1, the insets are 1.5, 0.5, 0.5, 1.5, so the strips span 1 and
            // 3 pixels; a strip whose inset reaches half is skipped.
            float inset = Math.abs((row + (unit / 2.0F)) - half);
            if (inset < half) RenderingUtils.fillF(graphics, x + inset, y + row, x + size - inset, y + Math.min(size, row + unit), color);
        }
    }

    /**
     * A horizontal line whose ends fade out over fadeLength.
     */
    static void fadedLine(@NotNull GuiGraphicsExtractor graphics, float x1, float x2, float y, float thickness, float fadeLength, float unit, int color) {
        // The fade is capped at half the length so the two fading ends never cross; a zero or
        // negative fade, or a line with x2 not past x1, draws one solid fill.
        float fade = Math.min(fadeLength, (x2 - x1) / 2.0F);
        if (fade <= 0.0F) {
            RenderingUtils.fillF(graphics, x1, y, x2, y + thickness, color);
            return;
        }
        // The step has a floor of 0.5 so the loop always advances, even when unit is zero.
        float step = Math.max(unit, 0.5F);
        for (float offset = 0.0F; offset < fade; offset += step) {
            // Alpha rises toward the middle: with fade 2 and step 1, offsets 0 and 1 get factors
            // 1/3 and 2/3, and the same strip is mirrored at both ends.
            int faded = withAlpha(color, (offset + step) / (fade + step));
            RenderingUtils.fillF(graphics, x1 + offset, y, x1 + offset + step, y + thickness, faded);
            RenderingUtils.fillF(graphics, x2 - offset - step, y, x2 - offset, y + thickness, faded);
        }
        // The full-color middle starts where the fades end.
        RenderingUtils.fillF(graphics, x1 + fade, y, x2 - fade, y + thickness, color);
    }

}
