package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.rain;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.SurfaceHeadroom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One place rain lands on: a chrome element's top or the screen's floor.
 * Holds the precomputed glint positions and water drips, and uses
 * {@link SurfaceHeadroom} to find how much room each drip has below it.
 */
final class RainSurface {

    /** Glints per surface pixel along the floor. */
    private static final float FLOOR_GLINTS_PER_PIXEL = 0.025F;
    /** Glints per surface pixel along an element's top edge. */
    private static final float ELEMENT_GLINTS_PER_PIXEL = 0.026666667F;
    /** Surfaces narrower than this get only the two edge drips, no middle one. */
    private static final int MIN_WIDTH_FOR_MIDDLE_DRIP = 44;

    /** The drip hangs off the surface's left edge ... */
    static final int DRIP_LEFT = -1;
    /** ... somewhere in between ... */
    static final int DRIP_MIDDLE = 0;
    /** ... or its right edge. */
    static final int DRIP_RIGHT = 1;

    final int x;
    final int y;
    final int width;
    final int bottom;
    /** The floor surface has no drips. */
    final boolean floor;
    final int[] glintX;
    final float[] glintPhase;
    final float[] glintSpeed;
    final Drip[] drips;

    RainSurface(@NotNull PixelSurfaces.Surface<?> surface, @NotNull PixelRandom random) {
        this.x = surface.x();
        this.y = surface.y();
        this.width = surface.width();
        this.bottom = surface.bottom();
        this.floor = surface.isFloor();
        // At least one glint, even on tiny surfaces. For example, a 300-pixel element top gets
        // round(300 * 0.0267) = 8 glints, and a 300-pixel floor gets round(7.5) = 8.
        int glintCount = Math.max(1, Math.round(this.width * (this.floor ? FLOOR_GLINTS_PER_PIXEL : ELEMENT_GLINTS_PER_PIXEL)));
        this.glintX = new int[glintCount];
        this.glintPhase = new float[glintCount];
        this.glintSpeed = new float[glintCount];
        for (int i = 0; i < glintCount; i++) {
            // Glints sit between offset 2 and width - 3. The max keeps the upper bound from
            // dropping below the lower one on surfaces narrower than 5 pixels.
            this.glintX[i] = this.x + random.rangeInt(2, Math.max(2, this.width - 3));
            // Start phase spans a full turn (2π), so glints on one surface don't pulse together.
            this.glintPhase[i] = random.range(0.0F, 6.2831855F);
            this.glintSpeed[i] = random.range(1.2F, 3.0F);
        }
        if (this.floor) {
            this.drips = new Drip[0];
        } else if (this.width < 4) {
            // Under 4 pixels there is no room for separate edge drips, so one drip hangs from the
            // centre.
            this.drips = new Drip[] { new Drip(DRIP_MIDDLE, this.width / 2, random) };
        } else if (this.width < MIN_WIDTH_FOR_MIDDLE_DRIP) {
            this.drips = new Drip[] { new Drip(DRIP_LEFT, 0, random), new Drip(DRIP_RIGHT, 0, random) };
        } else {
            // Width is at least 44 here, so the middle drip's offset range of 20 to width - 20
            // stays non-empty and 20 pixels clear of both edge drips.
            this.drips = new Drip[] {
                    new Drip(DRIP_LEFT, 0, random),
                    new Drip(DRIP_MIDDLE, random.rangeInt(20, this.width - 20), random),
                    new Drip(DRIP_RIGHT, 0, random)
            };
        }
    }

    /** Sets every drip's room to the free rows below its column. */
    void fitDrips(@NotNull PixelSurfaces.Surface<?> self, @NotNull List<? extends PixelSurfaces.Surface<?>> all, int scale) {
        for (Drip drip : this.drips) {
            // Room is measured at the drip's actual column, so it must use the same scale that
            // drawing later passes to dripX.
            drip.room = SurfaceHeadroom.freeRowsBelow(self, dripX(drip, scale), scale, all);
        }
    }

    boolean spans(float column) {
        // Half-open span: the column at x + width belongs to the next surface, not this one.
        return column >= this.x && column < this.x + this.width;
    }

    /** Where a drip's column sits on this surface. */
    int dripX(@NotNull Drip drip, int scale) {
        return switch (drip.edge) {
            // The left drip sits one scale step in, and the right drip two steps in from the right
            // edge. For example, x=10, width=50, scale=2 gives columns 12 and 56.
            case DRIP_LEFT -> this.x + scale;
            case DRIP_RIGHT -> this.x + this.width - 2 * scale;
            default -> this.x + drip.offset;
        };
    }

    /** One water stream hanging off a surface. Fixed column, cycling growth stages. */
    static final class Drip {
        final int edge;
        final int offset;
        float progress;
        float period;
        boolean falling = false;
        /**
         * MAX_VALUE means "not fitted yet". It counts as unlimited room until fitDrips runs.
         */
        int room = Integer.MAX_VALUE;
        float y = 0.0F;
        float vy = 0.0F;

        Drip(int edge, int offset, @NotNull PixelRandom random) {
            this.edge = edge;
            this.offset = offset;
            this.progress = random.range(0.0F, 1.0F);
            this.period = random.range(0.9F, 2.4F);
        }

        /** Growth stage from progress: 0 none, 1 droplet, 2 hanging, 3 long, capped by room. */
        int stage(int scale) {
            if (this.progress <= 0.0F) {
                return 0;
            }
            // Thresholds on progress: below 0.4 is a droplet, below 0.75 is hanging, anything
            // higher is long.
            int stage = (this.progress < 0.4F) ? 1 : ((this.progress < 0.75F) ? 2 : 3);
            return Math.min(stage, maxStage(scale));
        }

        /** The deepest stage this much room fits. */
        int maxStage(int scale) {
            // One stage per scale step of room. For example, room 5 at scale 2 allows stage 2, and
            // room 0 gives stage 0, so the drip is hidden.
            return Math.min(3, this.room / scale);
        }

        /** How far under the surface a falling drop is spawned. */
        int fallStartOffset(int scale) {
            if (this.room == Integer.MAX_VALUE) {
                return 2 * scale;
            }
            // Starts two scale steps down but never past the room left. For example, room 5 at
            // scale 2 gives min(4, 1) = 1, and room below 4 gives 0.
            return Math.min(2 * scale, Math.max(0, this.room - 2 * scale));
        }
    }
}
