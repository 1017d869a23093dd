/*
 * Plans the framebuffer regions a multi-pass GUI blur touches, so each pass processes only pixels
 * that can reach the final composite. Static helpers turn a transformed GUI quad into a
 * bottom-origin pixel box and narrow that box by the GUI scissor. prepare then clamps the box and
 * works backwards from it, deriving the vertical-pass region at the kernel's level, the taller
 * horizontal-pass region that feeds it, and a downsample region for each level from the coarsest
 * up to level 1. All regions are mutable fields reused across calls, so the getters expose state
 * that the next prepare overwrites.
 */
package de.ixlevia.fancymenu.util.rendering;

import org.jetbrains.annotations.NotNull;

/**
 * Reusable description of one GUI blur. The composite region is the raw quad/scissor bounds;
 * every pass region is precomputed from that source without allocation.
 */
public final class GuiBlurPlan {
    static final int UPSAMPLE_REACH = 2;
    private final Region composite = new Region();
    private final Region horizontal = new Region();
    private final Region vertical = new Region();
    /**
     * Sized for levels 0 to 8, so kernel.level() must not exceed 8.
     */
    private final Region[] downsample = new Region[9];
    private final int[] levelWidths = new int[9];
    private final int[] levelHeights = new int[9];
    private GuiBlurKernel.Kernel kernel = GuiBlurKernel.resolve(0.0f);

    public GuiBlurPlan() {
        for (int i = 0; i < this.downsample.length; i++) {
            this.downsample[i] = new Region();
        }
    }

    /**
     * Copies {@code compositeRegion}, clamps it, and derives the region of every pass.
     * Returns false when the clamped composite region is empty.
     */
    public boolean prepare(@NotNull Region compositeRegion, @NotNull GuiBlurKernel.Kernel kernel, int targetWidth, int targetHeight) {
        this.kernel = kernel;
        this.composite.set(compositeRegion).clamp(targetWidth, targetHeight);
        // When there is nothing to blur, only the composite is refreshed; level sizes and pass
        // regions keep the values from an earlier call.
        if (this.composite.isEmpty() || !kernel.hasBlur()) {
            return !this.composite.isEmpty();
        }

        int level = kernel.level();
        this.levelWidths[0] = targetWidth;
        this.levelHeights[0] = targetHeight;
        for (int i = 1; i <= level; i++) {
            this.levelWidths[i] = levelSize(targetWidth, i);
            this.levelHeights[i] = levelSize(targetHeight, i);
        }

        int scale = kernel.levelScale();
        // Maps the composite down to the blur level and pads it by UPSAMPLE_REACH texels. Example
        // with scale 4: x range 100..301 becomes floorDiv 25 minus 2 = 23 up to ceilDiv 76 plus 2
        // = 78, before clamping.
        this.vertical.set(
                Math.floorDiv(this.composite.x0, scale) - UPSAMPLE_REACH,
                Math.floorDiv(this.composite.y0, scale) - UPSAMPLE_REACH,
                ceilDiv(this.composite.x1, scale) + UPSAMPLE_REACH,
                ceilDiv(this.composite.y1, scale) + UPSAMPLE_REACH
        ).clamp(this.levelWidths[level], this.levelHeights[level]);

        // The horizontal pass must cover every row the vertical pass samples.
        int horizontalReach = kernel.taps() > 0 ? kernel.taps() + 1 : 0;
        // Expands only along y, because the horizontal pass output feeds the vertical taps; zero
        // taps leaves it equal to the vertical region.
        this.horizontal.set(this.vertical).expand(0, horizontalReach).clamp(this.levelWidths[level], this.levelHeights[level]);

        // Each finer downsample level covers twice the next level's region plus one texel on each side.
        this.downsample[level].set(this.vertical).expand(horizontalReach, horizontalReach)
                .clamp(this.levelWidths[level], this.levelHeights[level]);
        // Walks from coarse to fine levels. Example: a level-2 region with x 10..20 needs level 1
        // x 19..41. Index 0 is never written, because level 0 is the full-size target.
        for (int i = level - 1; i >= 1; i--) {
            Region dependent = this.downsample[i + 1];
            this.downsample[i].set(2 * dependent.x0 - 1, 2 * dependent.y0 - 1, 2 * dependent.x1 + 1, 2 * dependent.y1 + 1)
                    .clamp(this.levelWidths[i], this.levelHeights[i]);
        }
        return true;
    }

    @NotNull public GuiBlurKernel.Kernel kernel() { return this.kernel; }
    @NotNull public Region composite() { return this.composite; }
    @NotNull public Region horizontal() { return this.horizontal; }
    @NotNull public Region vertical() { return this.vertical; }
    @NotNull public Region downsample(int level) { return this.downsample[level]; }
    public int levelWidth(int level) { return this.levelWidths[level]; }
    public int levelHeight(int level) { return this.levelHeights[level]; }

    /** GPU framebuffer levels use a ceiling dimension chain, deliberately not Java {@code >> level}. */
    public static int levelSize(int size, int level) {
        // Example: size 1001 gives 501 at level 1 and 126 at level 3, where a right shift would
        // give 500 and 125; the result never drops below 1.
        return Math.max(1, ceilDiv(size, 1 << level));
    }

