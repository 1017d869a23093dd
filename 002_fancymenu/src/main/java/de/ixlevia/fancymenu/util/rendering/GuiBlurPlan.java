/*
 * Plans, in physical pixels, how much of each blur pass must be drawn so that the composite
 * rectangle samples correct blurred values. resolveCompositeRegion and clipToGuiScissor turn a
 * widget's GUI-space bounds and scissor into a Region whose y axis starts at the bottom of the
 * target. prepare then works backwards from that region: first the vertical-pass area at the
 * kernel's level, then the horizontal pass widened by the tap reach, then downsample areas growing
 * outward down to level 1. All regions are mutable and reused, so the accessors return objects
 * that the next prepare overwrites.
 */
package de.ixlevia.fancymenu.util.rendering;

import org.jetbrains.annotations.NotNull;

/**
 * CPU-side geometry planner for the GUI blur. Computes the physical-pixel regions each blur pass has to
 * cover so that the composite region can be sampled from the blurred result.
 */
public final class GuiBlurPlan {

    /**
     * Margin in level texels around the scaled-down composite, so the upsample has neighbours to
     * read; with composite x0 = 10 and scale 4 the vertical pass starts at floorDiv(10, 4) - 2 =
     * 0.
     */
    static final int UPSAMPLE_REACH = 2;

    private final Region composite = new Region();
    private final Region horizontal = new Region();
    private final Region vertical = new Region();
    /**
     * The arrays are indexed by level from 0 to the kernel level, so that level must stay at or
     * below 8.
     */
    private final Region[] downsample = new Region[9];
    private final int[] levelWidths = new int[9];
    private final int[] levelHeights = new int[9];
    /**
     * Starts from a resolved kernel so kernel() is never null before the first prepare.
     */
    private GuiBlurKernel.Kernel kernel = GuiBlurKernel.resolve(0f);

    public GuiBlurPlan() {
        for (int i = 0; i < this.downsample.length; i++) {
            this.downsample[i] = new Region();
        }
    }

    /**
     * Computes the footprint of every pass needed to produce the blurred sample that is read at
     * {@code composite}. Returns whether there is anything to composite.
     */
    public boolean prepare(@NotNull Region compositeRegion, @NotNull GuiBlurKernel.Kernel kernel,
                           int targetWidth, int targetHeight) {
        this.kernel = kernel;
        this.composite.set(compositeRegion).clamp(targetWidth, targetHeight);

        // An empty composite returns false, while a kernel without blur returns true. In both
        // cases the pass regions and level sizes keep whatever the previous prepare left in them.
        if (this.composite.isEmpty() || !kernel.hasBlur()) {
            return !this.composite.isEmpty();
        }

        int s = kernel.level();
        this.levelWidths[0] = targetWidth;
        this.levelHeights[0] = targetHeight;
        // Each level halves the previous size, rounding up, with a minimum of 1: a width of 1919
        // gives 960 at level 1 and 480 at level 2.
        for (int level = 1; level <= s; level++) {
            this.levelWidths[level] = levelSize(targetWidth, level);
            this.levelHeights[level] = levelSize(targetHeight, level);
        }

        int scale = kernel.levelScale();
        // The start is floored and the end is ceiled so partly covered texels are included;
        // composite x 10..21 with scale 4 gives (2 - 2)..(6 + 2), that is 0..8.
        this.vertical.set(Math.floorDiv(this.composite.x0, scale) - UPSAMPLE_REACH,
                Math.floorDiv(this.composite.y0, scale) - UPSAMPLE_REACH,
                ceilDiv(this.composite.x1, scale) + UPSAMPLE_REACH,
                ceilDiv(this.composite.y1, scale) + UPSAMPLE_REACH)
                .clamp(this.levelWidths[s], this.levelHeights[s]);

        // A non-zero tap count gets one extra texel of reach; zero taps add no margin.
        int tap = kernel.taps() > 0 ? kernel.taps() + 1 : 0;
        // The horizontal pass feeds the vertical pass, so it must cover the vertical region plus
        // tap rows above and below.
        this.horizontal.set(this.vertical)
                .expand(0, tap)
                .clamp(this.levelWidths[s], this.levelHeights[s]);
        // The level-s downsample is what the horizontal pass reads, so it is widened by tap on
        // both axes.
        this.downsample[s].set(this.vertical)
                .expand(tap, tap)
                .clamp(this.levelWidths[s], this.levelHeights[s]);

        // Each texel at level + 1 spans two texels at level, so coordinates are doubled and
        // widened by one texel on each side. For example, next 3..8 becomes 5..17 before clamping.
        for (int level = s - 1; level >= 1; level--) {
            Region next = this.downsample[level + 1];
            this.downsample[level].set(2 * next.x0 - 1, 2 * next.y0 - 1, 2 * next.x1 + 1, 2 * next.y1 + 1)
                    .clamp(this.levelWidths[level], this.levelHeights[level]);
        }

        return true;
    }

