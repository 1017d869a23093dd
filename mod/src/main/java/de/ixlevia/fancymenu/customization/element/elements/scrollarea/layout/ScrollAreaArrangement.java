/*
 * Acts as a mutable scratch record between a scroll area and an arranger, used in this order:
 * prepare, set the natural sizes and settings, run an arranger, then read x, y, width, height and
 * the content size. The axis helpers let an arranger work in main and cross terms, so one
 * algorithm serves both scroll directions.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout;

import org.jetbrains.annotations.NotNull;

/**
 * The input and output of a {@link ScrollAreaArranger}: the children's natural sizes and the
 * layout settings in, a box per child and the content size out. Boxes are in content space
 * (the content's top-left corner is 0, 0) and include the padding.
 * <p>
 * The arrangers work on a main axis (the one the area scrolls on: y, or x when horizontal) and a
 * cross axis; {@link #place} maps them onto x and y.
 */
public final class ScrollAreaArrangement {

    /**
     * Equals the length of every array after prepare; arrangers loop from 0 to count.
     */
    public int count = 0;
    public int[] naturalWidth = new int[0];
    public int[] naturalHeight = new int[0];
    public int[] x = new int[0];
    public int[] y = new int[0];
    public int[] width = new int[0];
    public int[] height = new int[0];

    public int viewportWidth;
    public int viewportHeight;
    /** Whether the main axis is horizontal. */
    public boolean horizontal;
    public int padding;
    public int spacing;
    @NotNull
    public ScrollAreaAlignment alignment = ScrollAreaAlignment.START;
    /**
     * Read only by the grid arranger; with gridAutoFit set, gridMinCellSize decides the number of
     * lines instead.
     */
    public int gridLines = 1;
    public boolean gridAutoFit = false;
    public int gridMinCellSize = 1;

    public int contentWidth;
    public int contentHeight;

    /** Makes room for the given number of children. */
    public void prepare(int count) {
        // Replaces every array with new zeroed ones, so it must run before the natural sizes are
        // set, or it wipes them.
        this.count = count;
        this.naturalWidth = new int[count];
        this.naturalHeight = new int[count];
        this.x = new int[count];
        this.y = new int[count];
        this.width = new int[count];
        this.height = new int[count];
    }

    /**
     * The child's size along the scroll axis: its height when vertical, its width when horizontal.
     */
    public int naturalMain(int index) {
        return this.horizontal ? this.naturalWidth[index] : this.naturalHeight[index];
    }

    public int naturalCross(int index) {
        return this.horizontal ? this.naturalHeight[index] : this.naturalWidth[index];
    }

    /** The viewport's size on the cross axis, less the padding on both sides (at least 0). */
    public int availableCross() {
        // For example, vertical with viewport width 200 and padding 10 gives 180; padding 120
        // gives 0 rather than -40.
        return Math.max(0, (this.horizontal ? this.viewportHeight : this.viewportWidth) - (2 * this.padding));
    }

    /** Sets the box of a child from main and cross axis values. */
    public void place(int index, int main, int cross, int mainSize, int crossSize) {
        // For example, when vertical, place(i, 50, 10, 30, 180) gives x 10, y 50, width 180 and
        // height 30.
        this.x[index] = this.horizontal ? main : cross;
        this.y[index] = this.horizontal ? cross : main;
        this.width[index] = this.horizontal ? mainSize : crossSize;
        this.height[index] = this.horizontal ? crossSize : mainSize;
    }

    /** Sets the content size from main and cross axis values. */
    public void setContentSize(int main, int cross) {
        this.contentWidth = this.horizontal ? main : cross;
        this.contentHeight = this.horizontal ? cross : main;
    }

    /** Where a child of the size starts in a space of the given size, by the alignment (FILL counts as START). */
    public int align(int space, int size) {
        return switch (this.alignment) {
            // Integer division rounds down: space 101 and size 50 give 25. A child larger than the
            // space gets a negative start with CENTER or END and overhangs.
            case CENTER -> (space - size) / 2;
            case END -> space - size;
            default -> 0;
        };
    }

}
