/*
 * Holds the container that a child belongs to, plus an optional box in content space.
 * getManagedScreenX and getManagedScreenY add the container's current content origin on every
 * call, so a box keeps its place relative to the content while the container moves. toContentX and
 * toContentY are the inverse step, used when a screen position has to be stored as a box.
 */
package de.ixlevia.fancymenu.customization.element.container;

import org.jetbrains.annotations.NotNull;

/**
 * Links a child element to the container it lives in. A container that arranges its children
 * gives each one a managed box in content space, which then replaces the child's own position
 * and size.
 */
public class ElementContainerLink {

    @NotNull
    private final ElementContainer container;
    /**
     * Until setManagedBox runs, the box fields are zero and the flag is false. clearManagedBox
     * only drops the flag, so the old numbers stay in the fields.
     */
    private boolean managedBox = false;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    public ElementContainerLink(@NotNull ElementContainer container) {
        this.container = container;
    }

    @NotNull
    public ElementContainer getContainer() {
        return this.container;
    }

    /** Sets the box the container arranged for the child, in content space. */
    public void setManagedBox(int x, int y, int width, int height) {
        this.managedBox = true;
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = width;
        this.boxHeight = height;
    }

    public void clearManagedBox() {
        this.managedBox = false;
    }

    public boolean hasManagedBox() {
        return this.managedBox;
    }

    /** The managed box's left edge on screen. */
    public int getManagedScreenX() {
        // Example: a content origin at x 100 and a boxX of 12 give 112; if the origin moves to 80,
        // the same box gives 92.
        return this.container.getContentScreenX() + this.boxX;
    }

    public int getManagedScreenY() {
        return this.container.getContentScreenY() + this.boxY;
    }

    public int getManagedWidth() {
        return this.boxWidth;
    }

    public int getManagedHeight() {
        return this.boxHeight;
    }

    /** Converts a screen x into the content space of the container. */
    public static int toContentX(@NotNull ElementContainer container, int screenX) {
        // This is the inverse of getManagedScreenX: screen x 112 with a content origin at 100
        // gives 12.
        return screenX - container.getContentScreenX();
    }

    /** Converts a screen y into the content space of the container. */
    public static int toContentY(@NotNull ElementContainer container, int screenY) {
        return screenY - container.getContentScreenY();
    }

}
