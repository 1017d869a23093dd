package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import org.jetbrains.annotations.ApiStatus;

/**
 * The cursor position of the current frame, for hover effects.
 */
public final class PixelPointer {

    /**
     * Until the first update the position is -1/-1 and inside is false, so isWithin() returns
     * false.
     */
    private float x = -1;
    private float y = -1;
    private boolean inside = false;

    @ApiStatus.Internal
    public void update(float x, float y, int screenWidth, int screenHeight) {
        this.x = x;
        this.y = y;
        // The bounds are half-open: x == screenWidth counts as outside.
        this.inside = (x >= 0) && (y >= 0) && (x < screenWidth) && (y < screenHeight);
    }

    public float x() {
        return this.x;
    }

    public float y() {
        return this.y;
    }

    /**
     * If the cursor was inside the screen bounds on the last update.
     */
    public boolean isInside() {
        return this.inside;
    }

    /**
     * The result is squared to avoid a sqrt. Compare it against the squared radius.
     */
    public float distanceSquared(float toX, float toY) {
        float dx = toX - this.x;
        float dy = toY - this.y;
        return (dx * dx) + (dy * dy);
    }

    public boolean isWithin(float toX, float toY, float radius) {
        // This is always false while the cursor is outside the screen, whatever the distance.
        return this.inside && (distanceSquared(toX, toY) <= (radius * radius));
    }

}
