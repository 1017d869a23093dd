/*
 * Keeps one pile of ash on a surface as a float height per column. deposit adds ash and sheds
 * steep steps onto the neighbours, sink lowers every column, and paint draws whole rows. Painting
 * is kept apart from the heights: sync copies the whole-row heights into painted and invalidates
 * only the columns that changed, so paint matches the pile only after a sync. tones fixes a random
 * tone for every cell in the constructor, so the grain stays the same as the pile grows and
 * shrinks.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.embers;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.CanvasPainter;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.TiledCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

/**
 * The ash piled up on one surface (an element top or the floor), one height per column. Landing flakes add ash,
 * steep steps slide down to the neighbours, and the pile slowly sinks. The pile is painted into a tiled canvas;
 * {@link #sync} marks the columns whose painted height changed.
 */
final class AshDrift {

    /** Ash tones from dark to light. */
    static final int[] ASH = {0xFF3B3735, 0xFF57514D, 0xFF7A736E, 0xFF9D9691, 0xFFC2BCB6};
    /** The highest pile on an element top and on the floor, in rows. */
    private static final float MAX_ON_ELEMENT = 4.0F;
    private static final float MAX_ON_FLOOR = 7.0F;
    /** Ash lost per second through settling. */
    private static final float SINK_PER_SECOND = 0.015F;

    final boolean floor;
    final int x0;
    /** The surface top; the pile grows upwards from the row above it. */
    final int top;
    final int columns;
    final float[] heights;
    /**
     * Whole-row height per column as of the last sync; paint draws from this array, not from
     * heights.
     */
    private final int[] painted;
    /**
     * One tone per cell and MAX_ON_FLOOR cells per column, indexed column * 7 + row; sized for the
     * floor limit, so element drifts use only the first four cells of each column.
     */
    private final byte[] tones;
    private boolean paintedOn = false;

    AshDrift(@NotNull PixelRandom random, boolean floor, int x, int y, int width) {
        this.floor = floor;
        this.x0 = x;
        this.top = y;
        // A negative width gives an empty drift instead of a negative array size.
        this.columns = Math.max(0, width);
        this.heights = new float[this.columns];
        this.painted = new int[this.columns];
        this.tones = new byte[this.columns * (int) MAX_ON_FLOOR];
        // The upper bound is ASH.length - 2, which leaves room for the step lighter that paint
        // adds to each column's top row.
        for (int i = 0; i < this.tones.length; i++) this.tones[i] = (byte) random.rangeInt(0, ASH.length - 2);
    }

    /** The whole rows of ash on the column. */
    int height(int column) {
        return PixelMath.floor(this.heights[column]);
    }

    /** The row a flake falling onto the column lands on: the top of its pile. */
    int surfaceRow(int column) {
        // Example: top 200 with 2.6 rows of ash gives a height of 2 and row 198.
        return this.top - this.height(column);
    }

    /** Adds ash to the column; ash on a step higher than one row slides to the lower neighbour. */
    void deposit(int column, float amount) {
        float max = this.floor ? MAX_ON_FLOOR : MAX_ON_ELEMENT;
        this.heights[column] = Math.min(max, this.heights[column] + amount);
        for (int side = -1; side <= 1; side += 2) {
            int neighbour = column + side;
            if ((neighbour < 0) || (neighbour >= this.columns)) continue;
            float step = this.heights[column] - this.heights[neighbour];
            // Example: 3.0 beside 0.5 is a step of 2.5, so 0.75 slides over, leaving 2.25 and
            // 1.25, a step of exactly one. Only the deposited column's two direct neighbours are
            // levelled.
            if (step > 1.0F) {
                float slide = (step - 1.0F) * 0.5F;
                this.heights[column] -= slide;
                this.heights[neighbour] += slide;
            }
        }
    }

    /** The pile settles a little. */
    void sink(float deltaSeconds) {
        // Clamped at zero. At 0.015 rows per second, a full floor pile of 7 rows takes about 467
        // seconds to sink away.
        for (int i = 0; i < this.columns; i++) this.heights[i] = Math.max(0.0F, this.heights[i] - SINK_PER_SECOND * deltaSeconds);
    }

    /** Marks the columns whose painted pile is out of date (all of them when the drift got switched on or off). */
    void sync(boolean on, @NotNull TiledCanvas canvas) {
        // A toggle forces every column to be redone: switching off clears each column's old rows,
        // and switching on draws them all.
        boolean toggled = on != this.paintedOn;
        this.paintedOn = on;
        for (int column = 0; column < this.columns; column++) {
            int height = on ? this.height(column) : 0;
            if (!toggled && (height == this.painted[column])) continue;
            // The taller of the old and new height covers both the rows that appear and the rows
            // that vanish. Example: painted 3 and now 1 invalidates top - 3 to top.
            int rows = Math.max(height, this.painted[column]);
            this.painted[column] = height;
            if (rows > 0) canvas.invalidate(this.x0 + column, this.top - rows, this.x0 + column + 1, this.top);
        }
    }

    /** Marks the drift's whole area. */
    void invalidateAll(@NotNull TiledCanvas canvas) {
        // Uses the floor limit for every drift, the tallest a pile can get.
        canvas.invalidate(this.x0, this.top - (int) MAX_ON_FLOOR, this.x0 + this.columns, this.top);
    }

    void paint(@NotNull CanvasPainter painter) {
        if (!this.paintedOn) return;
        for (int column = 0; column < this.columns; column++) {
            int height = this.painted[column];
            for (int row = 0; row < height; row++) {
                // The upper rows are lighter; the tone per cell is fixed, so the pile keeps its grain.
                int tone = Math.min(ASH.length - 1, this.tones[(column * (int) MAX_ON_FLOOR) + row] + ((row == height - 1) ? 1 : 0));
                // Row 0 sits at top - 1, the row just above the surface.
                painter.pixel(this.x0 + column, this.top - 1 - row, ASH[tone]);
            }
        }
    }

}
