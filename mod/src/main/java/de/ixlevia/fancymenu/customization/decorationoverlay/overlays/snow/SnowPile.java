package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.snow;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.SurfaceHeadroom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One pile of snow together with its icicles. A floor pile is a drift
 * lying on the floor; a ceiling or wall pile is a strip of snow that is
 * tallest in the middle, with icicles hanging from the surface's underside.
 * Every column is limited to the free room above the surface.
 */
final class SnowPile {

    /** Max snow height on elements, in pixels at scale 1. */
    static final float ELEMENT_MAX_HEIGHT = 5.0f;
    /** Max snow height on the floor, in pixels at scale 1. */
    static final float FLOOR_MAX_HEIGHT = 7.0f;
    /** Slow constant melt, in pixels per second. */
    static final float MELT_PER_SECOND = 0.012f;
    /** Icicles hanging from a ceiling/wall surface. */
    static final int ICICLES_PER_ELEMENT = 6;
    /** Longest icicle in pixels at scale 1. */
    static final int ICICLE_MAX_LENGTH = 5;
    /** Slow icicle growth, in pixels per second. */
    static final float ICICLE_GROWTH_PER_SECOND = 0.08f;
    /** Largest height step allowed between neighboring columns before the snow settles. */
    private static final float MAX_STEP = 1.1f;

    /**
     * True for a floor drift; false selects the ceiling/wall shape with overhang columns and
     * icicles.
     */
    final boolean floor;
    final int scale;

    /** Y of the surface the pile rests on (floor top or ceiling/wall bottom). */
    final int surfaceY;
    /** Bottom edge of the whole surface (== {@link #surfaceY} for the floor). */
    final int surfaceBottom;
    /** Left pixel edge of column 0. */
    final int x0;
    /**
     * Number of columns, each scale pixels wide, including the two overhang columns on non-floor
     * piles.
     */
    final int columns;
    final float maxHeight;
    /** Fit ceiling per column, in snowball tiers. */
    private final float[] columnLimits;
    /** Surface heights in tiers (cap scale), growing upward from {@link #surfaceY}. */
    final float[] heights;

    // Icicle slots - they never move from where they started.
    final float[] icicleLength;
    final int[] icicleMaxLength;
    /**
     * Icicle length cap in rows from the free space below the surface; it stays at
     * ICICLE_MAX_LENGTH until fitBetweenElements narrows it.
     */
    final int[] icicleRoom;
    /**
     * Screen x of each icicle's left edge, measured from the element's own left edge rather than
     * x0, so icicles never sit on the overhang columns.
     */
    final int[] icicleX;

    // Last drawn state, so advance() reports "nothing changed" cheaply.
    private final int[] drawnHeights;
    private final int[] drawnIcicles;

    /** Set once anything visible changed; cleared by {@link #draw}. */
    boolean needsDraw = true;

    SnowPile(@NotNull PixelSurfaces.Surface<?> surface, int scale, @NotNull PixelRandom random) {
        this.floor = surface.isFloor();
        this.scale = Math.max(1, scale);
        this.surfaceY = surface.y();
        this.surfaceBottom = surface.bottom();
        // Element width in columns, rounded up so a partial last column still gets snow: width 10
        // at scale 3 gives (10 + 2) / 3 = 4. Never below 1, so a zero-width surface still gets one
        // column.
        int span = Math.max(1, (surface.width() + this.scale - 1) / this.scale);
        // Surface piles overhang their element by one tier on each side;
        // floor piles sit exactly on their surface.
        this.columns = floor ? span : span + 2;
        // Starting one scale to the left makes column 0 the left overhang.
        this.x0 = floor ? surface.x() : surface.x() - this.scale;
        this.maxHeight = floor ? FLOOR_MAX_HEIGHT : ELEMENT_MAX_HEIGHT;

        this.heights = new float[columns];
        this.columnLimits = new float[columns];
        for (int i = 0; i < columns; i++) {
            this.columnLimits[i] = shapeLimit(i);
        }
        this.drawnHeights = new int[columns];
        // Two random sine waves - a drift with its own small bulges.
        float p1 = random.range(0.0f, 9.0f);
        float p2 = random.range(0.0f, 9.0f);
        for (int i = 0; i < columns; i++) {
            float h = floor
                    ? 4.2f + 1.6f * (float) Math.sin(i * 0.045f + p1) + 1.1f * (float) Math.sin(i * 0.13f + p2)
                    : 3.4f + 1.0f * (float) Math.sin(i * 0.19f + p1) + 0.6f * (float) Math.sin(i * 0.47f + p2);
            // Starting heights are capped by the column limit, so the mound shape holds from the
            // first frame.
            this.heights[i] = Math.min(limit(i), h);
        }

        int icicleCount = floor ? 0 : ICICLES_PER_ELEMENT;
        this.icicleX = new int[icicleCount];
        this.icicleLength = new float[icicleCount];
        this.icicleMaxLength = new int[icicleCount];
        this.icicleRoom = new int[icicleCount];
        this.drawnIcicles = new int[icicleCount];
        for (int i = 0; i < icicleCount; i++) {
            int column = random.rangeInt(3, span - 4);
            // The clamp keeps the icicle inside the element's span even when span is too small for
            // the random range.
            this.icicleX[i] = surface.x() + Math.max(0, Math.min(span - 1, column)) * this.scale;
            this.icicleLength[i] = random.range(0.0f, 4.0f);
            this.icicleMaxLength[i] = random.rangeInt(2, ICICLE_MAX_LENGTH);
            this.icicleRoom[i] = ICICLE_MAX_LENGTH;
        }
    }

