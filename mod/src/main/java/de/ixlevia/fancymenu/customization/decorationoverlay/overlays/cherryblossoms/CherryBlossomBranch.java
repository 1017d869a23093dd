/*
 * Grows a procedural branch into lists of limb segments, blossom clusters and tips, then paints
 * them into an off-screen canvas that draw places on the screen. build must run before the other
 * methods. It clears everything and regrows it from a random seeded with the fixed seed, so the
 * same seed and box size always give the same shape. repaint only redraws the stored geometry, so
 * switching between the simple and detailed look needs no regrowth. Geometry is always stored for
 * the left corner; mirroring is applied only when pixels are written and when tips are read.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cherryblossoms;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A blossoming branch reaching into the screen from a top corner (the right one when mirrored). Its shape comes
 * from its seed and the screen size, so it stays the same for the same screen; it is painted once into its own
 * canvas. Petals spawn under its tips.
 */
final class CherryBlossomBranch {

    /** The branch box at scale 1. */
    private static final int BASE_WIDTH = 150;
    private static final int BASE_HEIGHT = 80;

    private final int seed;
    private final boolean mirrored;
    private final PixelCanvas canvas;
    /** Limb segments: x0, y0, x1, y1, thickness; in canvas coordinates before mirroring. */
    private final List<float[]> limbs = new ArrayList<>();
    /** Blossom clusters: x, y, radius. */
    private final List<float[]> clusters = new ArrayList<>();
    /** Tips in canvas coordinates before mirroring. */
    private final List<float[]> tips = new ArrayList<>();
    /**
     * Saved by repaint, so that draw and tipX can place a mirrored branch against the right screen
     * edge.
     */
    private int screenWidth = 0;
    private boolean simple = false;

    CherryBlossomBranch(int seed, boolean mirrored) {
        this.seed = seed;
        this.mirrored = mirrored;
        this.canvas = new PixelCanvas(mirrored ? "cherry_blossoms_branch_right" : "cherry_blossoms_branch_left");
    }

    /**
     * Grows the branch anew for the screen size and paints it.
     *
     * @param scale The size of the branch relative to a 480x270 screen
     */
    void build(int width, int height, double scale, boolean simple) {
        this.limbs.clear();
        this.clusters.clear();
        this.tips.clear();
        // The box is the scaled base size, capped by the screen: at scale 2 on a 250x200 screen it
        // is 250x160.
        int boxWidth = Math.min(width, (int) Math.round(BASE_WIDTH * scale));
        int boxHeight = Math.min(height, (int) Math.round(BASE_HEIGHT * scale));
        this.canvas.resize(boxWidth, boxHeight);
        // With a zero or negative size, the lists stay empty and tipCount returns 0.
        if ((boxWidth <= 0) || (boxHeight <= 0)) return;
        // A fresh random from the fixed seed on every build is what makes the shape repeat.
        PixelRandom random = new PixelRandom(this.seed);
        // The main limb leaves the screen edge near the top and bends down as it reaches in.
        float startY = boxHeight * random.range(0.12f, 0.22f);
        // The limb starts 2 pixels left of the box so it appears to come from off screen. Its
        // first angle lies between -0.35 and 0.07 radians, and its length is 85% of the box width.
        this.grow(random, -2f, startY, -0.35f * random.range(-0.2f, 1f), boxWidth * 0.85f, (float) (3.2 * scale), 0, boxWidth, boxHeight, scale);
        this.repaint(width, simple);
    }

    private void grow(@NotNull PixelRandom random, float x, float y, float angle, float length, float thickness, int depth, int boxWidth, int boxHeight, double scale) {
        // Segments are about 8*scale pixels long, with at least two of them. A length of 100 at
        // scale 1 gives 13 steps of about 7.7 pixels.
        int steps = Math.max(2, Math.round(length / (float) (8 * scale)));
        float step = length / steps;
        for (int i = 0; i < steps; i++) {
            angle += random.range(-0.25f, 0.32f);
            // With the angle kept between -0.6 and 0.9 radians, cos stays positive, so every limb
            // keeps heading away from the edge. The random turn range is skewed positive, which
            // bends limbs downward over time.
            angle = PixelMath.clamp(angle, -0.6f, 0.9f);
            float nx = x + (float) Math.cos(angle) * step;
            float ny = y + (float) Math.sin(angle) * step;
            // Clamping keeps every segment inside the box, so limbs that reach an edge run flat
            // along it.
            nx = PixelMath.clamp(nx, 0f, boxWidth - 1f);
            ny = PixelMath.clamp(ny, 0f, boxHeight - 1f);
            // Thickness tapers linearly toward 40% at the end and never drops below one pixel.
            // With 3.2 and 13 steps, the last segment is about 1.43 thick.
            float segmentThickness = Math.max(1f, thickness * (1f - (i / (float) steps) * 0.6f));
            this.limbs.add(new float[]{x, y, nx, ny, segmentThickness});
            // Side branches start only after the first segment and nest at most two levels deep,
            // which bounds the recursion. Each is 30 to 45% as long and 60% as thick as the
            // segment it leaves.
            if ((depth < 2) && (i > 0) && random.chance(0.45f)) {
                float side = random.chance(0.5f) ? -1f : 1f;
                this.grow(random, nx, ny, angle + side * random.range(0.5f, 1.0f), length * random.range(0.3f, 0.45f), segmentThickness * 0.6f, depth + 1, boxWidth, boxHeight, scale);
            }
            // The main limb blossoms only past its first third, while side branches blossom along
            // their whole length. Cluster radius grows with scale only once scale*0.7 exceeds 1.
            if ((depth > 0) || (i > steps / 3)) {
                this.clusters.add(new float[]{nx, ny + 1f, (float) (random.range(1.5f, 3.5f) * Math.max(1.0, scale * 0.7))});
            }
            x = nx;
            y = ny;
        }
        // Every limb, main or side, ends in one tip with a larger cluster on it. Tips are added as
        // limbs finish, so nested branches are listed before the limb they grow from.
        this.tips.add(new float[]{x, y});
        this.clusters.add(new float[]{x, y, (float) (3.5 * Math.max(1.0, scale * 0.7))});
    }

