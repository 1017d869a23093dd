package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A canvas of arbitrary size, backed by fixed-size {@link PixelCanvas} tiles.
 * Tiles are created lazily on the first non-transparent pixel they receive, so sparse art stays cheap.
 * <p>
 * The canvas has a <b>world-space origin</b>: callers always draw and read in <i>screen coordinates</i>,
 * the tile splitting of the backing storage is internal. {@code set}/{@code get} and all dirty rects
 * are screen-space.
 * <p>
 * <b>Repaint model:</b> call {@link #invalidate} for every world-space area whose drawing changed, then
 * {@link #repaint} to rebuild exactly those areas. {@code repaint} clears the invalidated areas and
 * re-runs the caller's drawing callback for the dirty rect only — the rest of the canvas keeps its pixels.
 */
public final class TiledCanvas {

    public static final int DEFAULT_TILE_SIZE = 64;

    @NotNull private final String name;

    /* Area currently backed by tiles (screen space) */
    private int originX = 0;
    private int originY = 0;
    private int width = 0;
    private int height = 0;

    /* Tile splitting of the backing storage */
    private int tileWidth = DEFAULT_TILE_SIZE;
    private int tileHeight = DEFAULT_TILE_SIZE;
    private int columns = 0;
    private int rows = 0;

    /** Row-major, {@code columns * rows} entries, {@code null} = empty (fully transparent) tile. */
    @NotNull private PixelCanvas[] tiles = new PixelCanvas[0];

    /**
     * Pending dirty rects in world space — 4 ints ({@code minX, minY, maxX, maxY}, half-open) per tile.
     * {@code minX >= maxX} means the tile is clean.
     */
    @NotNull private int[] pending = new int[0];
    /**
     * Lets repaint return at once without scanning every pending entry.
     */
    private boolean anyPending = false;

    public TiledCanvas(@NotNull String name) {
        this.name = name;
    }

    /**
     * Sets the world-space area the canvas covers and allocates the tile array for it.
     * Everything else is cleared (old tiles are dropped, new tiles are created lazily) and no
     * invalidation is pending afterwards.
     *
     * @return {@code true} if anything changed, {@code false} if the area did not change.
     */
    public boolean resize(int originX, int originY, int width, int height, int tileWidth, int tileHeight) {
        width = Math.max(0, width);
        height = Math.max(0, height);
        // Tile sizes are clamped to at least 1 so the index divisions never divide by zero.
        tileWidth = Math.max(1, tileWidth);
        tileHeight = Math.max(1, tileHeight);
        // An unchanged layout keeps the existing tiles and pending invalidations.
        if ((originX == this.originX) && (originY == this.originY) && (width == this.width) && (height == this.height)
                && (tileWidth == this.tileWidth) && (tileHeight == this.tileHeight)) return false;
        // Old tiles are closed before the array is replaced so their textures are freed.
        this.close();
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // Ceiling division, so a partial tile covers the remainder: width 100 with tiles of 64
        // gives 2 columns, and width 0 gives 0.
        this.columns = (width + tileWidth - 1) / tileWidth;
        this.rows = (height + tileHeight - 1) / tileHeight;
        this.tiles = new PixelCanvas[this.columns * this.rows];
        this.pending = new int[this.columns * this.rows * 4];
        // The new array is already zeros; this also resets anyPending.
        this.clearPending();
        return true;
    }

    /** Convenience {@link #resize} for a canvas covering the whole render surface, origin at {@code (0, 0)}, default tile size. */
    public boolean resizeToScreen(int screenWidth, int screenHeight) {
        return this.resize(0, 0, screenWidth, screenHeight, DEFAULT_TILE_SIZE, DEFAULT_TILE_SIZE);
    }

    public int originX() { return this.originX; }
    public int originY() { return this.originY; }
    public int width() { return this.width; }
    public int height() { return this.height; }

    /** Reads one pixel in screen space; returns {@code 0} for unset pixels and outside the canvas. */
    public int get(int x, int y) {
        x -= this.originX;
        y -= this.originY;
        if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height)) return 0;
        // Example with tiles of 64 and 3 columns: local (70, 130) is in row 2, column 1, which is
        // index 7.
        PixelCanvas tile = this.tiles[((y / this.tileHeight) * this.columns) + (x / this.tileWidth)];
        return (tile != null) ? tile.get(x % this.tileWidth, y % this.tileHeight) : 0;
    }

    /**
     * Writes one pixel in screen space, opaquely. Pixels outside the canvas are ignored.
     * Tiles are only materialized for non-zero pixels.
     */
    public void set(int x, int y, int argb) {
        x -= this.originX;
        y -= this.originY;
        if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height)) return;
        int index = ((y / this.tileHeight) * this.columns) + (x / this.tileWidth);
        PixelCanvas tile = this.tiles[index];
        if (tile == null) {
            // A missing tile already reads as 0, so writing 0 to it needs no allocation.
            if (argb == 0) return;
            tile = this.createTile(index);
        }
        tile.set(x % this.tileWidth, y % this.tileHeight, argb);
    }

    /** Source-over blends one pixel in screen space on top of the current content, materializing tiles as needed. */
    public void blend(int x, int y, int argb) {
        int a = argb >>> 24;
        if (a == 0) return;
        // Opaque pixels go through set, which overwrites without blending.
        if (a == 0xFF) {
            this.set(x, y, argb);
            return;
        }
        x -= this.originX;
        y -= this.originY;
        if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height)) return;
        int index = ((y / this.tileHeight) * this.columns) + (x / this.tileWidth);
        PixelCanvas tile = this.tiles[index];
        if (tile == null) tile = this.createTile(index);
        int tx = x % this.tileWidth;
        int ty = y % this.tileHeight;
        tile.set(tx, ty, PixelMath.blendOver(tile.get(tx, ty), argb));
    }

    /** Clears a screen-space rect to fully transparent. Only already existing tiles are touched. */
    public void clear(int x0, int y0, int x1, int y1) {
        int lx0 = Math.max(0, x0 - this.originX);
        int ly0 = Math.max(0, y0 - this.originY);
        int lx1 = Math.min(this.width, x1 - this.originX);
        int ly1 = Math.min(this.height, y1 - this.originY);
        if ((lx1 <= lx0) || (ly1 <= ly0)) return;
        // (ly1 - 1) is the last row inside the half-open rect; ly0 = 60 and ly1 = 130 with tiles
        // of 64 visit tile rows 0 to 2.
        for (int tileY = (ly0 / this.tileHeight); tileY <= ((ly1 - 1) / this.tileHeight); tileY++) {
            for (int tileX = (lx0 / this.tileWidth); tileX <= ((lx1 - 1) / this.tileWidth); tileX++) {
                PixelCanvas tile = this.tiles[(tileY * this.columns) + tileX];
                if (tile == null) continue;
                int tileOriginX = tileX * this.tileWidth;
                int tileOriginY = tileY * this.tileHeight;
                // The part of the rect inside this tile, converted to tile-local coordinates.
                int cx0 = Math.max(lx0, tileOriginX) - tileOriginX;
                int cy0 = Math.max(ly0, tileOriginY) - tileOriginY;
                int cx1 = Math.min(lx1, tileOriginX + this.tileWidth) - tileOriginX;
                int cy1 = Math.min(ly1, tileOriginY + this.tileHeight) - tileOriginY;
                tile.fillRect(cx0, cy0, cx1 - cx0, cy1 - cy0, 0);
            }
        }
    }

    /** Clears the whole canvas to fully transparent and drops all pending invalidations. */
    public void clearAll() {
        for (PixelCanvas tile : this.tiles) {
            if (tile != null) tile.clear();
        }
        this.clearPending();
    }

    /**
     * Marks a screen-space rect as changed. The overlapping areas are repainted on the
     * next {@link #repaint}. The rect is clipped to the canvas; rects fully outside are ignored.
     */
    public void invalidate(int x0, int y0, int x1, int y1) {
        int lx0 = Math.max(0, x0 - this.originX);
        int ly0 = Math.max(0, y0 - this.originY);
        int lx1 = Math.min(this.width, x1 - this.originX);
        int ly1 = Math.min(this.height, y1 - this.originY);
        if ((lx1 <= lx0) || (ly1 <= ly0)) return;
        for (int tileY = (ly0 / this.tileHeight); tileY <= ((ly1 - 1) / this.tileHeight); tileY++) {
            for (int tileX = (lx0 / this.tileWidth); tileX <= ((lx1 - 1) / this.tileWidth); tileX++) {
                int tileOriginX = tileX * this.tileWidth;
                int tileOriginY = tileY * this.tileHeight;
                // Each tile's share of the rect is stored back in screen space, because repaint
                // passes it to the painter and to clear as screen coordinates.
                int ax0 = Math.max(lx0, tileOriginX) + this.originX;
                int ay0 = Math.max(ly0, tileOriginY) + this.originY;
                int ax1 = Math.min(lx1, tileOriginX + this.tileWidth) + this.originX;
                int ay1 = Math.min(ly1, tileOriginY + this.tileHeight) + this.originY;
                int p = ((tileY * this.columns) + tileX) * 4;
                // A clean tile takes the new rect as it is. Otherwise the stored rect grows to the
                // bounding box of both, so two far-apart rects also repaint the area between them.
                if (this.pending[p] >= this.pending[p + 2]) {
                    this.pending[p] = ax0;
                    this.pending[p + 1] = ay0;
                    this.pending[p + 2] = ax1;
                    this.pending[p + 3] = ay1;
                } else {
                    if (ax0 < this.pending[p]) this.pending[p] = ax0;
                    if (ay0 < this.pending[p + 1]) this.pending[p + 1] = ay0;
                    if (ax1 > this.pending[p + 2]) this.pending[p + 2] = ax1;
                    if (ay1 > this.pending[p + 3]) this.pending[p + 3] = ay1;
                }
                this.anyPending = true;
            }
        }
    }

    /** Invalidates the whole canvas. */
    public void invalidateAll() {
        this.invalidate(this.originX, this.originY, this.originX + this.width, this.originY + this.height);
    }

    public boolean hasPending() { return this.anyPending; }

    /**
     * Re-runs {@code content} for every invalidated tile, clipping drawing to that tile's dirty rect.
     * Every other pixel of the canvas is left untouched.
     */
    public void repaint(@NotNull CanvasPainter painter, @NotNull Content content) {
        if (!this.anyPending) return;
        // This is reset before painting; each tile's entry is reset just before its own paint.
        this.anyPending = false;
        for (int i = 0; i < this.tiles.length; i++) {
            int p = i * 4;
            int x0 = this.pending[p];
            int x1 = this.pending[p + 2];
            if (x0 >= x1) continue;
            int y0 = this.pending[p + 1];
            int y1 = this.pending[p + 3];
            // Zeroing minX and maxX is enough, since minX >= maxX marks the tile as clean.
            this.pending[p] = 0;       //Mark the tile as clean
            this.pending[p + 2] = 0;
            // The dirty area is cleared first because the painter blends over existing pixels.
            // Without this, repeated repaints would pile up semi-transparent pixels.
            this.clear(x0, y0, x1, y1);
            // The rect lies within tile i because invalidate splits rects per tile.
            painter.begin(this, i, x0, y0, x1, y1);
            content.paint(painter);
            painter.end();
        }
    }

    /** The tile at {@code index} for drawing, materialized on demand. Used by {@link CanvasPainter}. */
    @NotNull
    PixelCanvas tile(int index) {
        PixelCanvas tile = this.tiles[index];
        return (tile != null) ? tile : this.createTile(index);
    }

    /** World-space origin of the tile at {@code index}. Used by {@link CanvasPainter}. */
    int tileX(int index) {
        // Example: 3 columns and index 4 give column 1, so the tile starts at originX + 64 with
        // the default tile size.
        return this.originX + ((index % this.columns) * this.tileWidth);
    }

    int tileY(int index) {
        return this.originY + ((index / this.columns) * this.tileHeight);
    }

    /** Blits all allocated tiles at their origins. */
    public void draw(@NotNull PixelGraphics graphics) {
        for (int i = 0; i < this.tiles.length; i++) {
            PixelCanvas tile = this.tiles[i];
            if (tile == null) continue;
            // Tiles that were never drawn to are skipped, so empty areas cost no draw call.
            graphics.canvas(tile, this.tileX(i), this.tileY(i));
        }
    }

    /** Number of tiles that are currently allocated. */
    public int tileCount() {
        int n = 0;
        for (PixelCanvas tile : this.tiles) {
            if (tile != null) n++;
        }
        return n;
    }

    /** Releases the textures of all tiles. */
    public void releaseTextures() {
        for (PixelCanvas tile : this.tiles) {
            if (tile != null) tile.releaseTexture();
        }
    }

    /** Frees all tiles (and their textures). Freed tiles are created again lazily when drawn to. */
    public void close() {
        for (int i = 0; i < this.tiles.length; i++) {
            PixelCanvas tile = this.tiles[i];
            if (tile != null) {
                tile.close();
                // Entries are nulled so later writes create fresh tiles; pending invalidations are
                // left unchanged.
                this.tiles[i] = null;
            }
        }
    }

    @NotNull
    private PixelCanvas createTile(int index) {
        int tileX = (index % this.columns);
        int tileY = (index / this.columns);
        // Tile names combine the canvas name with the tile's column and row.
        PixelCanvas tile = new PixelCanvas(this.name + "_" + tileX + "_" + tileY);
        // Tiles in the last column or row are trimmed to the canvas: width 100 with tiles of 64
        // makes column 1 only 36 wide.
        tile.resize(Math.min(this.tileWidth, this.width - (tileX * this.tileWidth)),
                Math.min(this.tileHeight, this.height - (tileY * this.tileHeight)));
        this.tiles[index] = tile;
        return tile;
    }

    private void clearPending() {
        Arrays.fill(this.pending, 0); //minX = 0 >= maxX = 0 marks every tile as clean
        this.anyPending = false;
    }

    /** Content callback of {@link #repaint}. Draws in screen coordinates; the painter clips to the invalidated area. */
    @FunctionalInterface
    public interface Content {
        /**
         * Draws everything in screen coordinates. The painter drops whatever falls outside the
         * current dirty rect, so this may be called once per dirty tile in a single repaint.
         */
        void paint(@NotNull CanvasPainter painter);
    }

}
