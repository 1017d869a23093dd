package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.CanvasPainter;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.TiledCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import org.jetbrains.annotations.NotNull;

/**
 * A single stem together with the leaves and flowers growing on it. Leaves and flowers take their
 * age from the stem pixel they grow from.
 * <p>
 * Everything here is a function of the clock. On each update the creeper
 * {@linkplain TiledCanvas#invalidate invalidates} the canvas regions that changed and stores the
 * bounds used for culling while painting.
 */
final class Creeper {

    /**
     * Only STEM pixels turn woody, and TENDRIL pixels are drawn in a single green.
     */
    static final int STEM = 0;
    static final int SHOOT = 1;
    static final int TENDRIL = 2;

    /** Age in seconds after which a stem pixel loses its young colour and a leaf bud unfolds. */
    private static final float YOUNG_AGE = 0.5f;

    /** Age in seconds after which a stem pixel turns woody. */
    private static final float BARK_AGE = 5.0f;

    /** Age in seconds until which a leaf of kind 0 is drawn with the small sprite. */
    private static final float SMALL_LEAF_AGE = 1.2f;

    private static final double SWAY_SPEED = 1.2;
    private static final double SWAY_STEP = 0.05;
    /**
     * These are precomputed once for the per-pixel rotation in update.
     */
    private static final double SWAY_STEP_SIN = Math.sin(SWAY_STEP);
    private static final double SWAY_STEP_COS = Math.cos(SWAY_STEP);

    /**
     * Padding around swayed stem pixels when invalidating, so that the leaves and flowers attached
     * to them are repainted as well.
     */
    private static final int DECOR_REACH = 8;

    /** Number of stem pixels per culling chunk. */
    private static final int CHUNK = 32;

    /* Stages of a leaf. */
    private static final int LEAF_HIDDEN = 0;
    /**
     * These values are stored in a byte array, so they must stay within byte range. LEAF_HIDDEN
     * must stay 0 to match the array default.
     */
    private static final int LEAF_BUD = 1;
    private static final int LEAF_SMALL = 2;
    private static final int LEAF_OWN = 3;

    /** One of {@link #STEM}, {@link #SHOOT} or {@link #TENDRIL}. */
    final int kind;

    /** Clock time at which the first pixel of the stem starts to grow. */
    final float birth;

    /** Growth speed of the stem in pixels per second. */
    final float speed;

    /**
     * Maximum sway of the creeper's tip in pixels.
     */
    final float sway;
    /**
     * This is added to the sway angle, so creepers sharing the same time do not swing in step.
     */
    final float phase;

    /** Pixel trail from the bottom to the tip. */
    final int[] xs;
    /**
     * It has the same length as xs. leafIndex and flower positions index into both arrays.
     */
    final int[] ys;

    /**
     * Offset of the second pixel painted for woody stem pixels - gives the stem its width.
     */
    final byte[] thickX;
    /**
     * These are read only for woody pixels of a STEM.
     */
    final byte[] thickY;

    /* Leaves in parallel arrays, plus the flowers. */
    final int[] leafIndex;
    /**
     * Parallel to leafIndex: entry l of each array describes leaf l.
     */
    final int[] leafOffsetX;
    final int[] leafOffsetY;
    final byte[] leafKind;
    final byte[] leafPalette;
    final boolean[] leafFlip;
    final OvergrowthFlower[] blooms;

    /** How many pixels have grown so far. */
    private int grown = 0;

    /** How many pixels from the bottom are at least {@link #YOUNG_AGE} old. */
    private int green = 0;

    /** How many pixels from the bottom have turned woody. */
    private int bark = 0;

    /** Current sway offset per stem pixel. */
    private final byte[] offsets;

    /**
     * A zero-filled array means every leaf and flower starts as not drawn (LEAF_HIDDEN or stage
     * 0). The first update therefore invalidates only where something appears.
     */
    private final byte[] leafStages;
    private final byte[] bloomStages;

    /** Bounds of the stem pixels per range of {@link #CHUNK} pixels. */
    private final int[] chunkBounds;

    /**
     * Whether anything has grown, and the bounds of the stem, leaves and flowers. Any region not
     * overlapping them can be skipped.
     */
    private boolean visible = false;
    /**
     * These are half-open bounds with exclusive upper edges, and they hold only while visible is
     * true.
     */
    private int boundsX0;
    private int boundsY0;
    private int boundsX1;
    private int boundsY1;

