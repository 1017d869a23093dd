/*
 * Describes one flower's place, bloom kind, timing and stem, set once at construction; only
 * offsetX and rank can change later. A rank from OvergrowthArt.rank decides through isLetIn
 * whether it blooms at a given share. age then feeds OvergrowthArt.bloomStage: e.g. clock 5 and
 * birth 3.5 give 1.5, an open bloom.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

/**
 * A flower of the overgrowth: where it sits on its vine, grass row or element top, what kind of bloom it opens
 * and when. Only the flowers whose rank is below the flower amount's threshold bloom.
 */
final class OvergrowthFlower {

    /** The index of the vine point or the column the flower sits on. */
    final int position;
    /** The bloom kind, 0 to {@link OvergrowthArt#KIND_COUNT} - 1. */
    final int kind;
    /** Small flowers stop at a smaller bloom stage. */
    final boolean small;
    /** The growth clock time at which the flower starts to open. */
    final float birth;
    /** Spare flowers fill gaps between the main ones. */
    final boolean spare;
    /**
     * The one placement field that is not final, so it can be changed after construction.
     */
    int offsetX;
    final int offsetY;
    /** The stem height in pixels (0 for flowers that sit right on a vine). */
    final int stem;
    final float lean;
    /** If the stem carries a leaf. */
    final boolean leaf;
    /** The flower's place in the order in which flowers are let in, 0 (first) to below 1; set by {@link OvergrowthArt#rank}. */
    float rank = 0.0F;

    OvergrowthFlower(int position, int kind, boolean small, float birth, boolean spare, int offsetX, int offsetY, int stem, float lean, boolean leaf) {
        this.position = position;
        this.kind = kind;
        this.small = small;
        this.birth = birth;
        this.spare = spare;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.stem = stem;
        this.lean = lean;
        this.leaf = leaf;
    }

    /**
     * If the flower blooms at the given share of flowers (0 none, 1 all).
     */
    boolean isLetIn(float threshold) {
        // Ranks lie in 0 to below 1, so a threshold of 0 lets none in and 1 lets all in.
        return this.rank < threshold;
    }

    /**
     * How long the flower has been opening at the clock time; 0 before its birth or when it is not let in.
     */
    float age(float clock, boolean letIn) {
        // A flower that is not let in reports 0 and so stays at stage 0, painting no bloom.
        return letIn ? Math.max(0.0F, clock - this.birth) : 0.0F;
    }

}
