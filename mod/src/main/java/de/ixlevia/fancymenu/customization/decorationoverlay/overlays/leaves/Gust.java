package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.leaves;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

/**
 * One gust sweeping horizontally across the screen.
 *
 * <p>The gust moves from its start position in its direction and is drawn as three
 * wind strokes ({@link #drawStrokes}). Every start increases its {@link #id()}, so
 * callers can tell one gust from the next.</p>
 */
public final class Gust {

    /** Horizontal speed in px/sec. */
    public static final float SPEED = 300.0F;

    /** Number of wind strokes drawn per gust, placed between these fractions of the screen height. */
    private static final int STROKES = 3;
    /**
     * On a 540 px tall screen the strokes land between rows 80 and 430.
     */
    private static final float STROKE_TOP = 0.14814815F;
    private static final float STROKE_BOTTOM = 0.7962963F;

    private boolean active = false;
    private int id = 0;
    private int direction = 1;
    private float time = 0.0F;
    private float x = 0.0F;

    private final int[] strokeY = new int[STROKES];
    private final float[] strokeOffset = new float[STROKES];
    private final float[] strokeDelay = new float[STROKES];

    /**
     * Reuses this instance for a new gust, discarding the previous one even if it is still active.
     * Each stroke gets a row inside the band, a trailing distance of 0 to 70 px and a start delay
     * of 0 to 0.25 s.
     */
    public void start(int direction, float x, int screenHeight, @NotNull PixelRandom random) {

        this.active = true;
        // Incremented on every start, so the first gust has id 1 and never matches a leaf's
        // initial lastGust of -1.
        this.id++;
        this.direction = direction;
        this.time = 0.0F;
        this.x = x;

        for (int i = 0; i < STROKES; i++) {
            this.strokeY[i] = PixelMath.floor(random.range(screenHeight * STROKE_TOP, screenHeight * STROKE_BOTTOM));
            this.strokeOffset[i] = random.range(0.0F, 70.0F);
            this.strokeDelay[i] = random.range(0.0F, 0.25F);
        }

    }

    /** Advances the gust one frame and retires it once it has left the screen. */
    public void advance(float seconds, int screenWidth, float xMargin) {

        // A retired gust keeps its last time and position until the next start.
        if (!this.active) {
            return;
        }

        this.time += seconds;
        this.x += this.direction * SPEED * seconds;

        // Applies in both directions. A start x outside [-xMargin, screenWidth + xMargin] retires
        // the gust on its first advance.
        if ((this.x < -xMargin) || (this.x > screenWidth + xMargin)) {
            this.active = false;
        }

    }

    public boolean isActive() {
        return this.active;
    }

    public int id() {
        return this.id;
    }

    public int direction() {
        return this.direction;
    }

    public float time() {
        return this.time;
    }

    public float x() {
        return this.x;
    }

    /** Draws the gust's strokes at the current position. */
    public void drawStrokes(@NotNull PixelGraphics pixels, boolean still, int leafColor) {

        if (!this.active) {
            return;
        }

        for (int i = 0; i < STROKES; i++) {

            // Strokes trail behind the front by their offset plus 30 px. For direction 1, x = 200
            // and offset 10, the stroke starts at 160.
            int strokeX = PixelMath.floor(this.x - (this.direction * (this.strokeOffset[i] + 30.0F)));
            // Negative until the stroke's delay has passed; both draw methods draw nothing for age
            // <= 0.
            float age = this.time - this.strokeDelay[i];

            if (still) {
                WindStrokes.drawDashes(pixels, strokeX, this.strokeY[i], this.direction, age, leafColor);
            } else {
                WindStrokes.drawCurl(pixels, strokeX, this.strokeY[i], this.direction, age, leafColor);
            }

        }

    }

}