    /**
     * Paints the grown branch in the detailed or the simple look.
     */
    void repaint(int screenWidth, boolean simple) {
        this.screenWidth = screenWidth;
        this.simple = simple;
        // An empty canvas gets no painting, but screenWidth and simple are still stored first.
        if ((this.canvas.width() <= 0) || (this.canvas.height() <= 0)) return;
        // Everything is redrawn from scratch. Limbs are painted before clusters so the blossoms
        // cover the bark.
        this.canvas.clear();
        for (float[] limb : this.limbs) {
            this.paintLimb(limb[0], limb[1], limb[2], limb[3], Math.round(limb[4]));
        }
        for (float[] cluster : this.clusters) {
            this.paintCluster(cluster[0], cluster[1], cluster[2]);
        }
    }

    private void paintLimb(float x0, float y0, float x1, float y1, int thickness) {
        // Steps one pixel along the longer axis so the line has no gaps. From (0,0) to (5,2) that
        // is 6 columns, each a vertical run of thickness pixels centred on the line.
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int s = 0; s <= steps; s++) {
            float t = s / (float) steps;
            int x = PixelMath.floor(PixelMath.lerp(x0, x1, t));
            int y = PixelMath.floor(PixelMath.lerp(y0, y1, t));
            this.fill(x, y - (thickness / 2), 1, thickness, CherryBlossomArt.BARK);
            // In the detailed look, the top pixel of each run is the lighter bark.
            if (!this.simple && (thickness > 1)) this.fill(x, y - (thickness / 2), 1, 1, CherryBlossomArt.BARK_LIGHT);
        }
    }

    private void paintCluster(float centerX, float centerY, float radius) {
        int r = (int) Math.ceil(radius);
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
                // Only cells within the radius are kept, which fills a disc.
                if (distance > radius) continue;
                int x = PixelMath.floor(centerX) + dx;
                int y = PixelMath.floor(centerY) + dy;
                int color = CherryBlossomArt.BLOSSOM;
                if (!this.simple) {
                    // Shade comes from the cell position and the seed, not from the random. Cells
                    // above the centre may lighten and cells below may darken.
                    float shade = PixelMath.hash(x + this.seed, y);
                    if ((dy < 0) && (shade > 0.55f)) color = CherryBlossomArt.BLOSSOM_LIGHT;
                    else if ((dy > 0) && (shade > 0.6f)) color = CherryBlossomArt.BLOSSOM_DARK;
                }
                this.fill(x, y, 1, 1, color);
            }
        }
    }

    private void fill(int x, int y, int width, int height, int argb) {
        // Mirroring flips x inside the canvas: on a 150-wide canvas, a 1-wide fill at x=10 lands
        // at 139.
        int canvasX = this.mirrored ? (this.canvas.width() - x - width) : x;
        this.canvas.fillRect(canvasX, y, width, height, argb);
    }

    void draw(@NotNull PixelGraphics graphics) {
        // A mirrored branch sits flush with the right screen edge, using the width saved by
        // repaint.
        graphics.canvas(this.canvas, this.mirrored ? (this.screenWidth - this.canvas.width()) : 0, 0);
    }

    void releaseTexture() {
        this.canvas.releaseTexture();
    }

    int tipCount() {
        return this.tips.size();
    }

    /** The screen x of the tip. */
    float tipX(int index) {
        float x = this.tips.get(index)[0];
        // This matches the canvas placement plus the in-canvas flip: with screenWidth 480, a tip
        // at x=10 maps to 469.
        return this.mirrored ? (this.screenWidth - 1 - x) : x;
    }

    /** The screen y of the tip. */
    float tipY(int index) {
        return this.tips.get(index)[1];
    }

}