    Creeper(int kind, float birth, float speed, float sway, float phase, @NotNull int[] xs, @NotNull int[] ys, @NotNull byte[] thickX, @NotNull byte[] thickY, @NotNull
    int[] leafIndex, @NotNull int[] leafOffsetX, @NotNull int[] leafOffsetY, @NotNull byte[] leafKind, @NotNull byte[] leafPalette, @NotNull boolean[] leafFlip, @NotNull OvergrowthFlower[] blooms) {
        this.kind = kind;
        this.birth = birth;
        this.speed = speed;
        this.sway = sway;
        this.phase = phase;
        this.xs = xs;
        this.ys = ys;
        this.thickX = thickX;
        this.thickY = thickY;
        this.leafIndex = leafIndex;
        this.leafOffsetX = leafOffsetX;
        this.leafOffsetY = leafOffsetY;
        this.leafKind = leafKind;
        this.leafPalette = leafPalette;
        this.leafFlip = leafFlip;
        this.blooms = blooms;
        // Offsets start at zero and are written for grown pixels only.
        this.offsets = new byte[xs.length];
        this.leafStages = new byte[leafIndex.length];
        this.bloomStages = new byte[blooms.length];
        // There are four ints per chunk, rounded up. For example, 70 pixels give 3 chunks and 12
        // ints.
        this.chunkBounds = new int[((xs.length + CHUNK - 1) / CHUNK) * 4];
    }

    int length() {
        return this.xs.length;
    }

    /**
     * Advances this creeper to the given moment, invalidates all that changed and recomputes the
     * bounds.
     *
     * @param clock          elapsed time
     * @param time           time used for the sway
     * @param show           whether the creeper is shown at all - it is hidden otherwise
     * @param bloomThreshold the threshold passed to the flowers
     * @param canvas         the canvas to invalidate
     */
    void update(float clock, float time, boolean show, float bloomThreshold, @NotNull TiledCanvas canvas) {
        int length = this.xs.length;
        int oldGrown = this.grown;
        // The count of grown pixels is clamped to [0, length], and a hidden creeper counts as 0.
        // For example, birth 2, speed 10 and clock 3.25 give floor(12.5) = 12.
        int newGrown = show ? Math.max(0, Math.min(length, (int) Math.floor((clock - this.birth) * this.speed))) : 0;
        int movedX0 = Integer.MAX_VALUE;
        int movedY0 = Integer.MAX_VALUE;
        int movedX1 = Integer.MIN_VALUE;
        int movedY1 = Integer.MIN_VALUE;
        if ((this.sway != 0f) && (newGrown > 0)) {
            double angle = (time * SWAY_SPEED) + this.phase;
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            // The offset grows linearly along the stem and peaks near the tip at about sway. For
            // example, sway 6 over 60 pixels gives scale 0.1, so pixel 30 at sin 0.5 moves
            // round(1.5) = 2.
            double scale = (double) this.sway / length;
            /* Only the pixels that are on the stem in both frames can move - the new ones get
               their first offset without having lingered on a wrong one. */
            int common = Math.min(oldGrown, newGrown);
            for (int i = 0; i < newGrown; i++) {
                // |sin * scale * i| stays below |sway|, so the byte cast holds only while sway
                // fits in a byte.
                byte offset = (byte) (int) Math.round(sin * scale * i);
                byte old = this.offsets[i];
                // Pixels that are new this frame are left out here because invalidatePixels below
                // covers the grown range. Pixels beyond newGrown keep their last offsets, which
                // are where they were last painted.
                if ((i < common) && (offset != old)) {
                    /* Only the span between the old and the new offset needs a repaint. */
                    int x = this.xs[i];
                    movedX0 = Math.min(movedX0, x + Math.min(old, offset));
                    movedX1 = Math.max(movedX1, x + Math.max(old, offset));
                    movedY0 = Math.min(movedY0, this.ys[i]);
                    movedY1 = Math.max(movedY1, this.ys[i]);
                }
                this.offsets[i] = offset;
                // Angle addition turns sin and cos by SWAY_STEP per pixel, so pixel i swings with
                // phase angle + i * 0.05 without calling Math.sin per pixel.
                double nextSin = (sin * SWAY_STEP_COS) + (cos * SWAY_STEP_SIN);
                cos = (cos * SWAY_STEP_COS) - (sin * SWAY_STEP_SIN);
                sin = nextSin;
            }
        }
        // The sentinels leave movedX1 below movedX0 unless some pixel present in both frames
        // moved.
        boolean swayed = movedX1 >= movedX0;
        if (swayed) {
            /* Padded so that leaves and flowers attached to the moved pixels are repainted too. */
            canvas.invalidate(movedX0 - DECOR_REACH, movedY0 - DECOR_REACH, movedX1 + DECOR_REACH + 1,
                              movedY1 + DECOR_REACH + 1);
        }
        // The test is non-strict, matching leafStage: a pixel aged exactly YOUNG_AGE counts as
        // green and its leaf is no longer a bud.
        int newGreen = countOlderThan(clock, YOUNG_AGE, this.green, newGrown, false);
        /* Only stems turn woody. */
        int newBark = (this.kind == STEM) ? countOlderThan(clock, BARK_AGE, this.bark, newGrown, true) : 0;
        // This is evaluated before the fields below are overwritten, since it compares against the
        // previous counts.
        boolean changed = swayed || (newGrown != oldGrown) || (newGreen != this.green) || (newBark != this.bark);
        if (newGrown != oldGrown) {
            // This starts one pixel below the shorter length because the old tip pixel changes
            // too: a tendril's light tip colour moves to the new last pixel. It runs after the
            // sway loop, so newly grown pixels are invalidated at their new offsets.
            invalidatePixels(canvas, Math.min(oldGrown, newGrown) - 1, Math.max(oldGrown, newGrown));
        }
        invalidatePixels(canvas, Math.min(this.green, newGreen), Math.max(this.green, newGreen));
        invalidatePixels(canvas, Math.min(this.bark, newBark), Math.max(this.bark, newBark));
        this.grown = newGrown;
        this.green = newGreen;
        this.bark = newBark;
        // leafStage reads this.grown, so this loop must run after the assignment above. Both the
        // old and new stage are invalidated because bud, small and own sprites differ in size.
        for (int l = 0; l < this.leafIndex.length; l++) {
            int stage = leafStage(l, clock);
            if (stage != this.leafStages[l]) {
                invalidateLeaf(canvas, l, this.leafStages[l]);
                invalidateLeaf(canvas, l, stage);
                this.leafStages[l] = (byte) stage;
                changed = true;
            }
        }
        for (int f = 0; f < this.blooms.length; f++) {
            OvergrowthFlower flower = this.blooms[f];
            int stage = 0;
            if (show) {
                float age = flower.age(clock, flower.isLetIn(bloomThreshold));
                if (flower.position < newGrown) {
                    // Stage 0 means not drawn. A flower stays at 0 until the stem pixel it sits on
                    // has grown.
                    stage = OvergrowthArt.bloomStage(age, flower.small);
                }
            }
            if (stage != this.bloomStages[f]) {
                invalidateBloom(canvas, f);
                this.bloomStages[f] = (byte) stage;
                changed = true;
            }
        }
        if (changed) {
            updateBounds();
        }
    }