    /** Fit ceiling of a column in snowball tiers; snow never grows above it. */
    float limit(int column) {
        return columnLimits[column];
    }

    /** Fit ceiling before element fitting; floor piles are fully level. */
    private float shapeLimit(int column) {
        if (floor) {
            return maxHeight;
        }
        // A gentle mound that rises from both ends toward the middle.
        return Math.min(maxHeight, 0.8f + Math.min(column, columns - 1 - column) * 0.8f);
    }

    /**
     * Lowers the limits so snow and icicles never intrude into the given
     * elements.
     */
    void fitBetweenElements(@NotNull PixelSurfaces.Surface<?> surface,
                            @NotNull List<? extends PixelSurfaces.Surface<?>> blockers) {
        for (int i = 0; i < icicleX.length; i++) {
            // Icicles may reach below the surface, but never into elements;
            // an unblocked icicle keeps the full length.
            int free = SurfaceHeadroom.freeRowsBelow(surface, icicleX[i], 2 * scale, blockers);
            // Integer.MAX_VALUE means nothing blocks the icicle. Pixel rows become whole tiers by
            // flooring division: 7 free rows at scale 3 give 2.
            icicleRoom[i] = free == Integer.MAX_VALUE ? ICICLE_MAX_LENGTH : Math.min(ICICLE_MAX_LENGTH, free / scale);
            if (icicleLength[i] > icicleRoom[i]) {
                icicleLength[i] = icicleRoom[i];
                needsDraw = true;
            }
        }
        for (int i = 0; i < columns; i++) {
            int columnX = x0 + i * scale;
            int free = SurfaceHeadroom.freeRowsAbove(surface, columnX, scale, blockers);
            // Limits are rebuilt from shapeLimit on each call, so a later call with fewer blockers
            // can raise them again; heights are only lowered here, never raised back.
            columnLimits[i] = Math.min(shapeLimit(i), free / scale);
            if (heights[i] > columnLimits[i]) {
                heights[i] = columnLimits[i];
                needsDraw = true;
            }
        }
    }

    /** Column index of a pixel x (may be outside the pile). */
    int columnAt(float x) {
        // Math.floor, not an int cast, so an x just left of x0 maps to column -1 instead of 0;
        // callers must range-check the result.
        return (int) Math.floor((x - x0) / scale);
    }

    /** Y of a column's snow top, in screen pixels. */
    int topY(int column) {
        // Heights round to whole tiers before scaling, matching what draw() paints.
        return surfaceY - Math.round(heights[column]) * scale;
    }

    /**
     * A snowball hit: the center column takes half, each neighbor a quarter.
     */
    void deposit(int column, float tiers) {
        addTo(column, tiers * 0.5f);
        addTo(column - 1, tiers * 0.25f);
        addTo(column + 1, tiers * 0.25f);
        // Local settle: steps steeper than MAX_STEP are evened out between
        // neighbors. The window is bounded so a deposit stays O(1).
        int reach = 4;
        int from = Math.max(0, column - reach);
        int to = Math.min(columns - 1, column + reach);
        // The loop stops one short of to because each step also touches i + 1. Half the excess
        // moves, capped by the lower column's limit, so the pair's sum is kept and, when uncapped,
        // the step lands exactly on MAX_STEP: heights 4.0 and
        // 1.5 (diff 2.5) move 0.7, giving 3.3 and 2.2. The pass runs left to right once, so a
        // shift can leave a new steep step further along.
        for (int i = from; i < to; i++) {
            float diff = heights[i] - heights[i + 1];
            float mag = Math.abs(diff);
            if (mag > MAX_STEP) {
                float move = (mag - MAX_STEP) / 2.0f * Math.signum(diff);
                if (diff > 0) {
                    move = Math.max(0.0f, Math.min(move, limit(i + 1) - heights[i + 1]));
                } else {
                    move = Math.min(0.0f, Math.max(move, heights[i] - limit(i)));
                }
                heights[i] -= move;
                heights[i + 1] += move;
            }
        }
    }

