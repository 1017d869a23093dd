/*
 * Plans and paints an animated overgrowth for one rectangular element: moss mounds along its top
 * edge, drips, hanging vines, leaf clumps and flowers. build draws every random choice from a
 * stream seeded by the capped order and the element size, and fills the plan arrays. update is
 * called each frame with a part clock. It turns each feature into a small integer stage, keeps the
 * stages in the shown/stage arrays, and invalidates only the canvas rectangles whose stage
 * changed. paint draws from those cached stages, not from the clock, so it shows whatever the last
 * update decided. Before build, update, paint and invalidateAll return early, and the accessors
 * would index unallocated arrays.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.CanvasPainter;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.TiledCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Growth of one element: moss mounds along its top edge (per-element height map),
 * drips, hanging vines, leaf clumps at the corners and flowers. Paints into a
 * {@link CanvasPainter} with absolute (canvas) pixel coordinates.
 */
final class ElementGrowth {

    /**
     * Row stride of the texture array and the height of the band above top that updateMoss
     * invalidates; paintMoss clamps its texture row to this value minus one.
     */
    private static final int MOSS_ROWS = 8;
    /**
     * Passed to mossHeights as maxRows, the upper end of each mound's random peak height.
     */
    private static final float MOSS_MAX_HEIGHT = 5.6F;
    /**
     * Seconds a column needs from its born time to reach its full height; mossHeight scales the
     * height linearly over this span.
     */
    private static final float MOSS_GROW_TIME = 1.6F;
    /**
     * Seconds after a column's arrival before the drip on that column starts; updateDrips then
     * adds one pixel per half second.
     */
    private static final float DRIP_DELAY = 1.2F;
    private static final float LEAF_BUD_AGE = 0.5F; /* seconds a leaf sits as a bud before opening */
    private static final int MAX_ORDER_DELAY = 7; /* caps the order used for start delays */

    private static final int CLUMP_HIDDEN = 0;
    private static final int CLUMP_BUD = 1;
    private static final int CLUMP_OPEN = 2;

    final int left;
    final int top;
    final int width;
    final int height;

    /**
     * Subtracted from the part clock in update and isSettled, so growth time zero is the moment
     * partClock reaches this value.
     */
    float startClock = 0.0F;
    /**
     * Stored raw by build; only the copy capped at MAX_ORDER_DELAY feeds the seed and the start
     * delays.
     */
    int order = 0;

    private boolean built = false;

    /**
     * Equals width + 4, and x0 is left - 2, so column 0 sits two pixels left of the element and
     * the moss overhangs two columns on each side.
     */
    private int columns;
    private int x0;
    private float[] heights;
    private float[] born;
    /**
     * Noise per column and row, column-major: the cell (x, row) is at x * MOSS_ROWS + row.
     */
    private float[] texture;

    /**
     * Column indexes into born and heights, not absolute x; dripLength holds each drip's full
     * length in pixels.
     */
    private int[] dripIndex;
    private int[] dripLength;
    private HangingVine[] vines;
    private HangingVine[] under;
    /**
     * Parallel arrays indexed by clump. Palette 0 marks the upper layer and 1 the lower corners.
     * Kind picks the open leaf sprite.
     */
    private int[] clumpX;
    private int[] clumpY;
    private byte[] clumpKind;
    private byte[] clumpPalette;
    private boolean[] clumpFlip;
    private float[] clumpBirth;
    private OvergrowthFlower[] flowers;

    /** Part-clock time after which everything is fully grown. */
    private float settledAt;
    /** [minX, minY, maxX, maxY] in absolute coordinates, for cheap culling. */
    private final int[] bounds = new int[4];

    /* Set-stage cache: elements only draw the quantized visual stage, so they
       dirty their on-screen pixels only when a stage actually changes. */
    private byte[] mossShown;
    private byte[] dripShown;
    private byte[] clumpStages;
    private byte[] flowerStages;
    /**
     * Starts at -1 so the first update always differs from it and counts as growing.
     */
    private float lastClock = -1.0F;