    /**
     * Counts the pixels from the bottom of the stem that are older than {@code age}. Walks from
     * the last count, because the count rarely changes much between frames.
     *
     * @param strictly {@code true} for pixels that are <em>older</em> than {@code age} -
     *                 {@code false} for pixels that are <em>at least</em> that old
     */
    private int countOlderThan(float clock, float age, int last, int grown, boolean strictly) {
        // The walk is valid because pixel age falls as the index rises, so the old pixels always
        // form a prefix. The walk moves down first, in case the clock went back or fewer pixels
        // have grown, and then up.
        int count = Math.min(last, grown);
        while ((count > 0) && !isOlderThan(clock, count - 1, age, strictly)) {
            count--;
        }
        while ((count < grown) && isOlderThan(clock, count, age, strictly)) {
            count++;
        }
        return count;
    }

    /**
     * Whether stem pixel {@code position} is older than {@code age} seconds - pixels further down
     * grow earlier and are therefore older.
     */
    private boolean isOlderThan(float clock, int position, float age, boolean strictly) {
        // Pixel p appears at birth + p / speed. For example, birth 1, speed 20 and clock 2 give
        // pixel 10 an age of 1 - 0.5 = 0.5. This assumes speed > 0.
        float pixelAge = (clock - this.birth) - (position / this.speed);
        return strictly ? (pixelAge > age) : (pixelAge >= age);
    }

    /** The stage a leaf is drawn in at the given moment. */
    private int leafStage(int leaf, float clock) {
        int index = this.leafIndex[leaf];
        if (index >= this.grown) {
            return LEAF_HIDDEN;
        }
        /* A leaf's age is that of the stem pixel it grows from. */
        float age = (clock - this.birth) - (index / this.speed);
        if (age < YOUNG_AGE) {
            return LEAF_BUD;
        }
        if ((age < SMALL_LEAF_AGE) && (this.leafKind[leaf] == 0)) {
            return LEAF_SMALL;
        }
        return LEAF_OWN;
    }