    private void addTo(int column, float tiers) {
        // Neighbors past either end are dropped, so a hit on an edge column loses that quarter.
        if (column < 0 || column >= columns) {
            return;
        }
        heights[column] = Math.min(heights[column] + tiers, limit(column));
    }

    /** Slow melt and icicle growth. Sets {@link #needsDraw} when the pixels need repainting. */
    void advance(float deltaSeconds) {
        float melt = MELT_PER_SECOND * deltaSeconds;
        for (int i = 0; i < columns; i++) {
            // Melt stops at zero; an emptied column stays empty until a deposit.
            heights[i] = Math.max(0.0f, heights[i] - melt);
        }
        float growth = ICICLE_GROWTH_PER_SECOND * deltaSeconds;
        for (int i = 0; i < icicleLength.length; i++) {
            // Growth stops at the smaller of the slot's own max and the room below, though the
            // last step can pass it by up to one growth increment; draw() truncates.
            if (icicleLength[i] < Math.min(icicleMaxLength[i], icicleRoom[i])) {
                icicleLength[i] += growth;
            }
        }
        if (needsDraw) {
            return;
        }
        for (int i = 0; i < columns; i++) {
            // Compares with the same rounding draw() uses, so sub-tier melt does not trigger a
            // repaint.
            if (Math.round(heights[i]) != drawnHeights[i]) {
                this.needsDraw = true;
                return;
            }
        }
        for (int i = 0; i < icicleLength.length; i++) {
            // Truncation matches draw(), so an icicle only repaints when it gains a whole row.
            if ((int) icicleLength[i] != drawnIcicles[i]) {
                this.needsDraw = true;
                return;
            }
        }
    }

    /** Bounding box of everything this pile can paint, in screen pixels. */
    int areaX() {
        return x0;
    }

    int areaY() {
        // Uses maxHeight rather than the current heights, so the box covers the tallest snow any
        // column could reach.
        return surfaceY - Math.round(maxHeight) * scale;
    }

    int areaWidth() {
        return columns * scale;
    }

    int areaHeight() {
        // Ceiling/wall piles extend below the surface by the longest possible icicle.
        int bottom = floor ? surfaceY : surfaceBottom + ICICLE_MAX_LENGTH * scale;
        return bottom - areaY();
    }

    boolean overlapsArea(@NotNull SnowPile other) {
        // Strict comparisons: boxes that only share an edge do not overlap.
        return areaX() < other.areaX() + other.areaWidth() && other.areaX() < areaX() + areaWidth()
                && areaY() < other.areaY() + other.areaHeight() && other.areaY() < areaY() + areaHeight();
    }

    void clearArea(@NotNull PixelCanvas canvas) {
        // Fills the whole bounding box with color 0 regardless of the current heights.
        canvas.fillRect(areaX(), areaY(), areaWidth(), areaHeight(), 0);
    }

    /** Composites the pile's current visible state. */
    void draw(@NotNull PixelCanvas canvas, @NotNull SnowArt art) {
        int s = scale;
        for (int column = 0; column < columns; column++) {
            int lit = Math.round(heights[column]);
            // Recorded before the empty-column skip, so advance() also sees zero heights as drawn.
            drawnHeights[column] = lit;
            if (lit <= 0) {
                continue;
            }
            int x = x0 + column * s;
            // At lit = 4: cap row at surfaceY - 4s, two body rows from surfaceY - 3s, shade row at
            // surfaceY - s. A single-tier column is a cap only.
            int capY = surfaceY - lit * s;
            canvas.fillRect(x, capY, s, s, art.capTop);
            if (lit >= 2) {
                if (lit > 2) {
                    canvas.fillRect(x, capY + s, s, (lit - 2) * s, art.capBody);
                }
                // Shaded pixel at the foot of the column.
                canvas.fillRect(x, surfaceY - s, s, s, art.capShade);
            }
            if (!floor && (column == 0 || column == columns - 1)) {
                // A shaded pixel below the outer columns rounds off the overhang.
                canvas.fillRect(x, surfaceY, s, s, art.capShade);
            }
        }
        for (int i = 0; i < icicleLength.length; i++) {
            int length = (int) icicleLength[i];
            drawnIcicles[i] = length;
            if (length < 1) {
                continue;
            }
            int x = icicleX[i];
            for (int row = 0; row < length; row++) {
                // Tip wins over root, so a one-row icicle is drawn as a tip; two rows give root
                // then tip.
                int color = row == length - 1 ? art.iceTip : row == 0 ? art.iceRoot : art.iceBody;
                canvas.fillRect(x, surfaceBottom + row * s, s, s, color);
            }
            if (length >= 4) {
                // Long icicles get a wider root.
                canvas.fillRect(x + s, surfaceBottom, s, s, art.iceRoot);
            }
        }
        // Cleared only here, so any change flagged since the last draw survives until painted.
        this.needsDraw = false;
    }
}
