package de.ixlevia.fancymenu.util.rendering.scissor;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scissor area defined by a convex polygon.
 * <p>
 * Every edge of the polygon is stored as a normalized line equation
 * {@code a*x + b*y + c} that evaluates to {@code >= 0} for points inside the polygon,
 * no matter whether the polygon is wound clockwise or counterclockwise.
 * <p>
 * All given polygons are treated as convex. For concave polygons the results are undefined.
 */
public final class ScissorShape {

    /**
     * An edge counts as crossed if a corner lies more than this distance outside the edge.
     * Primitives touching an edge only because of precision errors therefore stay on
     * the untouched buffer path.
     */
    static final float EDGE_TOLERANCE = 0.001F;
    /**
     * The rotation and skew terms m01 and m10 count as zero up to this magnitude, so the rectangle
     * still counts as axis aligned.
     */
    private static final float AXIS_ALIGNED_EPSILON = 1.0E-6F;
    /**
     * Shared instance with no corners, so isEmpty() is true and contains() always returns false.
     */
    private static final ScissorShape EMPTY = new ScissorShape(new float[0], new float[0]);

    private final float[] cornersX;
    private final float[] cornersY;
    /**
     * Edge equations in the form {@code edgeA*x + edgeB*y + edgeC}, one per corner,
     * for the edge from that corner to the next one.
     * Package private to the clipper.
     */
    final float[] edgeA;
    final float[] edgeB;
    final float[] edgeC;

    private ScissorShape(float[] cornersX, float[] cornersY) {
        this.cornersX = cornersX;
        this.cornersY = cornersY;
        int edgeCount = cornersX.length;
        this.edgeA = new float[edgeCount];
        this.edgeB = new float[edgeCount];
        this.edgeC = new float[edgeCount];
        // Only EMPTY gets here. The factories return it for fewer than 3 corners, and its edge
        // arrays stay empty.
        if (edgeCount < 3) {
            return;
        }

        // Signed area decides the winding, so the inside always gets positive values
        double wind = 0.0;
        for (int i = 0; i < edgeCount; i++) {
            int j = (i + 1) % edgeCount;
            wind += (double) cornersX[i] * cornersY[j] - (double) cornersX[j] * cornersY[i];
        }
        // Zero area from collinear corners picks +1.
        double sign = wind >= 0.0 ? 1.0 : -1.0;

        for (int i = 0; i < edgeCount; i++) {
            int j = (i + 1) % edgeCount;
            double dx = cornersX[j] - cornersX[i];
            double dy = cornersY[j] - cornersY[i];

            double length = Math.sqrt(dx * dx + dy * dy);
            // A repeated consecutive corner gives dx = dy = 0. Using length 1 keeps a, b and c at
            // 0 instead of NaN, so that edge evaluates to 0 everywhere and never rejects a point.
            if (length <= 0.0) {
                length = 1.0;
            }
            // Dividing by the length makes the value a signed distance, which is what lets
            // EDGE_TOLERANCE act as a distance. For the example square's first edge, a = 0, b = 1
            // and c = 0, so inside means y >= 0.
            double a = sign * -dy / length;
            double b = sign * dx / length;

            this.edgeA[i] = (float) a;
            this.edgeB[i] = (float) b;
            this.edgeC[i] = (float) -(a * cornersX[i] + b * cornersY[i]);
        }
    }

    /**
     * Creates a shape from a rectangle that got transformed by an affine 2x3 matrix.
     * The matrix maps a point like {@code x * m00 + y * m10 + m20} for the x axis and
     * like {@code x * m01 + y * m11 + m21} for the y axis. Returns {@code null} when the
     * matrix has no rotation or skew, so the rectangle stays axis aligned.
     */
    @Nullable
    public static ScissorShape ofTransformedRectangle(float m00, float m01, float m10, float m11, float m20, float m21, float left, float top, float right, float bottom) {
        // Without rotation or skew no polygon shape is needed
        if (Math.abs(m01) <= AXIS_ALIGNED_EPSILON && Math.abs(m10) <= AXIS_ALIGNED_EPSILON) {
            // A mirror with negative m00 or m11 also returns null, because only the off-diagonal
            // terms are checked.
            return null;
        }

        // Corners go around the rectangle in order so the transformed quad does not cross itself.
        float[] localX = new float[] {left, right, right, left};
        float[] localY = new float[] {top, top, bottom, bottom};
        float[] cornersX = new float[4];
        float[] cornersY = new float[4];
        for (int i = 0; i < 4; i++) {
            cornersX[i] = localX[i] * m00 + localY[i] * m10 + m20;
            cornersY[i] = localX[i] * m01 + localY[i] * m11 + m21;
        }
        return ofConvexPolygon(cornersX, cornersY);
    }

