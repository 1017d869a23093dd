package de.ixlevia.fancymenu.customization.decorationoverlay.overlays;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides per frame how a particle renderer draws: with few elements everything goes straight to
 * the graphics, with many elements it is drawn into a {@link PixelCanvas} first and blitted once.
 * The switchover uses hysteresis, so an element count hovering around a threshold cannot flip
 * modes every frame.
 */
public final class ParticleLayer {

    /** Direct mode switches to the canvas once the expected element count exceeds this. */
    static final int CANVAS_ABOVE = 600;

    /** Canvas mode only flips back to direct once the expected element count drops below this. */
    static final int DIRECT_BELOW = 450;

    private final PixelCanvas canvas;
    @Nullable
    private PixelGraphics graphics = null;
    private boolean canvasMode = false;

    public ParticleLayer(@NotNull String name) {
        this(new PixelCanvas(name));
    }

    ParticleLayer(@NotNull PixelCanvas canvas) {
        this.canvas = canvas;
    }

    /** Call once per rendered frame, before drawing anything. */
    public void begin(@NotNull PixelGraphics graphics, int expectedQuads) {
        this.graphics = graphics;
        // Counts between 450 and 600 keep whatever mode is current. Starting in direct mode, 650
        // switches to canvas, 500 stays on canvas, and 440 switches back to direct.
        if (this.canvasMode ? (expectedQuads < DIRECT_BELOW) : (expectedQuads > CANVAS_ABOVE)) this.canvasMode = !this.canvasMode;
        if (this.canvasMode) {
            // The canvas follows the target size and is wiped every frame, so particles from the
            // previous frame never remain in the blit.
            this.canvas.resize(graphics.width(), graphics.height());
            this.canvas.clear();
        }
    }

    public void sprite(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y, int scale) {
        if (this.canvasMode) this.canvas.stamp(sprite, palette, x, y, false, false, scale);
        else graphics().sprite(sprite, palette, x, y, false, false, scale);
    }

    public void rect(int x, int y, int width, int height, int argb) {
        if (this.canvasMode) this.canvas.blendRect(x, y, width, height, argb);
        else graphics().rect(x, y, width, height, argb);
    }

    /** Blits the canvas (canvas mode) - direct mode has already drawn everything. */
    public void end() {
        // The canvas is blitted at 0,0 because it was sized to the full graphics area in begin.
        if (this.canvasMode) graphics().canvas(this.canvas, 0, 0);
        // Dropping the graphics reference makes direct-mode draws outside begin/end fail in
        // graphics() instead of drawing into a stale target.
        this.graphics = null;
    }

    public boolean isCanvasMode() {
        return this.canvasMode;
    }

    public void release() {
        this.canvas.close();
    }

    @NotNull
    private PixelGraphics graphics() {
        return Objects.requireNonNull(this.graphics, "ParticleLayer can only draw between begin() and end()");
    }

}
