package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import java.util.Objects;

import net.minecraft.class_1921;
import net.minecraft.class_332;
import net.minecraft.class_4588;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws pixel primitives, sprites and {@link PixelCanvas}es to the vanilla GUI graphics it was
 * {@linkplain #begin begun} with.
 * <p>
 * Can only be used between {@link #begin} and {@link #end}; never cache the returned graphics.
 *
 * @see PixelCanvas
 */
public final class PixelGraphics {

    /**
     * Non-null only between begin and end. current() relies on this.
     */
    @Nullable
    private class_332 graphics;
    private int width;
    private int height;
    /**
     * How many quads were drawn since the count was last {@linkplain #resetQuadCount() reset}.
     */
    private int quadCount;

    @ApiStatus.Internal
    @NotNull
    public PixelGraphics begin(@NotNull class_332 graphics, int width, int height) {
        // Overwrites any earlier session without flushing it.
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        return this;
    }

    @ApiStatus.Internal
    public void end() {
        // Flush whatever is still batched
        if (this.graphics != null) this.graphics.method_51452();
        // Cleared so that any later use fails in current() with its message.
        this.graphics = null;
    }

    /**
     * Direct access to the vanilla GUI graphics for anything these primitives do not cover.
     * Pending batched draws are flushed first; do not hold on to the result.
     */
    @NotNull
    public class_332 graphics() {
        class_332 graphics = this.current();
        graphics.method_51452();
        return graphics;
    }

    // ----- information -----

    @NotNull
    private class_332 current() {
        return Objects.requireNonNull(this.graphics, "PixelGraphics can only be used inside of a draw method");
    }

    /**
     * The width of the GUI area, the overlay draws inside of.
     */
    public int width() {
        return this.width;
    }

    /**
     * The height of the GUI area, the overlay draws inside of.
     */
    public int height() {
        return this.height;
    }

    /**
     * How many quads were drawn since the count was last {@linkplain #resetQuadCount() reset}.
     *
     * @see #resetQuadCount()
     */
    public int quadCount() {
        return this.quadCount;
    }

    /**
     * Resets {@link #quadCount()}.
     */
    @ApiStatus.Internal
    public void resetQuadCount() {
        this.quadCount = 0;
    }

    // ----- vectors -----

    /**
     * Fills a single pixel.
     */
    public void pixel(int x, int y, int argb) {
        this.rect(x, y, 1, 1, argb);
    }

    /**
     * Fills a rectangle.
     */
    public void rect(int x, int y, int width, int height, int argb) {
        // An alpha of zero draws nothing and leaves quadCount unchanged. For example, 0x00FF0000
        // is skipped and 0x01FF0000 is drawn.
        if ((argb >>> 24) == 0) return;
        if ((width <= 0) || (height <= 0)) return;
        class_332 graphics = this.current();
        Matrix4f pose = graphics.method_51448().method_23760().method_23761();
        float x0 = x;
        float y0 = y;
        float x1 = x + width;
        float y1 = y + height;
        class_4588 vertex = graphics.method_51450().getBuffer(class_1921.method_51784());
        // Corner order is (x1,y1), (x1,y0), (x0,y0), (x0,y1). A 2x3 rect at (5,7) spans x 5..7 and
        // y 7..10.
        vertex.method_22918(pose, x1, y1, 0).method_39415(argb);
        vertex.method_22918(pose, x1, y0, 0).method_39415(argb);
        vertex.method_22918(pose, x0, y0, 0).method_39415(argb);
        vertex.method_22918(pose, x0, y1, 0).method_39415(argb);
        this.quadCount++;
    }

    /**
     * Draws a line with Bresenham's algorithm, filling each straight run as one rectangle.
     */
    public void line(int x0, int y0, int x1, int y1, int argb) {
        if ((argb >>> 24) == 0) return;
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        // This picks the major axis. At exactly 45 degrees it counts as horizontal, so every run
        // there is one pixel long.
        boolean horizontal = dx >= -dy;
        int runX = x0;
        int runY = y0;
        while ((x0 != x1) || (y0 != y1)) {
            int twice = 2 * error;
            int nextX = x0;
            int nextY = y0;
            if (twice >= dy) {
                error += dy;
                nextX += sx;
            }
            if (twice <= dx) {
                error += dx;
                nextY += sy;
            }
            // The run ends with the step before the pixel where the minor axis moves on
            boolean nextMajor = horizontal ? (nextY != y0) : (nextX != x0);
            // A minor-axis step closes the current run. Example: (0,0) to (5,2) gives three rects,
            // x 0..1 at y 0, x 2..3 at y 1 and x 4..5 at y 2, instead of six pixels.
            if (nextMajor) {
                this.lineRun(runX, runY, x0, y0, argb);
                runX = nextX;
                runY = nextY;
            }
            x0 = nextX;
            y0 = nextY;
        }
        // Draws the last run. A zero-length line still fills one pixel.
        this.lineRun(runX, runY, x0, y0, argb);
    }

    private void lineRun(int x0, int y0, int x1, int y1, int argb) {
        // Both endpoints are inclusive, hence +1. A run from x 2 to 3 is 2 wide.
        this.rect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0) + 1, Math.abs(y1 - y0) + 1, argb);
    }

    // ----- pictures -----

    /**
     * Draws a sprite with 1 gui scale pixel per sprite pixel.
     */
    public void sprite(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y) {
        // A tint of -1 is 0xFFFFFFFF, full-alpha white.
        this.sprite(sprite, palette, x, y, false, false, 1, -1);
    }

    public void sprite(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y, boolean flipX, boolean flipY, int scale) {
        this.sprite(sprite, palette, x, y, flipX, flipY, scale, -1);
    }

    /**
     * Draws a sprite at the given position, with the given gui scale pixel size per sprite pixel,
     * optionally flipped and tinted with an ARGB {@code tint}.
     *
     * @param scale The size of one sprite pixel, in gui scale pixels.
     */
    public void sprite(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y, boolean flipX, boolean flipY, int scale, int tint) {
        // A tint with zero alpha, or a scale below 1, draws nothing.
        if ((tint >>> 24) == 0) return;
        if (scale < 1) return;
        PixelAtlas.Entry entry = PixelAtlas.get().resolve(sprite, palette);
        // If the sprite cannot be resolved, nothing is drawn and quadCount is not incremented.
        if ((entry == null) || (entry.page == null)) return;
        int frameWidth = sprite.width();
        int frameHeight = sprite.height();
        // The source region is one frame. The target is the frame times scale, so a 16x8 sprite at
        // scale 3 covers 48x24.
        entry.page.texture.draw(this.current(), x, y, frameWidth * scale, frameHeight * scale, entry.u, entry.v, frameWidth, frameHeight, flipX, flipY, tint);
        this.quadCount++;
    }

    /**
     * Draws a {@link PixelCanvas} at the given position.
     */
    public void canvas(@NotNull PixelCanvas canvas, int x, int y) {
        // Flush pending draws before the changed canvas gets uploaded
        if (canvas.isDirty()) this.current().method_51452();
        // A null texture means there is nothing to draw and no quad is counted.
        PixelTexture texture = canvas.flush();
        if (texture == null) return;
        // Draws the whole canvas at 1:1 with no tint.
        texture.draw(this.current(), x, y, canvas.width(), canvas.height(), 0, 0, canvas.width(), canvas.height(), false, false, -1);
        this.quadCount++;
    }

}