    /**
     * Only stores the rectangle; every plan and stage array stays null until build runs.
     */
    ElementGrowth(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    boolean isBuilt() {
        return this.built;
    }

    /**
     * Builds the growth plan: mound heights, per-column arrival times
     * (ripple from seed points), drips, hanging vines, corner leaf clumps
     * and the flowers.
     */
    void build(int order) {
        this.order = order;
        int cappedOrder = Math.min(order, MAX_ORDER_DELAY);
        // The seed depends only on the capped order, width and height, so left and top do not
        // change the random choices.
        PixelRandom r = new PixelRandom(394758 + cappedOrder * 7919 + this.width * 31 + this.height * 131);
        int n = this.width + 4;
        this.columns = n;
        this.x0 = this.left - 2;

        /* 1) Heightfield mounds with smooth shoulders. */
        this.heights = mossHeights(r, n, MOSS_MAX_HEIGHT);

        /* 2) Per-column arrival times: ripple from 3 seed points plus an order delay. */
        double[] seeds = {r.next() * n, r.next() * n, r.next() * n};
        this.born = new float[n];
        for (int x = 0; x < n; x++) {
            // Distance to the nearest of the three seed columns; columns near a seed arrive first,
            // and the growth ripples outward.
            double seedDistance = Math.min(Math.abs(x - seeds[0]), Math.min(Math.abs(x - seeds[1]), Math.abs(x - seeds[2])));
            // Arrival grows with distance to the nearest seed. Example: 20 columns from a seed
            // with cappedOrder = 2 gives 20 * 0.085 + 1.0 = 2.7 seconds.
            this.born[x] = (float) (seedDistance * 0.085 + cappedOrder * 0.5);
        }

        /* 3) Color/texture noise per cell. */
        this.texture = new float[n * MOSS_ROWS];
        for (int x = 0; x < n; x++) {
            for (int y = 0; y < MOSS_ROWS; y++) {
                // The hash uses the column and top but not left, so moss texture does not follow
                // the element's horizontal position.
                this.texture[x * MOSS_ROWS + y] = PixelMath.hash(x * 3 + this.top, y);
            }
        }

        /* 4) Sparse drip runners hanging below the moss line. */
        List<int[]> drips = new ArrayList<>();
        // Drips start a few columns in and step at least four columns apart, stopping three before
        // the end. Every dripIndex is therefore a valid column. A narrow element can end up with
        // no drips at all.
        int x = 3 + (int) Math.floor(r.next() * 5.0);
        while (x < n - 3) {
            drips.add(new int[]{x, 1 + (int) Math.floor(r.next() * 3.0)});
            x += 4 + (int) Math.floor(r.next() * 8.0);
        }
        this.dripIndex = new int[drips.size()];
        this.dripLength = new int[drips.size()];
        for (int i = 0; i < drips.size(); i++) {
            this.dripIndex[i] = drips.get(i)[0];
            this.dripLength[i] = drips.get(i)[1];
        }

        // At least 1, so the inner vine inset below never becomes zero or negative.
        int nearReach = Math.max(1, this.width / 3);

        /* 5) Hanging vines off the top edge: long ones at the outer corners,
              medium ones just inside, short ones further in. */
        List<HangingVine> hanging = new ArrayList<>();
        // Outer vines hang from left - 2 and left + width + 1, just past the element edges; hang
        // clamps these to the edge columns for their arrival time.
        hang(hanging, r, this.left - 2, 16 + (int) Math.floor(r.next() * 18.0), 0.0F);
        int nearLeft = this.left + 2 + (int) Math.floor(r.next() * 3.0);
        hang(hanging, r, nearLeft, 9 + (int) Math.floor(r.next() * 10.0), 0.6F);
        hang(hanging, r, this.left + this.width + 1, 16 + (int) Math.floor(r.next() * 18.0), 0.2F);
        int nearRight = this.left + this.width - 3 - (int) Math.floor(r.next() * 3.0);
        hang(hanging, r, nearRight, 9 + (int) Math.floor(r.next() * 10.0), 0.8F);
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < 2; k++) {
                // The inset is capped at a third of the width, so inner vines on a narrow element
                // stay on their own side. The second vine on each side (k = 1) waits one more
                // second.
                int inset = Math.min(9 + (int) Math.floor(r.next() * 20.0), nearReach);
                int hx = side == 1 ? this.left + this.width - 1 - inset : this.left + inset;
                hang(hanging, r, hx, 4 + (int) Math.floor(r.next() * 5.0), 1.2F + k);
            }
        }
        this.vines = hanging.toArray(new HangingVine[0]);

