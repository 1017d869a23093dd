/*
 * Picks up to MAX_ROOSTS hanging spots beneath screen surfaces. layout keeps surfaces wide enough
 * for a bat and low enough that a full-height bat fits below them, orders them top to bottom then
 * left to right, and treats their on-screen widths as one joined line. Each SPOTS fraction picks a
 * point on that line, which is mapped back to a surface and an x. A spot is dropped when another
 * element is found at the bat's position or an accepted spot on the same surface lies closer than
 * a bat width plus 2. Results stay valid until the next layout call.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bats;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BatRoosts {

    static final int MAX_ROOSTS = BatColony.MAX_GROUP_SIZE;

    static final int BAT_WIDTH = 5;
    static final int BAT_HEIGHT = 7;

    /**
     * Fractions of the total usable width, tried in slot order; being constant, the same surfaces
     * always yield the same spots.
     */
    static final float[] SPOTS = {0.29666668F, 0.9433333F, 0.16333333F, 0.57666665F, 0.78F, 0.45999998F};

    private final List<PixelSurfaces.Surface<?>> usable = new ArrayList<>();
    private final PixelSurfaces.Surface<?>[] surfaces = new PixelSurfaces.Surface[MAX_ROOSTS];
    private final int[] xs = new int[MAX_ROOSTS];
    private int count = 0;

    void layout(@NotNull PixelSurfaces<?> all, int screenWidth, int screenHeight, int scale) {
        int batWidth = BAT_WIDTH * scale;
        int drawOffset = (BAT_WIDTH * (scale - 1)) >> 1;
        this.collectUsable(all, screenWidth, screenHeight, scale);
        float total = 0F;
        for (int i = 0; i < this.usable.size(); i++) {
            total += usableWidth(this.usable.get(i), screenWidth);
        }
        this.count = 0;
        // Example: usable widths 100 and 200 give total 300; the first fraction lands at 89 on the
        // first surface, and the second at 283, which is 183 into the second surface.
        for (int j = 0; j < MAX_ROOSTS; j++) {
            if (total <= 0F) {
                break;
            }
            float position = SPOTS[j] * total;
            PixelSurfaces.Surface<?> surface = null;
            int segmentLeft = 0;
            int segmentRight = 0;
            for (int i = 0; i < this.usable.size(); i++) {
                PixelSurfaces.Surface<?> candidate = this.usable.get(i);
                int width = usableWidth(candidate, screenWidth);
                // The last surface takes any position left over, so a point always maps to some
                // surface.
                if (position < width || i == this.usable.size() - 1) {
                    surface = candidate;
                    segmentLeft = Math.max(0, candidate.x());
                    segmentRight = Math.min(screenWidth, candidate.right());
                    break;
                }
                position -= width;
            }
            if (surface == null) {
                break;
            }
            int x = segmentLeft + Math.round(position);
            // Keeps the whole sprite inside the clipped segment, with both bounds shifted by
            // drawOffset to match the subtraction in drawElement.
            x = Math.max(segmentLeft + drawOffset, Math.min(x, segmentRight - batWidth + drawOffset));
            // Probes the sprite's centre column at the surface bottom, so a spot under an
            // overlapping element is skipped and the slot count shrinks.
            if (all.findElementAt(x - drawOffset + (batWidth >> 1), surface.bottom()) == null && !this.isTooClose(surface, x, batWidth + 2)) {
                this.surfaces[this.count] = surface;
                this.xs[this.count] = x;
                this.count++;
            }
        }
        // Clearing unused slots makes surface(i) return null past count.
        for (int i = this.count; i < MAX_ROOSTS; i++) {
            this.surfaces[i] = null;
        }
    }

    private void collectUsable(@NotNull PixelSurfaces<?> all, int screenWidth, int screenHeight, int scale) {
        this.usable.clear();
        List<? extends PixelSurfaces.Surface<?>> elements = all.elements();
        for (int i = 0; i < elements.size(); i++) {
            PixelSurfaces.Surface<?> element = elements.get(i);
            // Skips surfaces too narrow for a scaled bat, with bottoms above the screen, or too
            // close to the screen bottom for a full-height bat.
            if (usableWidth(element, screenWidth) < BAT_WIDTH * scale || element.bottom() < 0 || element.bottom() + BAT_HEIGHT * scale > screenHeight) {
                continue;
            }
            int at = this.usable.size();
            // Insertion sort by y then x; equal elements keep their input order.
            while (at > 0 && isAfter(this.usable.get(at - 1), element)) {
                at--;
            }
            this.usable.add(at, element);
        }
    }

    private static boolean isAfter(@NotNull PixelSurfaces.Surface<?> a, @NotNull PixelSurfaces.Surface<?> b) {
        return a.y() != b.y() ? a.y() > b.y() : a.x() > b.x();
    }

    private static int usableWidth(@NotNull PixelSurfaces.Surface<?> element, int screenWidth) {
        // Width clipped to the screen; it is negative for surfaces entirely off screen, which the
        // width check above rejects.
        return Math.min(screenWidth, element.right()) - Math.max(0, element.x());
    }

    private boolean isTooClose(@NotNull PixelSurfaces.Surface<?> surface, int x, int minDistance) {
        for (int i = 0; i < this.count; i++) {
            if (this.surfaces[i] == surface && Math.abs(this.xs[i] - x) < minDistance) {
                return true;
            }
        }
        return false;
    }

    int count() {
        return this.count;
    }

    PixelSurfaces.@Nullable Surface<?> surface(int index) {
        return this.surfaces[index];
    }

    int x(int index) {
        return this.xs[index];
    }

}