    public @NotNull GuiBlurKernel.Kernel kernel() {
        return this.kernel;
    }

    public @NotNull Region composite() {
        return this.composite;
    }

    public @NotNull Region horizontal() {
        return this.horizontal;
    }

    public @NotNull Region vertical() {
        return this.vertical;
    }

    public @NotNull Region downsample(int level) {
        return this.downsample[level];
    }

    public int levelWidth(int level) {
        return this.levelWidths[level];
    }

    public int levelHeight(int level) {
        return this.levelHeights[level];
    }

    /**
     * Halving is done as a ceiling division by 2^level. Even a size of 0 yields 1, and size 5 at
     * level 3 gives ceilDiv(5, 8) = 1.
     */
    public static int levelSize(int size, int level) {
        return Math.max(1, ceilDiv(size, 1 << level));
    }

    /**
     * Computes a conservative physical-pixel region for the current widget, including its current
     * pose. A screen-axis bounding box is used for non-identity transforms, so a rotated control can blur
     * slightly more than the pixels directly under it.
     */
    public static boolean resolveCompositeRegion(@NotNull Region out,
                                                 float x, float y, float width, float height,
                                                 float m00, float m01, float m10, float m11,
                                                 double guiScale, int targetWidth, int targetHeight) {
        // The pad is one physical pixel expressed in GUI units.
        float pad = (float) (1.0 / guiScale);
        float minX = x - pad;
        float minY = y - pad;
        float maxX = x + width + pad;
        float maxY = y + height + pad;

        boolean identity = Math.abs(m00 - 1f) <= 0.0001f && Math.abs(m11 - 1f) <= 0.0001f
                && Math.abs(m01) <= 0.0001f && Math.abs(m10) <= 0.0001f;
        float determinant = m00 * m11 - m01 * m10;
        // Singular or non-finite transforms skip this step and keep the padded axis-aligned box.
        if (!identity && Float.isFinite(determinant) && Math.abs(determinant) > 1.0e-6f) {
            float hw = width * 0.5f;
            float hh = height * 0.5f;
            // The inverse of the 2x2 matrix is 1/det times [[m11, -m01], [-m10, m00]]. Summing
            // absolute entries times the half extents gives the half-size of the box's image under
            // that inverse, centred on the widget. min and max only ever enlarge the box.
            float tx = (Math.abs(m11) * hw + Math.abs(m01) * hh) / Math.abs(determinant);
            float ty = (Math.abs(m10) * hw + Math.abs(m00) * hh) / Math.abs(determinant);
            float centerX = x + hw;
            float centerY = y + hh;
            minX = Math.min(minX, centerX - tx - pad);
            minY = Math.min(minY, centerY - ty - pad);
            maxX = Math.max(maxX, centerX + tx + pad);
            maxY = Math.max(maxY, centerY + ty + pad);
        }

        // Y is flipped so the region is measured from the bottom of the target
        double px0 = Math.floor(minX * guiScale);
        double px1 = Math.ceil(maxX * guiScale);
        // With target height 1080, gui scale 2 and y 9..21, this gives py0 = 1080 - 42 = 1038 and
        // py1 = 1080 - 18 = 1062.
        double py0 = Math.floor(targetHeight - maxY * guiScale);
        double py1 = Math.ceil(targetHeight - minY * guiScale);
        // Non-finite coordinates yield an empty region and false.
        if (!Double.isFinite(px0) || !Double.isFinite(px1) || !Double.isFinite(py0) || !Double.isFinite(py1)) {
            out.set(0, 0, 0, 0);
            return false;
        }
        out.set(clampToTarget(px0, targetWidth), clampToTarget(py0, targetHeight),
                clampToTarget(px1, targetWidth), clampToTarget(py1, targetHeight));
        return !out.isEmpty();
    }