        /* 6) Under-elements: short vines along the bottom edge. */
        List<HangingVine> tendrils = new ArrayList<>();
        // Bottom tendrils hang from top + height. Their delay of 6 seconds plus the capped order
        // and a random part does not depend on born. An element too narrow to fit between the
        // six-pixel margins gets none.
        int ux = this.left + 6 + (int) Math.floor(r.next() * 14.0);
        while (ux < this.left + this.width - 6) {
            int len = 3 + (int) Math.floor(r.next() * 6.0);
            float delay = (float) (6.0 + cappedOrder + r.next() * 4.0);
            tendrils.add(HangingVine.make(r, ux, this.top + this.height, len, delay, false, 5.0F, 0.8F));
            ux += 14 + (int) Math.floor(r.next() * 26.0);
        }
        this.under = tendrils.toArray(new HangingVine[0]);

        /* 7) Leaf clumps: dense upper layer right at the corners, sparse lower
              corners just above the bottom edge. */
        List<float[]> clumpPlan = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            int cx = side == 1 ? this.left + this.width - 1 : this.left;
            for (int l = 0; l < 8; l++) {
                // The last four of each side's eight leaves form the upper layer. They have a
                // narrower spread (7 against 12), sit higher, and start 1.5 seconds later.
                boolean upper = l >= 4;
                double spread = upper ? 7.0 : 12.0;
                int lx = cx + (int) Math.round((r.next() - 0.5) * spread) - 2;
                int ly = this.top - (upper ? 5 : 3) + (int) Math.round(r.next() * (upper ? 6.0 : 9.0));
                int kind = r.next() < 0.65 ? 0 : 1; /* round leaves dominate */
                boolean flip = r.next() < 0.5;
                double delay = 1.5 + cappedOrder * 0.5 + (upper ? 1.5 : 0.0) + r.next() * 2.5;
                clumpPlan.add(new float[]{lx, ly, kind, upper ? 0.0F : 1.0F, flip ? 1.0F : 0.0F, (float) delay});
            }
            // Two lower leaves per side near the bottom edge always use kind 1 and palette 1, and
            // start from 5 seconds on.
            for (int l = 0; l < 2; l++) {
                int lx = cx + (int) Math.round((r.next() - 0.5) * 6.0) - 2;
                int ly = this.top + this.height - 4 + (int) Math.round(r.next() * 3.0);
                boolean flip = r.next() < 0.5;
                double delay = 5.0 + cappedOrder * 0.5 + r.next() * 3.0;
                clumpPlan.add(new float[]{lx, ly, 1.0F, 1.0F, flip ? 1.0F : 0.0F, (float) delay});
            }
        }
        int clumpCount = clumpPlan.size();
        this.clumpX = new int[clumpCount];
        this.clumpY = new int[clumpCount];
        this.clumpKind = new byte[clumpCount];
        this.clumpPalette = new byte[clumpCount];
        this.clumpFlip = new boolean[clumpCount];
        this.clumpBirth = new float[clumpCount];
        for (int i = 0; i < clumpCount; i++) {
            float[] l = clumpPlan.get(i);
            this.clumpX[i] = (int) l[0];
            this.clumpY[i] = (int) l[1];
            // The float cast back to byte keeps only the small integer codes set in the plan rows
            // above.
            this.clumpKind[i] = (byte) (int) l[2];
            this.clumpPalette[i] = (byte) (int) l[3];
            this.clumpFlip[i] = l[4] != 0.0F;
            this.clumpBirth[i] = l[5];
        }

        /* 8) Flowers: local maxima of the mound, spaced apart. */
        this.flowers = this.growFlowers(r, cappedOrder);

        /* Fully-grown bookkeeping. */
        float settled = 0.0F;
        // settledAt is the last time any moss, drip or clump stage can change. For example, a
        // column born at 2.7 settles at 4.3; a drip of length 3 on a column born at 2.0 finishes
        // at 2.0 + 1.2 + 1.5 = 4.7. Vines and flowers are not counted; update handles them outside
        // this check.
        for (int i = 0; i < n; i++) settled = Math.max(settled, this.born[i] + MOSS_GROW_TIME);
        for (int i = 0; i < this.dripIndex.length; i++) {
            settled = Math.max(settled, this.born[this.dripIndex[i]] + DRIP_DELAY + this.dripLength[i] / 2.0F);
        }
        for (float b : this.clumpBirth) settled = Math.max(settled, b + LEAF_BUD_AGE);
        this.settledAt = settled;

        /* Element bounding box for cheap dirty-rect culling (absolute pixels). */
        this.bounds[0] = this.x0;
        // The top of the box reserves the moss rows plus room for the tallest flower above the
        // mound.
        this.bounds[1] = this.top - MOSS_ROWS - 7; /* tallest flower reach */
        this.bounds[2] = this.x0 + n;
        // The bottom starts at top + 2 so the shadow row at top + 1 is inside the box.
        this.bounds[3] = this.top + 2;
        for (int i = 0; i < clumpCount; i++) {
            this.bounds[0] = Math.min(this.bounds[0], this.clumpX[i]);
            this.bounds[1] = Math.min(this.bounds[1], this.clumpY[i]);
            // The +5 matches the 5-pixel square that updateClump invalidates for each leaf.
            this.bounds[2] = Math.max(this.bounds[2], this.clumpX[i] + 5);
            this.bounds[3] = Math.max(this.bounds[3], this.clumpY[i] + 5);
        }
        // Each vine widens the box by its own extent, so invalidateAll and the paint culling cover
        // vine pixels as well.
        for (HangingVine v : this.vines) v.extendMaxBounds(this.bounds);
        for (HangingVine v : this.under) v.extendMaxBounds(this.bounds);

        // The stage caches start at zero, meaning nothing is shown yet; update moves them forward.
        this.mossShown = new byte[n];
        this.dripShown = new byte[this.dripIndex.length];
        this.clumpStages = new byte[clumpCount];
        this.flowerStages = new byte[this.flowers.length];

        // Set last, so the early-return guards elsewhere only let work through once every array
        // exists.
        this.built = true;
    }

    /**
     * The vine's x is clamped to a moss column, so vines outside the span take the nearest edge
     * column's arrival. The vine arrives one second after that column plus its own delay. For
     * example, x = left - 2 maps to column 0.
     */
    private void hang(@NotNull List<HangingVine> out, @NotNull PixelRandom r, int x, int len, float delay) {
        int c = PixelMath.clamp(x - this.x0, 0, this.columns - 1);
        float arrival = this.born[c] + 1.0F + delay;
        out.add(HangingVine.make(r, x, this.top, len, arrival, false, 6.0F, 1.6F));
    }

    @NotNull
    private OvergrowthFlower[] growFlowers(@NotNull PixelRandom r, int cappedOrder) {
        int n = this.columns;
        float[] h = this.heights;

        /* Local maxima of the mound (on top, not on a cut edge). */
        List<OvergrowthFlower> primary = new ArrayList<>();
        // Starts at -9 so the first peak (x at least 4) always passes the six-column spacing test.
        int lastPick = -9;
        // Columns 0-3 and the last four are skipped; the edge taper keeps moss low there.
        for (int x = 4; x < n - 4; x++) {
            // Using >= lets a flat plateau count as a peak, and the spacing test keeps
            // neighbouring plateau columns from all getting flowers.
            boolean isPeak = h[x] >= 2.4F && h[x] >= h[x - 1] && h[x] >= h[x + 1];
            if (isPeak && x - lastPick >= 6 && r.next() < 0.8) {
                int kind = (int) Math.floor(r.next() * 5.0F);
                boolean small = r.next() < 0.35;
                int len = 1 + (int) Math.floor(r.next() * 2.0);
                float birth = (float) (this.born[x] + 2.5 + r.next() * 4.0);
                primary.add(new OvergrowthFlower(x, kind, small, birth, false, 0, 0, len, 0.0F, false));
                lastPick = x;
            }
        }

        /* Spare flowers: clear spots on lower mounds, from a separate random stream. */
        PixelRandom spareRandom = new PixelRandom(4242 + cappedOrder * 31);
        List<Integer> occupied = new ArrayList<>();
        for (OvergrowthFlower f : primary) occupied.add(f.position);
        for (int x = 4; x < n - 4; x++) {
            // A spare needs at least 1.6 rows of moss and four columns of distance from every
            // flower so far, including spares just added.
            boolean isCandidate = h[x] >= 1.6F && isClear(occupied, x);
            if (!isCandidate || spareRandom.next() >= 0.42) continue;
            int kind = (int) Math.floor(spareRandom.next() * 5.0F);
            boolean small = spareRandom.next() < 0.5;
            int len = 1 + (int) Math.floor(spareRandom.next() * 2.0);
            float birth = (float) (this.born[x] + 2.5 + spareRandom.next() * 4.0);
            primary.add(new OvergrowthFlower(x, kind, small, birth, true, 0, 0, len, 0.0F, false));
            occupied.add(x);
        }

        /* Primaries before spares, each by position, then ranked for blooming. */
        primary.sort((a, b) -> (a.spare != b.spare) ? Boolean.compare(a.spare, b.spare) : Integer.compare(a.position, b.position));
        OvergrowthArt.rank(primary);
        return primary.toArray(new OvergrowthFlower[0]);
    }

    private static boolean isClear(@NotNull List<Integer> occupied, int x) {
        // Returns true for an empty list; any occupied column closer than 4 makes the spot
        // unclear.
        for (int f : occupied) if (Math.abs(f - x) < 4) return false;
        return true;
    }

    /**
     * Per-column moss mound heights in rows: overlapping half-ellipse mounds
     * clamp each other into smooth shoulders, then a floor pass keeps the moss
     * one row tall almost everywhere and caps it near the edges.
     */
    @NotNull
    static float[] mossHeights(@NotNull PixelRandom r, int n, float maxRows) {
        float[] heights = new float[n];
        // Mound centres walk to the right from a random start. Each step advances by 0.9 radii
        // plus a random share of 1.4 radii of the current mound.
        double c = r.next() * 6.0;
        while (c < n) {
            double rad = 4.0 + r.next() * 9.0;
            double top = 1.8 + r.next() * (maxRows - 1.8);
            // i0 rounds up and the loop stops below c + rad, so t stays within [-1, 1) and the
            // square root never sees a negative value.
            int i0 = Math.max(0, (int) Math.ceil(c - rad));
            double i1 = Math.min(n, c + rad);
            for (int i = i0; i < i1; i++) {
                double t = (i - c) / rad;
                // Taking the max keeps the taller mound where two overlap, which forms the smooth
                // shoulders.
                heights[i] = Math.max(heights[i], (float) (top * Math.sqrt(1.0 - t * t)));
            }
            c += rad * (0.9 + r.next() * 1.4);
        }
        for (int x = 0; x < n; x++) {
            /* Floor pass: keeps moss 1 row tall except for a few bare columns. */
            float floor = PixelMath.hash(x, n) > 0.1F ? 1.0F : 0.0F;
            // Columns whose hash is 0.1 or less stay at whatever the mounds gave them, possibly
            // zero, so they are bare.
            heights[x] = Math.max(heights[x], floor);
            /* Moss tapers toward the cut edges. */
            heights[x] = Math.min(heights[x], 1 + Math.min(x, n - 1 - x));
        }
        return heights;
    }

    /**
     * Hiding forces the clock to 0, which drives every stage back to zero and invalidates the
     * pixels that were shown.
     */
    void update(float partClock, float time, boolean show, float bloomThreshold, @NotNull TiledCanvas canvas) {
        if (!this.built) return;
        float clock = show ? Math.max(0.0F, partClock - this.startClock) : 0.0F;

        /* Vines update and dirty their own pixels. */
        for (HangingVine v : this.under) v.update(clock, time, canvas);
        for (HangingVine v : this.vines) v.update(clock, time, canvas);

        /* Settled elements only redraw on show/hide transitions. */
        boolean growing = clock < this.settledAt || this.lastClock < this.settledAt;
        if (clock != this.lastClock && growing) {
            this.updateMoss(clock, canvas);
            this.updateDrips(clock, canvas);
            this.updateClump(clock, canvas);
        }
        this.lastClock = clock;

        /* Flowers: dirty their box on bloom-stage changes only. */
        for (int i = 0; i < this.flowers.length; i++) {
            OvergrowthFlower f = this.flowers[i];
            // Flowers are checked every call because their bloom depends on bloomThreshold as well
            // as the clock.
            float blooming = show ? f.age(clock, f.isLetIn(bloomThreshold)) : 0.0F;
            int stage = show ? OvergrowthArt.bloomStage(blooming, f.small) : 0;
            if (stage == this.flowerStages[i]) continue;
            this.flowerStages[i] = (byte) stage;
            int fx = this.x0 + f.position;
            int baseY = this.flowerBaseY(f);
            // The box spans two pixels left to three right of the stem, and from four above the
            // stem top to one below the base.
            canvas.invalidate(fx - 2, baseY - f.stem - 4, fx + 3, baseY + 1);
        }
    }

    private void updateMoss(float clock, @NotNull TiledCanvas canvas) {
        // Changed columns collapse into one span from the first to the last; it is invalidated
        // only when at least one changed.
        int firstDirty = Integer.MAX_VALUE;
        int lastDirty = Integer.MIN_VALUE;
        for (int x = 0; x < this.columns; x++) {
            int v = this.mossHeight(x, clock);
            if (v == this.mossShown[x]) continue;
            this.mossShown[x] = (byte) v;
            firstDirty = Math.min(firstDirty, x);
            lastDirty = Math.max(lastDirty, x);
        }
        if (firstDirty <= lastDirty) {
            // The band reaches top + 2, which covers the shadow row drawn at top + 1.
            canvas.invalidate(this.x0 + firstDirty, this.top - MOSS_ROWS, this.x0 + lastDirty + 2, this.top + 2);
        }
    }

    /** Integer moss height of a column at a clock time - strict staircase. */
    private int mossHeight(int x, float clock) {
        // Progress is clamped to 0..1 before scaling. For example, height 4.6, born 1.0 and clock
        // 1.8 give progress 0.5, so 2.3 rounds to 2 rows.
        float progress = PixelMath.clamp((clock - this.born[x]) / MOSS_GROW_TIME, 0.0F, 1.0F);
        float v = this.heights[x] * progress;
        return Float.isNaN(v) ? 0 : Math.round(v);
    }

    private void updateDrips(float clock, @NotNull TiledCanvas canvas) {
        for (int i = 0; i < this.dripIndex.length; i++) {
            float grow = clock - this.born[this.dripIndex[i]] - DRIP_DELAY;
            // One pixel per half second, rounded up and capped at the drip's length. For example,
            // grow 0.7 gives ceil(1.4) = 2 pixels.
            int v = grow <= 0.0F ? 0 : Math.min(this.dripLength[i], (int) Math.ceil(grow * 2.0F));
            if (v == this.dripShown[i]) continue;
            this.dripShown[i] = (byte) v;
            int dx = this.x0 + this.dripIndex[i];
            canvas.invalidate(dx, this.top, dx + 1, this.top + 3);
        }
    }

    private void updateClump(float clock, @NotNull TiledCanvas canvas) {
        for (int i = 0; i < this.clumpBirth.length; i++) {
            float age = clock - this.clumpBirth[i];
            // Hidden up to the birth time, a bud for LEAF_BUD_AGE seconds, then open.
            int stage = age <= 0.0F ? CLUMP_HIDDEN : (age < LEAF_BUD_AGE ? CLUMP_BUD : CLUMP_OPEN);
            if (stage == this.clumpStages[i]) continue;
            this.clumpStages[i] = (byte) stage;
            canvas.invalidate(this.clumpX[i], this.clumpY[i], this.clumpX[i] + 5, this.clumpY[i] + 5);
        }
    }

    private int flowerBaseY(@NotNull OvergrowthFlower f) {
        // Uses the full planned height, not the shown height, so a flower sits one row above the
        // final mound top.
        return this.top - 1 - Math.round(this.heights[f.position]);
    }

    /** Marks the element's whole box dirty. */
    void invalidateAll(@NotNull TiledCanvas canvas) {
        if (!this.built) return;
        // Used when the whole element must be redrawn regardless of stage caches.
        canvas.invalidate(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
    }

    void paint(@NotNull CanvasPainter painter) {
        if (!this.built) return;
        // Skips everything when the painter's area misses the element's bounds box.
        if (!painter.overlaps(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) return;
        /* Draw order: under-elements sit below the mound, vines hang over it. */
        for (HangingVine v : this.under) v.paint(painter);
        this.paintMoss(painter);

        int[] G = OvergrowthArt.GREEN;
        /* Drips below the moss line, drawn from the cached stages. */
        for (int i = 0; i < this.dripIndex.length; i++) {
            // Drawn from dripShown, so the length matches the last update; the lowest pixel takes
            // the G[3] shade.
            int dh = this.dripShown[i];
            for (int r = 0; r < dh; r++) {
                painter.pixel(this.x0 + this.dripIndex[i], this.top + r, r == dh - 1 ? G[3] : G[2]);
            }
        }
        for (HangingVine v : this.vines) v.paint(painter);
        for (int i = 0; i < this.clumpBirth.length; i++) {
            int stage = this.clumpStages[i];
            if (stage == CLUMP_HIDDEN) continue;
            // Buds always use LEAF[2]; only open leaves use the clump's own kind.
            PixelSprite leaf = OvergrowthArt.LEAF[stage == CLUMP_BUD ? 2 : this.clumpKind[i]];
            painter.sprite(leaf, OvergrowthArt.LEAF_PALETTE[this.clumpPalette[i]],
                    this.clumpX[i], this.clumpY[i], this.clumpFlip[i]);
        }
        for (int i = 0; i < this.flowers.length; i++) {
            int bloom = this.flowerStages[i];
            if (bloom == 0) continue;
            OvergrowthFlower f = this.flowers[i];
            int fx = this.x0 + f.position;
            int fy = this.flowerBaseY(f);
            // The stem climbs f.stem pixels up from the base row, and the bloom is drawn at its
            // top.
            for (int r = 0; r < f.stem; r++) {
                painter.pixel(fx, fy - r, G[3]);
            }
            OvergrowthArt.paintBloom(painter, fx, fy - f.stem, f.kind, bloom);
        }
    }

    private void paintMoss(@NotNull CanvasPainter painter) {
        int[] G = OvergrowthArt.GREEN;
        /* Only the columns intersecting the clip window are walked. */
        int fromColumn = Math.max(0, painter.clipX0() - this.x0);
        int toColumn = Math.min(this.columns, painter.clipX1() - this.x0);
        int bottom = this.top - 1;
        for (int x = fromColumn; x < toColumn; x++) {
            int h = this.mossShown[x];
            // Column 0, or a column taller than its left neighbour, is a rising edge and gets the
            // G[0] top pixel.
            boolean rise = x == 0 || (!Float.isNaN(this.heights[x - 1]) && h > this.mossShown[x - 1]);
            int base = x * MOSS_ROWS;
            for (int r = 0; r < h; r++) {
                float tex = this.texture[base + Math.min(r, MOSS_ROWS - 1)];
                int color;
                // The top row is light on rises or high noise. The bottom row is G[3] under mounds
                // taller than two rows. The row below the top uses G[1] or G[2]. Inner rows pick
                // from the noise.
                if (r == h - 1) {
                    color = (rise || tex > 0.8F) ? G[0] : G[1];
                } else if (r == 0 && h > 2) {
                    color = G[3];
                } else if (r == h - 2 && h > 3) {
                    color = tex > 0.3F ? G[1] : G[2];
                } else {
                    color = tex > 0.85F ? G[3] : (tex < 0.1F ? G[1] : G[2]);
                }
                painter.pixel(this.x0 + x, bottom - r, color);
            }
            /* Dark shadow line just below the moss. */
            if (x >= 2 && x < this.columns - 2 && h >= 2) {
                painter.pixel(this.x0 + x, this.top + 1, 0x6E0C0F16);
            }
        }
    }

    boolean isSettled(float partClock) {
        // Uses the same clock as update with show on, and is false before build.
        return this.built && Math.max(0.0F, partClock - this.startClock) >= this.settledAt;
    }

    /* Visual state accessors. */

    int mossColumns() {
        return this.columns;
    }

    int shownMossHeight(int column) {
        // Returns the cached stage from the last update, not the planned height.
        return this.mossShown[column];
    }

    int flowerCount() {
        return this.flowers.length;
    }

    int flowerStage(int flower) {
        return this.flowerStages[flower];
    }

    @NotNull
    OvergrowthFlower flower(int flower) {
        // Index order is the sorted order from growFlowers, the same order flowerStage uses.
        return this.flowers[flower];
    }

}