    /**
     * The sprite a leaf is drawn with in the given stage.
     */
    private @NotNull PixelSprite leafSprite(int leaf, int stage) {
        return switch (stage) {
            case LEAF_BUD -> OvergrowthArt.LEAF[2];
            case LEAF_SMALL -> OvergrowthArt.LEAF[1];
            // leafKind must be a valid index into OvergrowthArt.LEAF. Only kind 0 passes through
            // the small stage.
            default -> OvergrowthArt.LEAF[this.leafKind[leaf]];
        };
    }

    /**
     * Left edge of a leaf sprite, centred horizontally on its attachment point.
     */
    private int leafX(int leaf, @NotNull PixelSprite sprite) {
        int index = this.leafIndex[leaf];
        // The sprite is centred on the sway-shifted attachment point. For example, width 5 shifts
        // it left by 2.
        return this.xs[index] + this.offsets[index] + this.leafOffsetX[leaf] - (sprite.width() >> 1);
    }

    private int leafY(int leaf) {
        return this.ys[this.leafIndex[leaf]] + this.leafOffsetY[leaf];
    }

    private int bloomX(int bloom) {
        OvergrowthFlower flower = this.blooms[bloom];
        return this.xs[flower.position] + this.offsets[flower.position] + flower.offsetX;
    }

    private int bloomY(int bloom) {
        OvergrowthFlower flower = this.blooms[bloom];
        return this.ys[flower.position] + flower.offsetY;
    }

    /** Invalidates all stem pixels with index in {@code [from; to)}. */
    private void invalidatePixels(@NotNull TiledCanvas canvas, int from, int to) {
        from = Math.max(0, from);
        to = Math.min(to, this.xs.length);
        if (to <= from) {
            return;
        }
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        for (int i = from; i < to; i++) {
            int x = this.xs[i] + this.offsets[i];
            int y = this.ys[i];
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
        }
        /* Padded by one pixel all around for the stem's extra thickness pixel. */
        canvas.invalidate(x0 - 1, y0 - 1, x1 + 2, y1 + 2);
    }

    /** Invalidates the spot a leaf is drawn at - {@code stage} is the stage it is drawn in. */
    private void invalidateLeaf(@NotNull TiledCanvas canvas, int leaf, int stage) {
        if (stage == LEAF_HIDDEN) {
            return;
        }
        PixelSprite sprite = leafSprite(leaf, stage);
        int x = leafX(leaf, sprite);
        int y = leafY(leaf);
        canvas.invalidate(x, y, x + sprite.width(), y + sprite.height());
    }

    private void invalidateBloom(@NotNull TiledCanvas canvas, int bloom) {
        /* Flowers extend mostly upwards from their attachment point. */
        int x = bloomX(bloom);
        int y = bloomY(bloom);
        // The same 5x5 box is used in updateBounds. Both must cover whatever
        // OvergrowthArt.paintBloom draws at any stage.
        canvas.invalidate(x - 2, y - 4, x + 3, y + 1);
    }

    private void updateBounds() {
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        /* The stem itself, chunk by chunk - each chunk keeps its own bounds for culling in paintStem. */
        for (int chunk = 0; (chunk * CHUNK) < this.grown; chunk++) {
            int cx0 = Integer.MAX_VALUE;
            int cy0 = Integer.MAX_VALUE;
            int cx1 = Integer.MIN_VALUE;
            int cy1 = Integer.MIN_VALUE;
            for (int i = chunk * CHUNK; i < Math.min(this.grown, (chunk + 1) * CHUNK); i++) {
                int x = this.xs[i] + this.offsets[i];
                int y = this.ys[i];
                if (x < cx0) cx0 = x;
                if (x > cx1) cx1 = x;
                if (y < cy0) cy0 = y;
                if (y > cy1) cy1 = y;
            }
            /* Padded for the stem's extra thickness pixel. */
            int c = chunk * 4;
            this.chunkBounds[c] = cx0 - 1;
            this.chunkBounds[c + 1] = cy0 - 1;
            this.chunkBounds[c + 2] = cx1 + 2;
            this.chunkBounds[c + 3] = cy1 + 2;
            x0 = Math.min(x0, cx0 - 1);
            y0 = Math.min(y0, cy0 - 1);
            x1 = Math.max(x1, cx1 + 2);
            y1 = Math.max(y1, cy1 + 2);
        }
        /* Leaves and flowers extend the overall bounds. */
        for (int l = 0; l < this.leafIndex.length; l++) {
            int stage = this.leafStages[l];
            if (stage == LEAF_HIDDEN) {
                continue;
            }
            PixelSprite sprite = leafSprite(l, stage);
            int x = leafX(l, sprite);
            int y = leafY(l);
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            x1 = Math.max(x1, x + sprite.width());
            y1 = Math.max(y1, y + sprite.height());
        }
        for (int f = 0; f < this.blooms.length; f++) {
            if (this.bloomStages[f] == 0) {
                continue;
            }
            int x = bloomX(f);
            int y = bloomY(f);
            x0 = Math.min(x0, x - 2);
            y0 = Math.min(y0, y - 4);
            x1 = Math.max(x1, x + 3);
            y1 = Math.max(y1, y + 1);
        }
        // With nothing grown the bounds stay at their sentinels. visible false keeps overlaps from
        // using them, and leaves and flowers cannot be shown without stem pixels.
        this.visible = this.grown > 0;
        this.boundsX0 = x0;
        this.boundsY0 = y0;
        this.boundsX1 = x1;
        this.boundsY1 = y1;
    }

