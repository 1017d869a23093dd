package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fog;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import org.jetbrains.annotations.NotNull;

/**
 * Render state of one fog band: owns the band's canvas and level buffer and repaints them
 * when the drift offset or the cleared area changes.
 */
final class FogLayerState {

    @NotNull
    private final FogLayer layer;
    @NotNull
    final PixelCanvas canvas;

    private int width = 0;
    private int rows = 0;
    private int top = 0;
    @NotNull
    private byte[] levels = new byte[0];

    /** True until the next full repaint; set initially and on resize. */
    private boolean stale = true;
    private int offsetA = 0;
    private int offsetB = 0;
    private float thresholdWave = 0f;
    private float clearX = Float.NaN;
    private float clearY = Float.NaN;

    FogLayerState(@NotNull FogLayer layer, int index) {
        this.layer = layer;
        this.canvas = new PixelCanvas("fog_" + index);
    }

    void resize(int screenWidth, int screenHeight) {
        this.width = screenWidth;
        this.top = this.layer.top(screenHeight);
        // Clamped so that a band whose top rounds to or below its bottom gets zero rows instead of
        // a negative size.
        this.rows = Math.max(0, this.layer.bottom(screenHeight) - this.top);
        this.canvas.resize(screenWidth, this.rows);
        this.levels = new byte[screenWidth * this.rows];
        // The build starts here so the noise may already be ready by the first update.
        this.layer.prepareNoise(this.rows);
        this.stale = true;
    }

    /**
     * Repaints the whole band when it is stale or its drift offset changed and {@code mayPaintAll} is set;
     * otherwise only repaints around the cleared area if it moved.
     *
     * @return true if the whole band was repainted
     */
    boolean update(float time, float newClearX, float newClearY, boolean mayPaintAll) {
        // Empty bands and bands whose noise is not ready yet are skipped without painting.
        if (this.width <= 0 || this.rows <= 0 || !this.layer.prepareNoise(this.rows)) return false;
        int newOffsetA = this.layer.offsetA(time);
        // Offsets are whole pixels, so a full repaint happens only when offsetA changes. offsetB
        // and the threshold wave refresh only then. mayPaintAll lets the caller limit how many
        // full repaints run at once.
        if ((this.stale || newOffsetA != this.offsetA) && mayPaintAll) {
            this.stale = false;
            this.offsetA = newOffsetA;
            this.offsetB = this.layer.offsetB(time);
            this.thresholdWave = this.layer.thresholdWave(time);
            this.clearX = newClearX;
            this.clearY = newClearY;
            this.paint(0, this.rows, 0, this.width);
            return true;
        }

        // only the cleared area may have changed: repaint around its old and new position
        if (this.stale) return false;
        boolean wasClearing = !Float.isNaN(this.clearX);
        boolean clearing = !Float.isNaN(newClearX);
        // Nothing changed: either both positions are absent (NaN) or both are at the same
        // coordinates.
        if (wasClearing == clearing && (!clearing || (newClearX == this.clearX && newClearY == this.clearY))) {
            return false;
        }
        float oldX = this.clearX, oldY = this.clearY;
        this.clearX = newClearX;
        this.clearY = newClearY;
        // Centers within 2 * 50 + 4 = 104 px on both axes are repainted as one box instead of two.
        if (wasClearing && clearing && clearAreasTouch(oldX, oldY, newClearX, newClearY)) {
            // close positions are repainted as one box around both
            this.paintAround(Math.min(oldX, newClearX), Math.min(oldY, newClearY),
                    Math.max(oldX, newClearX), Math.max(oldY, newClearY));
            return false;
        }
        // Repainting the old area with the new clear state brings its erased fog back.
        if (wasClearing) this.paintAround(oldX, oldY, oldX, oldY);
        if (clearing) this.paintAround(newClearX, newClearY, newClearX, newClearY);
        return false;
    }

    /** Whether two clear centers are close enough to be repainted as one combined box. */
    private static boolean clearAreasTouch(float x1, float y1, float x2, float y2) {
        float reach = 2 * FogLayer.CLEAR_RADIUS + 4f;
        return Math.abs(x1 - x2) <= reach && Math.abs(y1 - y2) <= reach;
    }

    /** Repaints the box covering the clear radius around the given center range, plus a small margin. */
    private void paintAround(float minX, float minY, float maxX, float maxY) {
        // These margins cover the extra pixels the circle span in FogLayer.paint can reach.
        int x0 = Math.max(0, PixelMath.floor(minX - FogLayer.CLEAR_RADIUS) - 1);
        int x1 = Math.min(this.width, PixelMath.floor(maxX + FogLayer.CLEAR_RADIUS) + 2);
        // Screen y is converted into band rows by subtracting top.
        int r0 = Math.max(0, PixelMath.floor(minY - FogLayer.CLEAR_RADIUS) - 1 - this.top);
        int r1 = Math.min(this.rows, PixelMath.floor(maxY + FogLayer.CLEAR_RADIUS) + 3 - this.top);
        if (x1 <= x0 || r1 <= r0) return;
        this.paint(r0, r1, x0, x1);
    }

    private void paint(int r0, int r1, int x0, int x1) {
        this.layer.paint(this.canvas.pixels(), this.levels, this.width, this.rows, r0, r1,
                x0, x1, this.offsetA, this.offsetB, this.thresholdWave, this.top, this.clearX, this.clearY);
        // Only the repainted rectangle is marked dirty.
        this.canvas.markDirty(x0, r0, x1 - x0, r1 - r0);
    }

    /** First screen row of the band. */
    int top() {
        return this.top;
    }

}