    /**
     * Converts a transformed GUI quad into one finite framebuffer-pixel AABB.
     */
    public static boolean resolveCompositeRegion(@NotNull Region out, float x, float y, float width, float height,
                                                 float m00, float m01, float m10, float m11, double guiScale,
                                                 int targetWidth, int targetHeight) {
        // Pads by one framebuffer pixel, expressed in GUI units.
        float padding = (float) (1.0 / guiScale);
        float minX = x - padding;
        float minY = y - padding;
        float maxX = x + width + padding;
        float maxY = y + height + padding;
        // Near-identity matrices skip the bounds step and keep just the padded quad; a matrix with
        // any non-finite entry skips it too.
        boolean identity = Math.abs(m00 - 1.0f) <= 0.0001f && Math.abs(m11 - 1.0f) <= 0.0001f
                && Math.abs(m01) <= 0.0001f && Math.abs(m10) <= 0.0001f;
        if (!identity && Float.isFinite(m00) && Float.isFinite(m01) && Float.isFinite(m10) && Float.isFinite(m11)) {
            float halfW = width * 0.5f;
            float halfH = height * 0.5f;
            // Takes the larger half-extent under both the row-major and the column-major reading
            // of the 2x2 matrix, so the box holds the scaled or rotated quad around its center
            // whichever layout the caller passed. The result is only ever unioned with the
            // untransformed box, never used to shrink it.
            float boundX = Math.max(Math.abs(m00) * halfW + Math.abs(m01) * halfH, Math.abs(m00) * halfW + Math.abs(m10) * halfH);
            float boundY = Math.max(Math.abs(m10) * halfW + Math.abs(m11) * halfH, Math.abs(m01) * halfW + Math.abs(m11) * halfH);
            float centerX = x + halfW;
            float centerY = y + halfH;
            minX = Math.min(minX, centerX - boundX - padding);
            minY = Math.min(minY, centerY - boundY - padding);
            maxX = Math.max(maxX, centerX + boundX + padding);
            maxY = Math.max(maxY, centerY + boundY + padding);
        }

        // Scales to pixels, rounding outward, and flips y because framebuffer rows count from the
        // bottom. Example: height 480, scale 2, y 10, height 20 gives padded 9.5..30.5 and rows
        // floor(480-61)=419 to ceil(480-19)=461.
        double sx0 = Math.floor(minX * guiScale);
        double sx1 = Math.ceil(maxX * guiScale);
        double sy0 = Math.floor(targetHeight - maxY * guiScale);
        double sy1 = Math.ceil(targetHeight - minY * guiScale);
        // NaN or infinite input yields an empty region instead of being clamped.
        if (!Double.isFinite(sx0) || !Double.isFinite(sx1) || !Double.isFinite(sy0) || !Double.isFinite(sy1)) {
            out.set(0, 0, 0, 0);
            return false;
        }
        out.set(clampToTarget(sx0, targetWidth), clampToTarget(sy0, targetHeight),
                clampToTarget(sx1, targetWidth), clampToTarget(sy1, targetHeight));
        return !out.isEmpty();
    }

    /** Narrows {@code region} by the active GUI scissor; the exclusive GUI right/bottom map to exclusive physical bounds. */
    public static boolean clipToGuiScissor(@NotNull Region region, int left, int top, int right, int bottom,
                                           double guiScale, int targetWidth, int targetHeight) {
        // GUI top maps to the lower framebuffer row bound and GUI bottom to the upper one after
        // subtracting from targetHeight. Each bound is clamped to the target first, and the int
        // casts truncate toward zero.
        int x0 = (int) Math.max(0.0, left * guiScale);
        int x1 = (int) Math.min(targetWidth, right * guiScale);
        int yBottom = (int) Math.max(0.0, top * guiScale);
        int yTop = (int) Math.min(targetHeight, bottom * guiScale);
        region.intersect(x0, targetHeight - yTop, x1, targetHeight - yBottom);
        return !region.isEmpty();
    }

    /**
     * Only called with finite values; in-range values are already whole after floor or ceil, so
     * the cast just converts them.
     */
    private static int clampToTarget(double value, int size) {
        if (value <= 0.0) return 0;
        return value >= size ? size : (int) value;
    }

    /**
     * Ceiling division that also holds for negatives: 7 by 2 gives 4, and -3 by 2 gives -1.
     */
    private static int ceilDiv(int value, int divisor) {
        return -Math.floorDiv(-value, divisor);
    }

    /**
     * Half-open pixel rectangle [x0,x1) by [y0,y1). Mutators return this for chaining and never
     * reorder corners, so an inverted rectangle can occur and simply counts as empty.
     */
    public static final class Region {
        int x0, y0, x1, y1;

        @NotNull
        public Region set(int x0, int y0, int x1, int y1) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            return this;
        }

        @NotNull
        public Region set(@NotNull Region other) {
            return this.set(other.x0, other.y0, other.x1, other.y1);
        }

        @NotNull
        Region expand(int x, int y) {
            return this.set(this.x0 - x, this.y0 - y, this.x1 + x, this.y1 + y);
        }

        @NotNull
        Region clamp(int width, int height) {
            return this.set(
                    Math.max(0, this.x0),
                    Math.max(0, this.y0),
                    Math.min(width, this.x1),
                    Math.min(height, this.y1)
            );
        }

        @NotNull
        Region intersect(int x0, int y0, int x1, int y1) {
            return this.set(
                    Math.max(this.x0, x0),
                    Math.max(this.y0, y0),
                    Math.min(this.x1, x1),
                    Math.min(this.y1, y1)
            );
        }

        public boolean isEmpty() {
            return this.x1 <= this.x0 || this.y1 <= this.y0;
        }

        public int x() { return this.x0; }
        public int y() { return this.y0; }
        /**
         * Clamped at zero so that inverted regions report zero size.
         */
        public int width() { return Math.max(0, this.x1 - this.x0); }
        public int height() { return Math.max(0, this.y1 - this.y0); }
        public boolean contains(int x, int y) {
            return x >= this.x0 && x < this.x1 && y >= this.y0 && y < this.y1;
        }
    }
}
