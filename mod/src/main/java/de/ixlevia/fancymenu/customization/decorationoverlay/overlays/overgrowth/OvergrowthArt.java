/*
 * Holds the overgrowth's fixed colours and one-colour sprites, plus two helpers the flowers depend
 * on. bloomStage turns a flower's opening age into a stage, and paintBloom draws that stage as a
 * coloured square through a CanvasPainter. rank must run over the whole flower list before any
 * flower is asked whether it is let in, because it sets the rank each flower compares to the
 * threshold.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.CanvasPainter;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The colours, sprites and blooms of the overgrowth. No leaf, mushroom or bloom art exists: they are blank placeholders,
 * plain rectangles of one colour.
 */
final class OvergrowthArt {

    /** Greens from dark to light: 0 shadow, 1 dark, 2 mid, 3 base, 4 highlight. */
    static final int[] GREEN = {0xFF1E3A1A, 0xFF2B5424, 0xFF3C7330, 0xFF4F8F3B, 0xFF74B350};

    /** 0 large leaf, 1 small leaf, 2 bud. */
    static final PixelSprite[] LEAF = {
            PixelSprite.of(
                    "lll",
                    "lll",
                    "lll"),
            PixelSprite.of(
                    "ll",
                    "ll"),
            PixelSprite.of(
                    "l")
    };

    /** 0 upper (lighter) leaves, 1 lower (darker) leaves. */
    static final PixelPalette[] LEAF_PALETTE = {
            PixelPalette.builder().rgb('l', GREEN[4] & 0xFFFFFF).build(),
            PixelPalette.builder().rgb('l', GREEN[2] & 0xFFFFFF).build()
    };

    static final PixelSprite MUSHROOM = PixelSprite.of(
            "ccc",
            "ccc");
    /**
     * Given as plain RGB, like the leaf palettes whose green values have their alpha byte masked
     * off.
     */
    static final PixelPalette MUSHROOM_PALETTE = PixelPalette.builder().rgb('c', 0xB5442E).build();

    /** The colour of each bloom kind. */
    private static final int[] BLOOM_COLORS = {0xFFF2F0EA, 0xFFE8C547, 0xFFD9577A, 0xFF8E7CE0, 0xFFE9853B};
    static final int KIND_COUNT = BLOOM_COLORS.length;

    /** Stage 1 is a bud, 2 a half-open bloom, 3 the open bloom. */
    static final int FULL_STAGE = 3;

    /**
     * Never instantiated; everything here is static.
     */
    private OvergrowthArt() {
    }

    /**
     * The bloom stage at the given opening age: 0 not yet, 1 bud, 2 half open, 3 open (small flowers stop at 2).
     */
    static int bloomStage(float age, boolean small) {
        if (age <= 0.0F) return 0;
        // Example: age 0.5 is a bud (1), age 1.0 half open (2), age 2.0 open (3), or 2 for a small
        // flower.
        int stage = (age < 0.6F) ? 1 : ((age < 1.4F) ? 2 : FULL_STAGE);
        return small ? Math.min(2, stage) : stage;
    }

    /**
     * Paints the bloom of the kind at the stage, standing on (x, y); stage 0 paints nothing. No bloom art exists: the
     * bloom is a blank placeholder, a square of the kind's colour, 1, 3 or 5 pixels wide by stage, so it stays within
     * two pixels beside and four above the point.
     */
    static void paintBloom(@NotNull CanvasPainter painter, int x, int y, int kind, int stage) {
        if (stage <= 0) return;
        // Stage 1, 2 and 3 give squares 1, 3 and 5 wide; the square is centred on x and its bottom
        // row is y, so stage 3 covers x - 2 to x + 2 and y - 4 to y.
        int size = (2 * stage) - 1;
        // floorMod keeps any kind in range, e.g. kind -1 takes colour 4.
        painter.rect(x - (stage - 1), y - size + 1, size, size, BLOOM_COLORS[Math.floorMod(kind, KIND_COUNT)]);
    }

    /**
     * Gives the flowers their ranks: a fixed order drawn from each flower's place and kind, spread evenly over 0 to
     * 1, so a threshold lets in that share of them, the same ones each time.
     */
    static void rank(@NotNull List<OvergrowthFlower> flowers) {
        List<OvergrowthFlower> order = new ArrayList<>(flowers);
        // The sort key depends only on each flower's fields, so the same flowers get the same
        // order each run; the half step keeps spare and main flowers on one spot from hashing
        // alike.
        order.sort(Comparator.comparingDouble(flower -> PixelMath.hash(flower.position + (flower.spare ? 0.5F : 0.0F), flower.kind * 7.0F + flower.birth)));
        for (int i = 0; i < order.size(); i++) {
            // With n flowers the ranks are 0, 1/n and so on up to (n - 1)/n; e.g. 4 flowers get 0,
            // 0.25, 0.5 and 0.75, and a threshold of 0.5 lets in the first two. An empty list does
            // nothing.
            order.get(i).rank = i / (float) order.size();
        }
    }

}
