/*
 * Tracks confetti litter heights on one surface. The surface's position and width are copied at
 * construction, so later changes to that surface are not seen here. levels and headroom are
 * indexed by column relative to x: callers pass screen columns, which highestLevel and levelLimit
 * shift by x, and those columns must lie on the surface (see spans). fitUnder fills headroom, and
 * until it runs every column allows the full MAX_LEVELS.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.confetti;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.SurfaceHeadroom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The confetti litter lying on one surface: how many pieces are stacked on each of its columns, and how high a
 * pile may grow there before it would reach the element above.
 */
final class ConfettiSurface {

    /** The most pieces stacked on one column. */
    static final int MAX_LEVELS = 6;

    final int x;
    /** The surface top; the lowest piece lies on the row above it. */
    final int y;
    final int width;
    final boolean floor;
    /** Stacked pieces per column. */
    final int[] levels;
    /** Free rows above each column, up to the element above it. */
    private final int[] headroom;
    /** The surfaces version this surface was last seen in. */
    int seenInVersion = -1;

    ConfettiSurface(@NotNull PixelSurfaces.Surface<ConfettiSurface> surface) {
        this.x = surface.x();
        this.y = surface.y();
        this.width = surface.width();
        this.floor = surface.isFloor();
        this.levels = new int[Math.max(0, this.width)];
        this.headroom = new int[Math.max(0, this.width)];
        // Unmeasured columns count as unlimited room, so levelLimit falls back to MAX_LEVELS.
        Arrays.fill(this.headroom, Integer.MAX_VALUE);
    }

    boolean spans(int column) {
        return (column >= this.x) && (column < this.x + this.width);
    }

    /**
     * Measures the room above each column up to the elements above the surface.
     */
    void fitUnder(@NotNull PixelSurfaces.Surface<ConfettiSurface> surface, @NotNull List<? extends PixelSurfaces.Surface<?>> elements) {
        for (int column = 0; column < this.width; column++) {
            // Headroom is measured one screen column at a time, against the given elements.
            this.headroom[column] = SurfaceHeadroom.freeRowsAbove(surface, this.x + column, 1, elements);
        }
    }

    /** The highest stack over the screen columns from slot on, width columns wide. */
    int highestLevel(int slot, int width) {
        int highest = 0;
        // slot is a screen column. slot - x turns it into an array index, so the range from slot
        // to slot + width - 1 must lie within this surface.
        for (int i = 0; i < width; i++) highest = Math.max(highest, this.levels[slot - this.x + i]);
        return highest;
    }

    /** How many pieces may be stacked there: {@link #MAX_LEVELS}, fewer where an element above leaves less room. */
    int levelLimit(int slot, int width, int scale) {
        int limit = MAX_LEVELS;
        // Free rows are divided by scale to give pieces: 10 free rows at scale 3 allow 3 pieces.
        // The max with 1 guards against a scale of 0.
        for (int i = 0; i < width; i++) limit = Math.min(limit, this.headroom[slot - this.x + i] / Math.max(1, scale));
        return limit;
    }

    void clear() {
        Arrays.fill(this.levels, 0);
    }

}