    /**
     * Creates a shape from a convex polygon with corners in either winding order.
     * Fewer than 3 corners produce an empty shape that rejects everything.
     */
    @NotNull
    public static ScissorShape ofConvexPolygon(float @NotNull [] cornersX, float @NotNull [] cornersY) {
        if (cornersX.length != cornersY.length) {
            throw new IllegalArgumentException("Corner coordinate arrays need the same length");
        }
        if (cornersX.length < 3) {
            // The shared EMPTY is returned for 0 to 2 corners.
            return EMPTY;
        }
        // Copies keep later writes to the caller's arrays out of the shape.
        return new ScissorShape(Arrays.copyOf(cornersX, cornersX.length), Arrays.copyOf(cornersY, cornersY.length));
    }

    @NotNull
    public static ScissorShape ofRectangle(float left, float top, float right, float bottom) {
        // Zero or negative width or height gives EMPTY.
        if (right <= left || bottom <= top) {
            return EMPTY;
        }
        return new ScissorShape(new float[]{left, right, right, left}, new float[]{top, top, bottom, bottom});
    }

    /**
     * Nesting scissors intersect, so a child area can never escape its parents.
     * {@code null} behaves like a full screen scissor and returns the other shape.
     */
    @Nullable
    public static ScissorShape intersect(@Nullable ScissorShape first, @Nullable ScissorShape second) {
        // null means no restriction, so the other side is returned as is. Both null stays null.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        if (first.isEmpty() || second.isEmpty()) {
            return EMPTY;
        }

        // Sutherland Hodgman cut of second's half planes
        float[] xx = first.cornersX;
        float[] yy = first.cornersY;
        int size = xx.length;
        for (int edge = 0; edge < second.edgeA.length; edge++) {
            if (size <= 0) {
                break;
            }

            float ea = second.edgeA[edge];
            float eb = second.edgeB[edge];
            float ec = second.edgeC[edge];
            // Cutting a convex polygon with one line adds at most one corner, so size + 1 slots
            // are enough.
            float[] newX = new float[size + 1];
            float[] newY = new float[size + 1];
            int newSize = 0;
            for (int p = 0; p < size; p++) {
                int n = (p + 1) % size;
                float val = ea * xx[p] + eb * yy[p] + ec;
                float next = ea * xx[n] + eb * yy[n] + ec;

                // The exact zero test is used here, without EDGE_TOLERANCE.
                if (val >= 0.0F) {
                    newX[newSize] = xx[p];
                    newY[newSize] = yy[p];
                    newSize++;
                }
                if ((val >= 0.0F) != (next >= 0.0F)) {
                    // val and next have opposite signs, so the divisor is never zero and t lies in
                    // [0, 1]. Example: val 2 and next -1 give t = 2/3.
                    float t = val / (val - next);
                    newX[newSize] = xx[p] + (xx[n] - xx[p]) * t;
                    newY[newSize] = yy[p] + (yy[n] - yy[p]) * t;
                    newSize++;
                }
            }
            xx = newX;
            yy = newY;
            size = newSize;
        }
        // Shapes that only touch, or do not overlap at all, leave fewer than 3 corners.
        if (size < 3) {
            return EMPTY;
        }
        return new ScissorShape(Arrays.copyOf(xx, size), Arrays.copyOf(yy, size));
    }

    public boolean isEmpty() {
        return cornersX.length < 3;
    }

    public boolean contains(double x, double y) {
        if (isEmpty()) {
            return false;
        }
        for (int i = 0; i < edgeA.length; i++) {
            // Points up to EDGE_TOLERANCE outside an edge still count as inside.
            if (edgeA[i] * x + edgeB[i] * y + edgeC[i] < -EDGE_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    public int getCornerCount() {
        return cornersX.length;
    }

    public float getCornerX(int index) {
        return cornersX[index];
    }

    public float getCornerY(int index) {
        return cornersY[index];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ScissorShape[");
        for (int i = 0; i < cornersX.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('(').append(cornersX[i]).append(", ").append(cornersY[i]).append(')');
        }
        return builder.append(']').toString();
    }

}
