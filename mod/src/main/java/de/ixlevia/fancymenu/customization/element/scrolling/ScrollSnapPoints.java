package de.ixlevia.fancymenu.customization.element.scrolling;

import java.util.Arrays;

/**
 * Snap-position bookkeeping. Positions are collected, then clamped, sorted and deduplicated
 * so {@link #next} and {@link #nearest} only ever see clean points.
 */
public final class ScrollSnapPoints {

    /** Positions closer than this are considered the same point. */
    private static final double MIN_DISTANCE = 0.5;

    /**
     * Starts with room for 16 points and doubles when full. clear() keeps the array and only
     * resets the count.
     */
    private double[] points = new double[16];
    private int count = 0;

    public void clear() {
        this.count = 0;
    }

    public void add(double position) {
        // NaN is dropped because Math.min and Math.max would pass it through, leaving an
        // unclampable point.
        if (Double.isNaN(position)) return;
        if (this.count == this.points.length) {
            this.points = Arrays.copyOf(this.points, this.count * 2);
        }
        this.points[this.count++] = position;
    }

    /** Adds a position every {@code pageSize} up to (but excluding) {@code max}. */
    public void addPages(int pageSize, int max) {
        if (pageSize <= 0) return;
        // A long counter keeps the step from overflowing int before it is compared with max. For
        // example, pageSize 100 and max 250 add 100 and 200.
        for (long position = pageSize; position < max; position += pageSize) {
            this.add(position);
        }
    }

    /** Finalizes the collected positions: includes the boundaries, clamps, sorts and deduplicates. */
    public void finish(int max) {
        // A negative max is treated as 0.
        int limit = Math.max(0, max);
        // Both boundaries are always added, so count is at least 2 and the dedup below can safely
        // start from index 1.
        this.add(0);
        this.add(limit);
        for (int i = 0; i < this.count; i++) {
            this.points[i] = Math.min(limit, Math.max(0, this.points[i]));
        }
        Arrays.sort(this.points, 0, this.count);
        // Each point is compared with the last kept point, not its neighbour. So 0, 0.3 and 0.6
        // keep 0 and 0.6.
        int unique = 1;
        for (int i = 1; i < this.count; i++) {
            if (this.points[i] - this.points[unique - 1] >= MIN_DISTANCE) {
                this.points[unique++] = this.points[i];
            }
        }
        // If a point just before the end was kept instead of the end itself, move it onto the end.
        this.points[unique - 1] = (unique > 1 && limit - this.points[unique - 1] < MIN_DISTANCE)? limit : this.points[unique - 1];
        this.count = unique;
    }

    /** The next snap position in the given direction, or the current position if there is none. */
    public double next(double position, boolean forward) {
        if (forward) {
            for (int i = 0; i < this.count; i++) {
                if (this.points[i] >= position + MIN_DISTANCE) return this.points[i];
            }
        } else {
            for (int i = this.count - 1; i >= 0; i--) {
                if (this.points[i] <= position - MIN_DISTANCE) return this.points[i];
            }
        }
        return position;
    }

    /**
     * Returns the position unchanged when there are no points. On a tie the lower point wins,
     * because the comparison is strict.
     */
    public double nearest(double position) {
        if (this.count == 0) return position;
        double nearest = this.points[0];
        for (int i = 1; i < this.count; i++) {
            if (Math.abs(this.points[i] - position) < Math.abs(nearest - position)) {
                nearest = this.points[i];
            }
        }
        return nearest;
    }

}
