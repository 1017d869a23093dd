package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.confetti;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Confetti settled on surfaces. When there are more pieces than the cap, the
 * oldest ones blink away over {@link #DISSOLVE_TIME} and the pieces stacked
 * above them sink down.
 */
final class ConfettiLitter {

    static final float DISSOLVE_TIME = 0.5F;

    final List<Piece> pieces = new ArrayList<>();
    private final List<Piece> spare = new ArrayList<>();
    private int dissolvingCount = 0;
    int cap;

    ConfettiLitter(int cap) {
        this.cap = cap;
    }

    /**
     * Stacks a piece {@code artPixels} wide (unscaled) onto the surface near {@code left},
     * clamped into the surface. Returns false when it doesn't fit.
     */
    boolean settle(int artPixels, int pair, @NotNull ConfettiSurface surface, float left, int scale) {
        int width = artPixels * scale;
        if (surface.width < width) return false;
        // The slot is clamped so the whole piece stays within the surface span.
        int slot = Math.max(surface.x, Math.min(surface.x + surface.width - width, (int) Math.floor(left)));

        int level = surface.highestLevel(slot, width);
        if (level >= surface.levelLimit(slot, width, scale)) return false;
        // The piece rests on the highest column under it and lifts its whole span to one level
        // above that.
        for (int i = 0; i < width; i++) surface.levels[slot - surface.x + i] = level + 1;

        Piece piece = this.spare.isEmpty() ? new Piece() : this.spare.removeLast();
        piece.surface = surface;
        piece.x = slot;
        piece.y = surface.y - (level + 1) * scale;
        piece.width = width;
        piece.level = level + 1;
        piece.pair = pair;
        piece.dissolving = -1F;
        this.pieces.add(piece);
        // The new piece always stays; the oldest settled piece starts dissolving instead.
        if (this.pieces.size() > this.cap) this.dissolveOldest();
        return true;
    }

    private void dissolveOldest() {
        // Insertion order equals age, so the first piece not yet dissolving is the oldest.
        for (int i = 0; i < this.pieces.size(); i++) {
            Piece oldest = this.pieces.get(i);
            if (oldest.dissolving >= 0F) continue;
            oldest.dissolving = 0F;
            this.dissolvingCount++;
            return;
        }
    }

    /** Removes fully dissolved pieces and lowers the pieces stacked above them. */
    void update(float dt, int scale) {
        // Starts at most one extra dissolve per update, so a lowered cap trims litter gradually.
        if (this.pieces.size() - this.dissolvingCount > this.cap) this.dissolveOldest();
        if (this.dissolvingCount == 0) return;
        // Iterates backward so remove(i) doesn't skip entries.
        for (int i = this.pieces.size() - 1; i >= 0; i--) {
            Piece gone = this.pieces.get(i);
            if (gone.dissolving < 0F || (gone.dissolving += dt) <= DISSOLVE_TIME) continue;

            ConfettiSurface surface = gone.surface;
            for (int c = 0; c < gone.width; c++) {
                int column = gone.x - surface.x + c;
                if (surface.levels[column] >= gone.level) surface.levels[column]--;
            }
            for (int k = 0; k < this.pieces.size(); k++) {
                Piece other = this.pieces.get(k);
                if (other == gone || other.surface != surface) continue;
                // Only pieces above it that overlap it horizontally sink by one level.
                if (other.level > gone.level && other.x < gone.x + gone.width && other.x + other.width > gone.x) {
                    other.level--;
                    other.y += scale;
                }
            }
            this.pieces.remove(i);
            this.spare.add(gone);
            this.dissolvingCount--;
        }
    }

    /** Forgets pieces whose surface was not seen in {@code version}. */
    void dropUnseen(int version) {
        for (int i = this.pieces.size() - 1; i >= 0; i--) {
            Piece piece = this.pieces.get(i);
            if (piece.surface.seenInVersion == version) continue;
            // Keeps dissolvingCount in step with the remaining list.
            if (piece.dissolving >= 0F) this.dissolvingCount--;
            this.pieces.remove(i);
            this.spare.add(piece);
        }
    }

    void clear() {
        this.spare.addAll(this.pieces);
        this.pieces.clear();
        this.dissolvingCount = 0;
    }

    int size() {
        return this.pieces.size();
    }

    static final class Piece {
        ConfettiSurface surface;
        int x, y;
        int width;
        int level;
        int pair;

        /** Negative = settled; otherwise counts up to {@link #DISSOLVE_TIME}. */
        float dissolving;

        int blinkStep() {
            if (this.dissolving < 0F) return 0;
            // Alternates between steps 1 and 2 every 1/12 s while dissolving.
            return ((int) (this.dissolving * 12F) & 1) == 0 ? 1 : 2;
        }
    }

}
