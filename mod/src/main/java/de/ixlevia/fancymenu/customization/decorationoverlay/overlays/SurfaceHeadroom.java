package de.ixlevia.fancymenu.customization.decorationoverlay.overlays;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The free pixel rows around a surface. */
public final class SurfaceHeadroom {

    private SurfaceHeadroom() {}

    /**
     * The free rows above the surface within the given horizontal span: the distance to the
     * nearest overlapping element above it, or to the top edge when there is none.
     */
    public static int freeRowsAbove(@NotNull PixelSurfaces.Surface<?> surface, int x, int width,
                                    @NotNull List<? extends PixelSurfaces.Surface<?>> elements) {
        int top = surface.y();
        // A surface whose top is above the screen edge reports 0 free rows instead of a negative
        // count.
        int free = Math.max(0, top);
        for (int i = 0; i < elements.size(); i++) {
            PixelSurfaces.Surface<?> other = elements.get(i);
            // The surface itself is skipped by identity.
            if (other == surface) continue;
            // Only elements lying entirely above count. Horizontal spans are half-open, so an
            // element whose right edge equals x does not overlap. For example, top 100 with an
            // overlapping element ending at 80 gives 20.
            if ((other.bottom() <= top) && (other.x() < x + width) && (other.right() > x)) free = Math.min(free, top - other.bottom());
        }
        return free;
    }

    /**
     * The free rows below the surface within the given horizontal span: the distance to the
     * nearest overlapping element below it, or {@link Integer#MAX_VALUE} when there is none.
     */
    public static int freeRowsBelow(@NotNull PixelSurfaces.Surface<?> surface, int x, int width,
                                    @NotNull List<? extends PixelSurfaces.Surface<?>> elements) {
        int bottom = surface.bottom();
        // With nothing below, the result stays Integer.MAX_VALUE, so callers must not add to it
        // without guarding against overflow.
        int free = Integer.MAX_VALUE;
        for (int i = 0; i < elements.size(); i++) {
            PixelSurfaces.Surface<?> other = elements.get(i);
            if (other == surface) continue;
            // Only elements starting at or below this bottom edge count. For example, bottom 50
            // with an overlapping element at y 70 gives 20.
            if ((other.y() >= bottom) && (other.x() < x + width) && (other.right() > x)) free = Math.min(free, other.y() - bottom);
        }
        return free;
    }

}
