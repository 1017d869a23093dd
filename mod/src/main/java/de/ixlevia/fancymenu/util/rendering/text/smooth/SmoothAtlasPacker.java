/*
 * Places rectangles in a fixed-size atlas on horizontal shelves stacked from the top. Each shelf
 * fills left to right, and allocate returns a position packed into a long that x and y unpack.
 * Space is never freed per rectangle; reset drops every shelf at once.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * A simple shelf packer for atlas textures. Allocation order:
 * best fit on existing shelves (smallest height waste), then a new
 * shelf, then {@link #NO_SPACE}.
 */
final class SmoothAtlasPacker {

    /**
     * Returned when a rectangle cannot be placed. Compare against it before unpacking, since x and
     * y of it both read -1.
     */
    static final long NO_SPACE = -1L;

    private static final int SHELF_HEIGHT_STEP = 4;

    private final int width;
    private final int height;
    /**
     * Parallel lists indexed by shelf: top edge, height, and width already filled.
     */
    private final IntArrayList shelfY = new IntArrayList();
    private final IntArrayList shelfHeight = new IntArrayList();
    private final IntArrayList shelfUsedWidth = new IntArrayList();
    /**
     * Top edge for the next shelf to open. Shelves only grow downward until reset.
     */
    private int nextShelfY;

    SmoothAtlasPacker(int width, int height) {
        this.width = width;
        this.height = height;
    }

    long allocate(int width, int height) {
        if (width <= 0 || height <= 0 || width > this.width || height > this.height) {
            return NO_SPACE;
        }
        int best = -1;
        int bestWaste = Integer.MAX_VALUE;
        for (int i = 0; i < this.shelfY.size(); i++) {
            int shelfHeight = this.shelfHeight.getInt(i);
            int waste = shelfHeight - height;
            // A shelf qualifies only if it is at least as tall as the rectangle and wastes at most
            // max(4, height / 2) rows. So a 10-high glyph fits shelves 10 to 15 tall.
            if (waste < 0 || waste > Math.max(SHELF_HEIGHT_STEP, height / 2)) {
                continue;
            }
            if (this.shelfUsedWidth.getInt(i) + width <= this.width && waste < bestWaste) {
                best = i;
                bestWaste = waste;
            }
        }
        if (best < 0) {
            // Height is rounded up to a multiple of 4 and capped at the atlas height, e.g. 10
            // becomes 12.
            int shelfHeight = Math.min(this.height, ((height + SHELF_HEIGHT_STEP - 1) / SHELF_HEIGHT_STEP) * SHELF_HEIGHT_STEP);
            if (this.nextShelfY + shelfHeight > this.height) {
                return NO_SPACE;
            }
            best = this.shelfY.size();
            this.shelfY.add(this.nextShelfY);
            this.shelfHeight.add(shelfHeight);
            this.shelfUsedWidth.add(0);
            this.nextShelfY += shelfHeight;
        }
        int x = this.shelfUsedWidth.getInt(best);
        this.shelfUsedWidth.set(best, x + width);
        // x goes in the high 32 bits and y in the low 32, masked so y cannot sign-extend into x.
        return ((long) x << 32) | (this.shelfY.getInt(best) & 0xFFFFFFFFL);
    }

    void reset() {
        this.shelfY.clear();
        this.shelfHeight.clear();
        this.shelfUsedWidth.clear();
        this.nextShelfY = 0;
    }

    static int x(long position) {
        return (int) (position >>> 32);
    }

    static int y(long position) {
        return (int) position;
    }

}
