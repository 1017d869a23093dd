package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The drawing interface for pixel UI drawing - wraps a {@link GuiGraphicsExtractor}
 * (the {@link #graphics()} escape hatch exposes it directly) and adds the pixel specific
 * draw methods ({@link #line}, {@link #sprite}, {@link #canvas}).
 * <p>
 * All draw methods skip invisible draws that are known up front (fully transparent
 * colors, zero sized rects or empty sprites) and count the issued draw commands
 * into {@link #quadCount()}.
 */
public final class PixelGraphics {

    /**
     * The active {@link GuiGraphicsExtractor} while one of the draw methods is running.
     */
    @Nullable
    private GuiGraphicsExtractor graphics;

    /**
     * The size of the draw area as passed to begin(). The draw methods do not clip against it.
     */
    private int width;
    private int height;
    private int quadCount;

    @ApiStatus.Internal
    @NotNull
    public PixelGraphics begin(@NotNull GuiGraphicsExtractor graphics, int width, int height) {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        return this;
    }

    @ApiStatus.Internal
    public void end() {
        // After end(), graphics() and every draw method that reaches it throw.
        this.graphics = null;
    }

    /**
     * The {@link GuiGraphicsExtractor} the draw calls go to - the escape hatch for
     * everything the wrapper does not cover. Only valid while one of the draw methods
     * is running.
     */
    @NotNull
    public GuiGraphicsExtractor graphics() {
        return Objects.requireNonNull(this.graphics, "PixelGraphics can only be used inside of a draw method");
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    /**
     * The number of draw commands issued since the last {@link #resetQuadCount()}.
     */
    public int quadCount() {
        return this.quadCount;
    }

    @ApiStatus.Internal
    public void resetQuadCount() {
        this.quadCount = 0;
    }

    /**
     * Fills a single pixel.
     *
     * @param argb ARGB color
     */
    public void pixel(int x, int y, int argb) {
        rect(x, y, 1, 1, argb);
    }

    /**
     * Fills a rect.
     *
     * @param argb ARGB color
     */
    public void rect(int x, int y, int width, int height, int argb) {
        // Invisible draws are skipped before touching the extractor
        if (((argb >>> 24) == 0x00) || (width <= 0) || (height <= 0)) return;
        // fill() takes corners, so x + width is the exclusive right edge.
        graphics().fill(x, y, x + width, y + height, argb);
        this.quadCount++;
    }

    /**
     * Draws a 1px Bresenham line between two points (inclusive). Consecutive pixels along
     * the major axis are merged into single rects.
     *
     * @param argb ARGB color
     */
    public void line(int x0, int y0, int x1, int y1, int argb) {

        if ((argb >>> 24) == 0x00) return;

        int dx = Math.abs(x1 - x0);
        // dy is kept negative for the all-octant Bresenham form, which starts the error at dx +
        // dy.
        int dy = -Math.abs(y1 - y0);
        int sx = (x0 < x1) ? 1 : -1;
        int sy = (y0 < y1) ? 1 : -1;
        int error = dx + dy;

        // The run extends along the major axis until the minor axis steps
        boolean flat = dx >= -dy;
        int runStartX = x0;
        int runStartY = y0;

        // When both points are equal the loop is skipped, and the final lineRun draws a single
        // pixel.
        while ((x0 != x1) || (y0 != y1)) {

            int doubled = (2 * error);
            int nextX = x0;
            int nextY = y0;
            // Both branches can fire in one step, which moves the point diagonally.
            if (doubled >= dy) {
                error += dy;
                nextX += sx;
            }
            if (doubled <= dx) {
                error += dx;
                nextY += sy;
            }

            // A step along the minor axis closes the run
            if (flat ? (nextY != y0) : (nextX != x0)) {
                // The run ends at the current pixel before the point moves on. For example
                // (0,0)-(4,1) gives a 2x1 rect at (0,0) and a 3x1 rect at (2,1).
                lineRun(runStartX, runStartY, x0, y0, argb);
                runStartX = nextX;
                runStartY = nextY;
            }

            x0 = nextX;
            y0 = nextY;

        }

        // The last run always includes the end point.
        lineRun(runStartX, runStartY, x0, y0, argb);

    }

    private void lineRun(int xa, int ya, int xb, int yb, int argb) {
        // The +1 makes both ends of the run inclusive.
        rect(Math.min(xa, xb), Math.min(ya, yb), Math.abs(xb - xa) + 1, Math.abs(yb - ya) + 1, argb);
    }

    /**
     * Draws a sprite at a coordinate.
     */
    public void sprite(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y) {
        // The tint -1 is 0xFFFFFFFF, an opaque white tint with alpha 0xFF.
        sprite(sprite, palette, x, y, false, false, 1, -1);
    }

    /**
     * Draws a sprite, with per axis mirroring and upscaling. The sprite gets baked into
     * the shared pixel atlas (once per sprite/palette combination) during this call.
     *
     * @param scale The (non-interpolated) upscaling factor, each sprite pixel becomes a
     *              {@code scale x scale} block.
     */
    public void sprite(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y, boolean flipX, boolean flipY, int scale) {
        sprite(sprite, palette, x, y, flipX, flipY, scale, -1);
    }

    /**
     * Draws a sprite like {@link #sprite(PixelSprite, PixelPalette, int, int, boolean, boolean, int)},
     * tinted with the given ARGB color.
     */
    public void sprite(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y, boolean flipX, boolean flipY, int scale, int tint) {

        int alpha = (tint >>> 24);
        // These checks run before resolve(), so invisible draws never bake or mark an entry as
        // used.
        if ((alpha == 0) || (scale < 1)) return;

        // resolve() marks the entry used, which protects it from eviction. On a miss it also bakes
        // and uploads the sprite.
        PixelAtlas.Entry entry = PixelAtlas.get().resolve(sprite, palette);

        // Empty (fully transparent) entries and entries without a page are skipped
        if ((entry == null) || (entry.page == null)) return;

        int w = sprite.width();
        int h = sprite.height();

        // The destination is scaled, while the source stays the unscaled w x h region at u/v.
        entry.page.texture.draw(graphics(), x, y, w * scale, h * scale, entry.u, entry.v, w, h, flipX, flipY, tint);
        this.quadCount++;

    }

    /**
     * Draws a {@link PixelCanvas} at a coordinate, uploading its dirty pixels first.
     */
    public void canvas(@NotNull PixelCanvas canvas, int x, int y) {
        // flush() may create the texture and upload the dirty rows.
        PixelTexture texture = canvas.flush();
        if (texture == null) return;
        // The canvas is drawn at 1:1 size with the same -1 tint.
        texture.draw(graphics(), x, y, canvas.width(), canvas.height(), 0, 0, canvas.width(), canvas.height(), false, false, -1);
        this.quadCount++;
    }

}
