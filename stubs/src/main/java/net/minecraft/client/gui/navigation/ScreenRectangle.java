/*
 * Stand-in for the game's screen rectangle: position and size in GUI units.
 */
package net.minecraft.client.gui.navigation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int x, int y, int width, int height) {

    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    public int left() {
        return this.x;
    }

    public int top() {
        return this.y;
    }

    public int right() {
        return this.x + this.width;
    }

    public int bottom() {
        return this.y + this.height;
    }

    /** The part both rectangles cover, or null when they don't overlap. */
    @Nullable
    public ScreenRectangle intersection(ScreenRectangle other) {
        int left = Math.max(this.left(), other.left());
        int top = Math.max(this.top(), other.top());
        int right = Math.min(this.right(), other.right());
        int bottom = Math.min(this.bottom(), other.bottom());
        // Rectangles that only touch along an edge give a rectangle of zero width or height here,
        // where the game's class returns null for them.
        return (left <= right && top <= bottom) ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }

    public boolean containsPoint(int x, int y) {
        return x >= this.left() && x < this.right() && y >= this.top() && y < this.bottom();
    }

    /** The rectangle between the transformed top-left and bottom-right corners. */
    public ScreenRectangle transformAxisAligned(Matrix3x2fc pose) {
        return bounds(pose, this.left(), this.top(), this.right(), this.bottom());
    }

    /** The smallest rectangle that holds all four corners transformed by the pose. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        return bounds(pose, this.left(), this.top(), this.right(), this.top(), this.left(), this.bottom(), this.right(), this.bottom());
    }

    private static ScreenRectangle bounds(Matrix3x2fc pose, float... corners) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Vector2f point = new Vector2f();
        for (int i = 0; i < corners.length; i += 2) {
            pose.transformPosition(corners[i], corners[i + 1], point);
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        int x = (int) Math.floor(minX);
        int y = (int) Math.floor(minY);
        return new ScreenRectangle(x, y, (int) Math.ceil(maxX) - x, (int) Math.ceil(maxY) - y);
    }

}
