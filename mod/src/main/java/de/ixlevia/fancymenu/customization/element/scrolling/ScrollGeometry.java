/*
 * Holds the numbers of one scrollable box and derives from them the scroll range, the content's
 * screen position and hit tests. Call setViewport before setContentSize, because the content size
 * is clamped against the viewport size stored at that moment. The scroll position is stored as
 * given, without clamping. The getters only read this shared state, so the results are current
 * only after all three setters have run for the frame.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

/**
 * The boxes of a scrollable element in screen space: the viewport (the element's box the content
 * is clipped to) and the content, shifted by the scroll position.
 */
public final class ScrollGeometry {

    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private int contentWidth;
    private int contentHeight;
    private double scrollX;
    private double scrollY;

    public void setViewport(int x, int y, int width, int height) {
        this.viewportX = x;
        this.viewportY = y;
        // Negative sizes become 0, so the max-scroll math never works with a negative viewport.
        this.viewportWidth = Math.max(0, width);
        this.viewportHeight = Math.max(0, height);
    }

    /**
     * Sets the content size. On an axis that scrolls, the content is never smaller than the
     * viewport; on an axis that doesn't, it is the viewport's size.
     */
    public void setContentSize(int width, int height, boolean scrollsX, boolean scrollsY) {
        // Example: with a viewport 100 wide, content 60 wide on a scrolling axis becomes 100 and
        // getMaxScrollX gives 0. Content 250 wide stays 250 and gives a range of 150.
        this.contentWidth = scrollsX ? Math.max(this.viewportWidth, width) : this.viewportWidth;
        this.contentHeight = scrollsY ? Math.max(this.viewportHeight, height) : this.viewportHeight;
    }

    /** The scroll position the content is shifted by. */
    public void setScroll(double scrollX, double scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public int getViewportX() {
        return this.viewportX;
    }

    public int getViewportY() {
        return this.viewportY;
    }

    public int getViewportWidth() {
        return this.viewportWidth;
    }

    public int getViewportHeight() {
        return this.viewportHeight;
    }

    public int getContentWidth() {
        return this.contentWidth;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    /** The largest scroll position on the horizontal axis. */
    public int getMaxScrollX() {
        // Clamped at 0 as well, although setContentSize already keeps the content at least as
        // large as the viewport.
        return Math.max(0, this.contentWidth - this.viewportWidth);
    }

    public int getMaxScrollY() {
        return Math.max(0, this.contentHeight - this.viewportHeight);
    }

    /** Where the content's left edge is on screen. */
    public int getContentScreenX() {
        // Rounded so the content moves by whole pixels. Example: viewport x 10 with scroll 24.6
        // puts the content's left edge at 10 - 25 = -15.
        return this.viewportX - (int) Math.round(this.scrollX);
    }

    /** Where the content's top edge is on screen. */
    public int getContentScreenY() {
        return this.viewportY - (int) Math.round(this.scrollY);
    }

    /** Whether the screen point is inside the viewport (right and bottom edges exclusive). */
    public boolean isInViewport(double x, double y) {
        return (x >= this.viewportX) && (y >= this.viewportY) && (x < this.viewportX + this.viewportWidth) && (y < this.viewportY + this.viewportHeight);
    }

}