    /** Whether the creeper is present at all and its bounds overlap the painter's region. */
    private boolean overlaps(@NotNull CanvasPainter painter) {
        return this.visible && painter.overlaps(this.boundsX0, this.boundsY0, this.boundsX1, this.boundsY1);
    }

    /**
     * Paints the stem pixels of all chunks that overlap the painter's region.
     */
    void paintStem(@NotNull CanvasPainter painter) {
        if (!overlaps(painter)) {
            return;
        }
        int n = this.grown;
        for (int chunk = 0; (chunk * CHUNK) < n; chunk++) {
            int c = chunk * 4;
            if (painter.overlaps(this.chunkBounds[c], this.chunkBounds[c + 1], this.chunkBounds[c + 2],
                                 this.chunkBounds[c + 3])) {
                // The last chunk may be partial, so it is cut at the grown count.
                paintStretch(painter, chunk * CHUNK, Math.min(n, (chunk + 1) * CHUNK));
            }
        }
    }

    /** Paints stem pixels with index in {@code [from; to)}. */
    private void paintStretch(@NotNull CanvasPainter painter, int from, int to) {
        int[] green = OvergrowthArt.GREEN;
        int n = this.grown;
        for (int i = from; i < to; i++) {
            int x = this.xs[i] + this.offsets[i];
            int y = this.ys[i];
            if (this.kind == TENDRIL) {
                /* Tendrils are a single green with a light tip. */
                painter.pixel(x, y, (i >= (n - 1)) ? green[0] : green[1]);
                continue;
            }
            if ((this.kind == STEM) && (i < this.bark)) {
                /* Woody stem pixels get a dark pixel plus a lighter thickness pixel. */
                painter.pixel(x, y, -8755136);
                painter.pixel(x + this.thickX[i], y + this.thickY[i], -11648727);
                continue;
            }
            /* Young pixels are one green, older ones alternate between two others. */
            painter.pixel(x, y, (i >= this.green) ? green[1] : ((i % 3) != 0) ? green[3] : green[2]);
        }
    }

    /** Paints all leaves and flowers. */
    void paintDecor(@NotNull CanvasPainter painter) {
        if (!overlaps(painter)) {
            return;
        }
        for (int l = 0; l < this.leafIndex.length; l++) {
            int stage = this.leafStages[l];
            if (stage == LEAF_HIDDEN) {
                continue;
            }
            PixelSprite sprite = leafSprite(l, stage);
            painter.sprite(sprite, OvergrowthArt.LEAF_PALETTE[this.leafPalette[l]], leafX(l, sprite), leafY(l),
                           this.leafFlip[l]);
        }
        for (int f = 0; f < this.blooms.length; f++) {
            int stage = this.bloomStages[f];
            if (stage == 0) {
                continue;
            }
            OvergrowthArt.paintBloom(painter, bloomX(f), bloomY(f), this.blooms[f].kind, stage);
        }
    }

    boolean isVisible() {
        return this.visible;
    }

    /**
     * How many pixels of the stem have grown so far.
     */
    int grownPixels() {
        return this.grown;
    }

    /**
     * How many pixels of the stem have turned woody so far.
     */
    int woodyPixels() {
        return this.bark;
    }

    /**
     * The stage the given flower is drawn in.
     */
    int bloomStage(int bloom) {
        return this.bloomStages[bloom];
    }
}
