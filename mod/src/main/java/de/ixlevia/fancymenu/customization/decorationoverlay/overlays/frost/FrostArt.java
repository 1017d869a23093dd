package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.frost;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

final class FrostArt {

    // Base colour of the ice glaze and its alpha levels.
    static final int GLAZE = 0xC4DCF6;
    static final int[] GLAZE_ALPHA = {52, 86, 124};

    // Crystal tones, indexed by the tone value passed to IceLayer#crystal (light to dark).
    static final int[] TONE = {0xFFFFFF, 0xE4F0FF, 0xBFD8F5, 0x9ABBE8};
    static final int SHADED_TONE_ALPHA = 190;

    // Colour of a crack drawn over crystal, and of the glint arms.
    static final int CRACK_ON_CRYSTAL = 0x4A6CA8;
    static final int GLINT_ARM = 0xEAF4FF;

    // Sixteen compass headings, clockwise from right (screen coordinates, y pointing down).
    static final int[][] DIRECTIONS = {
            {1, 0}, {2, 1}, {1, 1}, {1, 2}, {0, 1}, {-1, 2}, {-1, 1}, {-2, 1},
            {-1, 0}, {-2, -1}, {-1, -1}, {-1, -2}, {0, -1}, {1, -2}, {1, -1}, {2, -1}};

    // Cardinal headings (indices into DIRECTIONS).
    static final int RIGHT = 0;
    static final int DOWN = 4;
    static final int LEFT = 8;
    static final int UP = 12;

    private FrostArt() {
    }

    /** Moves the walker one cell along its major axis; the minor axis advances whenever the accumulated
     *  {@link Walker#slide} fraction reaches a whole cell. */
    static void step(@NotNull Walker walker, int direction) {
        // The mask wraps any heading, negative ones included, into 0..15, e.g. -1 & 15 = 15.
        int[] d = DIRECTIONS[direction & 15];
        // Exact diagonals such as {1, 1} count as horizontal here and in shard, so the two always
        // agree on the major axis.
        if (Math.abs(d[0]) >= Math.abs(d[1])) {
            walker.x += Integer.signum(d[0]);
            // For {2, 1}, slide grows by 0.5 per step, so y moves on every second x step. The
            // fraction carries over if the heading changes between calls.
            walker.slide += Math.abs((double) d[1] / d[0]);
            if (walker.slide >= 1) {
                walker.y += Integer.signum(d[1]);
                walker.slide -= 1;
            }
        } else {
            walker.y += Integer.signum(d[1]);
            walker.slide += Math.abs((double) d[0] / d[1]);
            if (walker.slide >= 1) {
                walker.x += Integer.signum(d[0]);
                walker.slide -= 1;
            }
        }
    }

    /**
     * A tapering sliver of crystal walked from {@code x}/{@code y} along {@code heading} for {@code length} steps.
     * Its half-width shrinks from {@code half} with exponent {@code round}; {@code delay} is the time of the first
     * step, and each further step is placed 0.09 later.
     */
    static void shard(@NotNull IceLayer layer, int x, int y, int heading, int length, int half, double delay, double round) {
        Walker walker = new Walker(x, y);
        int[] d = DIRECTIONS[heading & 15];
        boolean vertical = Math.abs(d[1]) > Math.abs(d[0]);
        for (int backFromTip = 0; backFromTip < length; backFromTip++) {
            // The walker steps before painting, so the start cell itself is never drawn.
            step(walker, heading);
            // Width tapers along the shard: half 3, length 10, round 1.6 gives 3 at the first step
            // and about 1 halfway.
            int offset = (int) Math.round(half * Math.pow(1 - (double) backFromTip / length, round));
            double at = delay + backFromTip * 0.09;
            for (int side = -offset; side <= offset; side++) {
                int tone;
                if (offset == 0) {
                    // Zero-width cells: only the last cell of a shard longer than 3 gets tone 1.
                    tone = backFromTip >= length - 1 && length > 3 ? 1 : 0;
                } else if (side == -offset) {
                    tone = 0;
                } else if (side == offset) {
                    tone = 3;
                } else {
                    tone = side <= 0 ? 1 : 2;
                }
                // The width spreads across the major axis: sideways for vertical headings, up and
                // down otherwise.
                layer.crystal(vertical ? walker.x + side : walker.x, vertical ? walker.y : walker.y + side, at, tone);
            }
        }
    }

    static void shard(@NotNull IceLayer layer, int x, int y, int heading, int length, int half, double delay) {
        shard(layer, x, y, heading, length, half, delay, 1.6);
    }

    /** Depth profile of irregular teeth: clusters of 3 to 7 cells with an occasional full-height peak. */
    @NotNull
    static int[] teeth(@NotNull PixelRandom random, int width, int min, int max) {
        // A width of zero or less yields an empty array and skips the loop.
        int[] depths = new int[Math.max(0, width)];
        int spread;
        for (int cluster = 0; cluster < width; cluster += spread) {
            spread = 3 + (int) Math.floor(random.next() * 5);
            double tooth = random.next() < 0.12 ? max : min + Math.floor(random.next() * (max - min) * 0.6);
            for (int step = 0; step < spread && cluster + step < width; step++) {
                // Peaks at the cluster centre: for spread 5, step 2 gets 1 and step 0 gets 1/3.
                double rise = 1 - Math.abs(step - (spread - 1) / 2.0) / ((spread + 1) / 2.0);
                depths[cluster + step] = Math.max(0, (int) Math.round(tooth * rise));
            }
        }
        return depths;
    }

    /** A 2D walker moving along any of the 16 headings; {@link #slide} carries the fractional minor-axis step. */
    static final class Walker {
        int x;
        int y;
        double slide = 0;

        Walker(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Clearing slide keeps a reused walker from inheriting the previous walk's fraction.
         */
        void reset(int x, int y) {
            this.x = x;
            this.y = y;
            this.slide = 0;
        }
    }
}