    /** Intersects a physical-pixel region with the current GUI scissor. */
    public static boolean clipToGuiScissor(@NotNull Region region,
                                           int left, int top, int right, int bottom,
                                           double guiScale, int targetWidth, int targetHeight) {
        // The scissor is in top-origin GUI units: it is scaled, truncated, clamped, then flipped.
        // With top 10, bottom 50, scale 2 and height 1080, the result is y 980..1060.
        int x0 = (int) Math.max(0.0, left * guiScale);
        int x1 = (int) Math.min(targetWidth, right * guiScale);
        int y0 = (int) Math.max(0.0, top * guiScale);
        int y1 = (int) Math.min(targetHeight, bottom * guiScale);
        region.intersect(x0, targetHeight - y1, x1, targetHeight - y0);
        return !region.isEmpty();
    }

    /**
     * Inputs are already floored or ceiled, so the final truncation does not change them.
     */
    private static int clampToTarget(double value, int max) {
        if (value <= 0.0) {
            return 0;
        }
        if (value >= max) {
            return max;
        }
        return (int) value;
    }

    /**
     * Negating around floorDiv rounds up for any sign: 21 / 4 gives 6, and -5 / 4 gives -1.
     */
    private static int ceilDiv(int value, int divisor) {
        return -Math.floorDiv(-value, divisor);
    }

    /**
     * Half-open rectangle [x0, x1) by [y0, y1); every mutator changes it in place and returns it
     * for chaining.
     */
    public static final class Region {
        int x0;
        int y0;
        int x1;
        int y1;

        public @NotNull Region set(int x0, int y0, int x1, int y1) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            return this;
        }

        public @NotNull Region set(@NotNull Region other) {
            return this.set(other.x0, other.y0, other.x1, other.y1);
        }

        @NotNull Region expand(int horizontal, int vertical) {
            return this.set(this.x0 - horizontal, this.y0 - vertical,
                    this.x1 + horizontal, this.y1 + vertical);
        }

        /**
         * Clamping can leave x1 <= x0, which isEmpty treats as empty.
         */
        @NotNull Region clamp(int width, int height) {
            return this.set(Math.max(0, this.x0), Math.max(0, this.y0),
                    Math.min(width, this.x1), Math.min(height, this.y1));
        }

        @NotNull Region intersect(int x0, int y0, int x1, int y1) {
            return this.set(Math.max(this.x0, x0), Math.max(this.y0, y0),
                    Math.min(this.x1, x1), Math.min(this.y1, y1));
        }

        public boolean isEmpty() {
            return this.x1 <= this.x0 || this.y1 <= this.y0;
        }

        public int x() {
            return this.x0;
        }

        public int y() {
            return this.y0;
        }

        /**
         * Inverted regions report a width of 0 instead of a negative value.
         */
        public int width() {
            return Math.max(0, this.x1 - this.x0);
        }

        public int height() {
            return Math.max(0, this.y1 - this.y0);
        }

        public boolean contains(int x, int y) {
            return x >= this.x0 && x < this.x1 && y >= this.y0 && y < this.y1;
        }
    }
}
