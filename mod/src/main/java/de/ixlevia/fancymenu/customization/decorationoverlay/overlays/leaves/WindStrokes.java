package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.leaves;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import org.jetbrains.annotations.NotNull;

/**
 * Draws wind strokes as pixel lines.
 *
 * <p>A curl is written along a fixed path at a constant speed: its head advances over time
 * while its tail follows after a delay, so the stroke travels along the path and disappears.
 * Consecutive pixels on the same row with the same alpha are merged into one rect.</p>
 */
public final class WindStrokes {

    private WindStrokes() {
    }

    // default stroke color
    public static final int LEAVES_RGB = 0xF4F8FF;
    /** Time until the curl has been fully written and its tail has caught up with the head. */
    public static final float CURL_SECONDS = 0.96999997F;
    /** The curl path: x and y offset per written step. */
    private static final int[] CURL_X = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 48, 48, 49, 49, 48, 48, 46, 45, 44, 42, 42, 41, 41, 42, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59};
    /**
     * Must be as long as CURL_X, since both are indexed up to CURL_X.length.
     */
    private static final int[] CURL_Y = {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -2, -3, -5, -6, -7, -8, -8, -8, -7, -6, -5, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // path steps written per second
    private static final float WRITE_SPEED = 150.0F;

    /**
     * A non-negative direction draws the curl rightward from startX; a negative one mirrors it
     * leftward.
     */
    public static void drawCurl(@NotNull PixelGraphics pixels, int startX, int startY, int direction, float age, int leafColor) {

        if (age <= 0.0F) {
            return;
        }

        // The head advances 150 path steps per second, capped at the path length.
        int end = Math.min(WindStrokes.CURL_X.length, PixelMath.floor(age * WindStrokes.WRITE_SPEED));
        // The tail trails 0.45 s, about 67 steps, behind the head.
        int start = Math.max(0, PixelMath.floor((age - 0.45F) * WindStrokes.WRITE_SPEED));

        // True once the tail has caught up with the head, so a finished curl draws nothing.
        if (start >= end) {
            return;
        }

        int currentX = 0;
        int currentY = 0;
        int length = 0;
        int currentAlpha = 0;

        for (int i = start; i < end; i++) {

            // Measured over the visible trail rather than the whole path, so the fade moves with
            // the stroke.
            float t = (float) (i - start) / (end - start); // progress along the visible trail
            boolean early = (t <= 0.35F);

            // oldest part of the trail is dotted and faint, the newest part solid
            if (early && ((i & 1) != 0)) {
                continue;
            }

            int alpha = (t > 0.7F) ? 220 : ((t > 0.35F) ? 150 : 80);
            int x = startX + (direction * WindStrokes.CURL_X[i]);
            int y = startY + WindStrokes.CURL_Y[i];

            // Extends the run only if the pixel continues it in the drawing direction on the same
            // row with the same alpha.
            if ((length > 0) && (y == currentY) && (alpha == currentAlpha)
                    && (x == (currentX + (direction * length)))) {
                length++;
                continue;
            }

            // The first call has length 0 and draws nothing.
            WindStrokes.drawRun(pixels, currentX, currentY, length, direction, currentAlpha, leafColor);
            currentX = x;
            currentY = y;
            length = 1;
            currentAlpha = alpha;

        }

        // Flushes the last open run.
        WindStrokes.drawRun(pixels, currentX, currentY, length, direction, currentAlpha, leafColor);

    }

    private static void drawRun(@NotNull PixelGraphics pixels, int x, int y, int length, int direction, int alpha, int leafColor) {

        if (length <= 0) {
            return;
        }

        // Leftward runs grow from x, so their left edge is x - length + 1. For x = 100 and length
        // 4 they cover 97 to 100.
        int leftX = (direction > 0) ? x : (x - length + 1);
        pixels.rect(leftX, y, length, 1, PixelMath.withAlpha(leafColor, alpha));

    }

    /** Draws three short dashes, fading after 0.7 seconds and gone after one second. */
    public static void drawDashes(@NotNull PixelGraphics pixels, int startX, int startY, int direction, float age, int leafColor) {

        // Drawn only for ages in (0, 1].
        if ((age <= 0.0F) || (age > 1.0F)) {
            return;
        }

        int color = PixelMath.withAlpha(leafColor, (age < 0.7F) ? 150 : 80);

        for (int i = 0; i < 3; i++) {
            // Dashes are 8 px long and start 11 px apart, leaving 3 px gaps. The middle dash sits
            // one row higher.
            int x = startX + (direction * ((i * 11)));
            int y = startY - (i & 1);
            // For leftward dashes the 8 px rect ends at x.
            pixels.rect((direction > 0) ? x : (x - 7), y, 8, 1, color);
        }

    }

}
