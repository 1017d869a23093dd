package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Draw target for a canvas repaint: a cursor over a clip rect on one tile of the canvas,
 * with per-pixel blending ({@link #pixel}), sprite blitting ({@link #sprite}) and solid fills ({@link #rect}).
 * <p>
 * Tiles without content are not allocated: a tile only materializes on its first drawn non-transparent pixel.
 * <p>
 * One instance is reused for every repaint of a canvas, via {@code begin}/{@code end}.
 */
public final class CanvasPainter {

    /** Canvas currently being painted, or {@code null} between repaints. Holds tiles and origin. */
    @Nullable
    private TiledCanvas canvas;
    private int tileIndex;
    private int clipX0, clipY0, clipX1, clipY1;

    /** Current tile, materialized lazily on the first non-transparent write. */
    @Nullable
    private PixelCanvas tile;
    /** {@link #tile}'s pixel array; doubles as the materialization test on the hot path. */
    @Nullable
    private int[] pixels;
    /** Tile origin in screen space, stride = tile width. */
    private int tileX, tileY, stride;

    /** Clip rect is given in screen space; writes are mapped into the tile by subtracting the tile origin. */
    void begin(@NotNull TiledCanvas canvas, int tileIndex, int x0, int y0, int x1, int y1) {
        this.canvas = canvas;
        this.tileIndex = tileIndex;
        this.clipX0 = x0;
        this.clipY0 = y0;
        this.clipX1 = x1;
        this.clipY1 = y1;
        // Cleared so the first visible write of this repaint opens the new tile instead of reusing
        // the previous one.
        this.tile = null;
        this.pixels = null;
        this.tileX = canvas.tileX(tileIndex);
        this.tileY = canvas.tileY(tileIndex);
    }

    void end() {
        // Only a tile that was written to is marked, in tile-local coordinates covering the whole
        // clip rect.
        if (this.tile != null) this.tile.markDirty(this.clipX0 - this.tileX, this.clipY0 - this.tileY, this.clipX1 - this.clipX0, this.clipY1 - this.clipY0);
        this.canvas = null;
        this.tile = null;
        this.pixels = null;
    }

    public int clipX0() { return this.clipX0; }
    public int clipY0() { return this.clipY0; }
    public int clipX1() { return this.clipX1; }
    public int clipY1() { return this.clipY1; }

    /** The area {@code [x0..x1) x [y0..y1)} intersects the clip rect. */
    public boolean overlaps(int x0, int y0, int x1, int y1) {
        return x0 < this.clipX1 && x1 > this.clipX0 && y0 < this.clipY1 && y1 > this.clipY0;
    }

    /** Writes one pixel in screen space with source-over blending; writes outside the clip are ignored. */
    public void pixel(int x, int y, int argb) {
        // The clip rect lies inside this tile, because repaint only passes per-tile dirty rects,
        // so the index computed below stays within the tile's array.
        if ((x < this.clipX0) || (y < this.clipY0) || (x >= this.clipX1) || (y >= this.clipY1)) return;
        int a = argb >>> 24;
        // Fully transparent writes return before openTile, so they never materialize a tile.
        if (a == 0) return;
        int[] px = this.pixels;
        if (px == null) px = this.openTile();
        // Example: tile origin (64, 128), stride 64, pixel (70, 130) gives i = 2 * 64 + 6 = 134.
        int i = ((y - this.tileY) * this.stride) + (x - this.tileX);
        // Opaque source replaces the pixel outright, which is the same result as blending but
        // cheaper.
        px[i] = (a == 0xFF) ? argb : PixelMath.blendOver(px[i], argb);
    }

    @NotNull
    private int[] openTile() {
        // Only reachable between begin and end; after end the canvas is null and a write inside
        // the old clip throws here.
        TiledCanvas canvas = Objects.requireNonNull(this.canvas, "CanvasPainter can only paint during a repaint");
        PixelCanvas opened = canvas.tile(this.tileIndex);
        this.tile = opened;
        // Edge tiles can be narrower than the tile size (canvas width 100, tiles 64: the second
        // column is 36 wide), so the stride comes from the tile itself.
        this.stride = opened.width();
        this.pixels = opened.pixels();
        return this.pixels;
    }

    /** Draws the sprite with its top-left at screen {@code (x, y)}; drawing happens clipped, drawing outside the clip rect is ignored. */
    public void sprite(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y, boolean flipX) {
        int w = sprite.width();
        int h = sprite.height();
        if (!this.overlaps(x, y, x + w, y + h)) return;
        // Visible sprite rows and columns in sprite-local coordinates, for example x = -3 with
        // clipX0 = 0 gives fromX = 3.
        int fromY = Math.max(0, this.clipY0 - y);
        int toY = Math.min(h, this.clipY1 - y);
        int fromX = Math.max(0, this.clipX0 - x);
        int toX = Math.min(w, this.clipX1 - x);
        for (int sy = fromY; sy < toY; sy++) {
            for (int sx = fromX; sx < toX; sx++) {
                // Flipping mirrors the source column only; the destination column stays x + sx.
                char code = sprite.codeAt(flipX ? (w - 1 - sx) : sx, sy);
                int argb = palette.color(code);
                // Transparent palette entries are skipped and never open the tile.
                if (argb >>> 24 == 0) continue;
                this.pixel(x + sx, y + sy, argb);
            }
        }
    }

    /** Fills a solid rect in screen space, clipped to the clip rect. */
    public void rect(int x, int y, int width, int height, int argb) {
        // A zero or negative width or height leaves x1 <= x0 or y1 <= y0, so nothing is filled.
        int x0 = Math.max(x, this.clipX0);
        int y0 = Math.max(y, this.clipY0);
        int x1 = Math.min(x + width, this.clipX1);
        int y1 = Math.min(y + height, this.clipY1);
        for (int py = y0; py < y1; py++) {
            for (int px = x0; px < x1; px++) {
                this.pixel(px, py, argb);
            }
        }
    }

}
