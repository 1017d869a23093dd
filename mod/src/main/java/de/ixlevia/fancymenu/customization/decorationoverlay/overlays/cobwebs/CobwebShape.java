package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cobwebs;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The web itself, baked once for the top-left corner as a {@link PixelSprite}: straight radial threads fanning out
 * from the corner, optional rim arcs joining their ends and sagging ring arcs between neighbouring threads. The right
 * corner is the same sprite mirrored at paint time. Thread angles sweep from the top edge down to the left edge. The
 * arcs are quadratic beziers pulled toward the corner through the chord middle, so the rings sag between the threads.
 *
 * <p>Code {@code a} is the straight radial thread, {@code b} the rim arc (closed shape only), {@code c} the rings.
 * The cached {@code xs}/{@code ys} let the overlay place its dew glints on thread pixels.</p>
 */
final class CobwebShape {

    static final int THREAD_COLOR = 0xD8DCE8; // a fine grey-white

    private static final int RADIAL_ALPHA = 185;
    private static final int RIM_ALPHA = 160;
    private static final int RING_ALPHA = 125;

    /**
     * The angles run from 0 (along the top edge) to about pi/2 (down the left edge). The two
     * length arrays and the arc code index this array by the same thread number, so all three need
     * the same length.
     */
    private static final double[] ANGLES = {0, 0.27, 0.56, 0.87, 1.19, 1.5708};
    private static final int[] OPEN_LENGTHS = {96, 108, 116, 104, 88, 72};   // ragged edge, longest in the middle
    private static final int[] CLOSED_LENGTHS = {94, 102, 108, 102, 90, 78}; // dome, short at both ends
    /**
     * Ring radii in web pixels, closer together toward the corner.
     */
    private static final int[] RING_RADII = {12, 24, 38, 54, 72, 90};

    private static final PixelPalette PALETTE = PixelPalette.builder()
            .rgb('a', THREAD_COLOR, RADIAL_ALPHA)
            .rgb('b', THREAD_COLOR, RIM_ALPHA)
            .rgb('c', THREAD_COLOR, RING_ALPHA)
            .build();

    static final CobwebShape OPEN = new CobwebShape(false);
    static final CobwebShape CLOSED = new CobwebShape(true);

    final int[] xs;
    final int[] ys;
    final PixelSprite sprite;

    private CobwebShape(boolean closed) {
        Builder b = new Builder();
        int[] len = closed ? CLOSED_LENGTHS : OPEN_LENGTHS;
        for (int i = 0; i < ANGLES.length; i++) {
            // Threads are added before the rims and rings. Builder keeps the first code written to
            // a pixel, so crossings show the radial alpha.
            b.line(0, 0, Math.cos(ANGLES[i]) * len[i], Math.sin(ANGLES[i]) * len[i], 'a');
        }
        if (closed) {
            // Join the ends of every pair of neighbouring threads with a rim arc
            for (int i = 0; i < ANGLES.length - 1; i++) {
                b.arc(i, len[i], len[i + 1], 'b', 0.87);
            }
        }
        for (int r : RING_RADII) {
            for (int i = 0; i < ANGLES.length - 1; i++) {
                // Clip each ring to the shorter of its two threads so it never pokes out; closed rings also keep
                // clear of the rim arc
                boolean fits = r <= Math.min(len[i], len[i + 1]) - (closed ? 9 : 0);
                if (fits) {
                    b.arc(i, r, r, 'c', 0.8);
                }
            }
        }
        // The arrays are trimmed to the real count, so pixelCount() and any dew index below it
        // always land on a thread pixel.
        this.xs = Arrays.copyOf(b.xs, b.count);
        this.ys = Arrays.copyOf(b.ys, b.count);

        int w = 0;
        int h = 0;
        for (int i = 0; i < b.count; i++) {
            // add() drops negative pixels, so max+1 gives the full size from the corner origin.
            w = Math.max(w, xs[i] + 1);
            h = Math.max(h, ys[i] + 1);
        }
        char[] codes = new char[w * h];
        Arrays.fill(codes, '.');
        for (int i = 0; i < b.count; i++) {
            codes[ys[i] * w + xs[i]] = b.codes[i];
        }
        this.sprite = PixelSprite.fromCodes(w, h, codes);
    }

    /**
     * The shapes' shared palette; the overlay passes it when drawing.
     */
    @NotNull
    static PixelPalette palette() {
        return PALETTE;
    }

    /**
     * The threads' pixel count, used to spread the dew over them.
     */
    int pixelCount() {
        return xs.length;
    }

    private static final class Builder {

        private final IntOpenHashSet seen = new IntOpenHashSet();
        int[] xs = new int[1024];
        int[] ys = new int[1024];
        char[] codes = new char[1024];
        int count = 0;

        /**
         * Rounds half up to a pixel. A pixel already taken, or one with a negative coordinate, is
         * ignored.
         */
        void add(double x, double y, char code) {
            int px = (int) Math.floor(x + 0.5);
            int py = (int) Math.floor(y + 0.5);
            // The key py * 1000 + px stays unique only while px is below 1000. Thread lengths here
            // stay under 120.
            if (px < 0 || py < 0 || !this.seen.add(py * 1000 + px)) {
                return;
            }
            if (this.count == this.xs.length) {
                this.xs = Arrays.copyOf(this.xs, this.count * 2);
                this.ys = Arrays.copyOf(this.ys, this.count * 2);
                this.codes = Arrays.copyOf(this.codes, this.count * 2);
            }
            this.xs[this.count] = px;
            this.ys[this.count] = py;
            this.codes[this.count] = code;
            this.count++;
        }

        void line(double x0, double y0, double x1, double y1, char code) {
            // One sample per pixel along the longer axis leaves no gaps. Equal endpoints give 0
            // steps, and that case is handled apart to avoid a division by zero.
            int steps = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
            if (steps == 0) {
                add(x0, y0, code);
                return;
            }
            for (int s = 0; s <= steps; s++) {
                add(x0 + (x1 - x0) * s / steps, y0 + (y1 - y0) * s / steps, code);
            }
        }

        /**
         * An arc from one thread to the next, sampled along a quadratic bezier whose control point sits on the middle
         * angle at {@code sag} times the average of both radii.
         */
        void arc(int thread, double rInner, double rOuter, char code, double sag) {
            // thread + 1 must still be an index into ANGLES, so thread can be at most
            // ANGLES.length - 2.
            double aInner = ANGLES[thread];
            double aOuter = ANGLES[thread + 1];
            double ax = Math.cos(aInner) * rInner;
            double ay = Math.sin(aInner) * rInner;
            double bx = Math.cos(aOuter) * rOuter;
            double by = Math.sin(aOuter) * rOuter;
            double mid = (aInner + aOuter) / 2;
            // Example: ring 24 with sag 0.8 puts the control point 19.2 out on the middle angle,
            // inside the chord, so the ring dips toward the corner.
            double midR = (rInner + rOuter) / 2 * sag;
            double cx = Math.cos(mid) * midR;
            double cy = Math.sin(mid) * midR;
            double lastX = ax;
            double lastY = ay;
            // Ten bezier segments are joined with line() so the curve stays unbroken.
            for (int s = 1; s <= 10; s++) {
                double t = s / 10.0;
                double nx = bezier(ax, cx, bx, t);
                double ny = bezier(ay, cy, by, t);
                line(lastX, lastY, nx, ny, code);
                lastX = nx;
                lastY = ny;
            }
        }

        private static double bezier(double p0, double p1, double p2, double t) {
            double u = 1 - t;
            return u * u * p0 + 2 * u * t * p1 + t * t * p2;
        }

    }

}
