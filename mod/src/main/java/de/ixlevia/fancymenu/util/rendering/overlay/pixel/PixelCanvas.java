package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CPU-side ARGB pixel buffer with a managed {@link PixelTexture}. Plot or fill into it
 * and only the touched region gets uploaded on the next flush.
 * <p>
 * All {@code set} calls bounds-check the coordinates, so using the canvas beyond its edge
 * is safe (and silently ignored).
 */
public final class PixelCanvas {

    @NotNull
    private final String name;
    @NotNull
    private final PixelTexture.Factory textureFactory;

    private int width = 0;
    private int height = 0;

    /**
     * The pixel data, one ARGB int per pixel in row-major order.
     */
    @NotNull
    private int[] pixels = new int[0];

    @Nullable
    private PixelTexture texture = null;

    /**
     * Half-open dirty area that has to be uploaded on the next {@link #flush()}.
     */
    private int dirtyMinX = 0;
    private int dirtyMinY = 0;
    private int dirtyMaxX = 0;
    private int dirtyMaxY = 0;

    /**
     * All backing pixels are transparent black. If the GPU texture is created at that time,
     * the first flush can skip writing and uploading the pixels.
     */
    private boolean blank = true;

    public PixelCanvas(@NotNull String name) {
        this(name, PixelTextures.FACTORY);
    }

    PixelCanvas(@NotNull String name, @NotNull PixelTexture.Factory textureFactory) {
        this.name = name;
        this.textureFactory = textureFactory;
    }

    /**
     * Resizes the canvas, discarding the pixel data and releasing the GPU texture.
     * A size of {@code 0x0} is the "inactive" state.
     *
     * @return If the size actually changed.
     */
    public boolean resize(int width, int height) {

        width = Math.max(0, width);
        height = Math.max(0, height);
        if ((width == this.width) && (height == this.height)) return false;

        this.width = width;
        this.height = height;
        // The new array is all zero, which is why blank is set back to true.
        this.pixels = new int[width * height];
        this.blank = true;

        // The texture size is tied to the canvas size, so the next flush() creates a texture with
        // the new size.
        releaseTexture();

        // Nothing needs uploading, because a blank buffer skips the upload into a fresh texture.
        clearDirty();

        return true;

    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    @NotNull
    public int[] pixels() {
        return this.pixels;
    }

    public int get(int x, int y) {
        // Coordinates outside the canvas read as transparent black.
        if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height)) return 0x00000000;
        return this.pixels[(y * this.width) + x];
    }

    public void clear() {
        // A blank buffer is already all zero, so returning early avoids marking the whole canvas
        // dirty.
        if (this.blank) return;
        Arrays.fill(this.pixels, 0x00000000);
        extendDirty(0, 0, this.width, this.height);
        this.blank = true;
    }

    public void fill(int argb) {
        // Routing through clear() keeps the blank flag exact for a transparent fill.
        if (argb == 0x00000000) {
            clear();
            return;
        }
        Arrays.fill(this.pixels, argb);
        this.blank = false;
        extendDirty(0, 0, this.width, this.height);
    }

    /**
     * Sets a pixel, <i>replacing</i> whatever was there (no alpha blending).
     */
    public void set(int x, int y, int argb) {
        if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height)) return;
        this.pixels[(y * this.width) + x] = argb;
        // blank is only cleared by a non-zero value, but the pixel is marked dirty either way.
        if (argb != 0x00000000) this.blank = false;
        extendDirty(x, y, 1, 1);
    }

    /**
     * Blends a pixel "over" its current value (straight alpha).
     */
    public void blend(int x, int y, int argb) {
        // A fully transparent color cannot change the pixel, so it returns before the bounds
        // check.
        if ((argb >>> 24) == 0) return;
        if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height)) return;
        int i = (y * this.width) + x;
        this.pixels[i] = PixelMath.blendOver(this.pixels[i], argb);
        this.blank = false;
        extendDirty(x, y, 1, 1);
    }

    public void fillRect(int x, int y, int width, int height, int argb) {

        // Clip the rect to the buffer
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(this.width, x + width);
        int y1 = Math.min(this.height, y + height);
        // Non-positive sizes and rects fully outside the canvas end here.
        if ((x1 <= x0) || (y1 <= y0)) return;

        for (int row = y0; row < y1; row++) {
            int start = (row * this.width) + x0;
            Arrays.fill(this.pixels, start, start + (x1 - x0), argb);
        }
        // A transparent fill leaves a blank canvas blank.
        if (argb != 0x00000000) this.blank = false;
        extendDirty(x0, y0, x1 - x0, y1 - y0);

    }

    /**
     * Fills a rectangle, blending it over the current pixels. Fully transparent and fully
     * opaque colors take the fast paths.
     */
    public void blendRect(int x, int y, int width, int height, int argb) {

        // Blending an opaque color over anything gives that color, so a plain fill is enough.
        if ((argb >>> 24) == 0xFF) {
            fillRect(x, y, width, height, argb);
            return;
        }
        if ((argb >>> 24) == 0x00) return;

        // Clip the rect to the buffer
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(this.width, x + width);
        int y1 = Math.min(this.height, y + height);
        if ((x1 <= x0) || (y1 <= y0)) return;

        for (int row = y0; row < y1; row++) {
            int start = (row * this.width) + x0;
            for (int i = start; i < start + (x1 - x0); i++) {
                this.pixels[i] = PixelMath.blendOver(this.pixels[i], argb);
            }
        }
        this.blank = false;
        extendDirty(x0, y0, x1 - x0, y1 - y0);

    }

    /**
     * Stamps a sprite into the canvas, blending it over the current pixels.
     *
     * @param scale The (non-interpolated) upscaling factor, each sprite pixel becomes a
     *              {@code scale x scale} block.
     */
    public void stamp(@NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y, boolean flipX, boolean flipY, int scale) {

        // A scale below 1 draws nothing.
        if (scale < 1) return;

        int spriteWidth = sprite.width();
        int spriteHeight = sprite.height();
        int outWidth = spriteWidth * scale;
        int outHeight = spriteHeight * scale;

        // Clip the stamp to the buffer
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(this.width, x + outWidth);
        int y1 = Math.min(this.height, y + outHeight);
        if ((x1 <= x0) || (y1 <= y0)) return;

        boolean painted = false;

        for (int py = y0; py < y1; py++) {

            // The mapping is measured from the unclipped x/y, so clipping at the left or top keeps
            // the blocks aligned. For example with scale 3 and x=-4, canvas column 0 maps to
            // sprite column 4 / 3 = 1.
            int sy = (py - y) / scale;
            // Flipping happens after the division, so whole scale blocks are mirrored.
            if (flipY) sy = spriteHeight - 1 - sy;
            int spriteRow = sy * spriteWidth;
            int canvasRow = py * this.width;

            for (int px = x0; px < x1; px++) {
                int sx = (px - x) / scale;
                if (flipX) sx = spriteWidth - 1 - sx;
                int color = palette.colorAt(sprite.codeIndexAt(spriteRow + sx));
                // Transparent sprite pixels leave the canvas untouched.
                if ((color >>> 24) == 0) continue;
                int i = canvasRow + px;
                this.pixels[i] = PixelMath.blendOver(this.pixels[i], color);
                painted = true;
            }

        }

        // If every covered pixel was transparent, neither blank nor the dirty area changes.
        if (!painted) return;
        this.blank = false;
        extendDirty(x0, y0, x1 - x0, y1 - y0);

    }

    /**
     * Marks an area as changed, for manipulations of the {@link #pixels()} array directly.
     */
    public void markDirty(int x, int y, int width, int height) {
        // blank is cleared unconditionally, since direct array edits cannot be inspected.
        this.blank = false;
        extendDirty(x, y, width, height);
    }

    /**
     * Marks the full buffer as changed, use this after manipulating the
     * {@link #pixels()} array directly.
     */
    public void markAllDirty() {
        markDirty(0, 0, this.width, this.height);
    }

    private void extendDirty(int x, int y, int width, int height) {

        // The area is clipped to the canvas, and anything empty after clipping is ignored.
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(this.width, x + width);
        int y1 = Math.min(this.height, y + height);
        if ((x1 <= x0) || (y1 <= y0)) return;

        // minX >= maxX means no dirty area. The new rect then replaces the old values rather than
        // uniting with them, because uniting with the reset zeros would stretch the area to the
        // origin.
        if (this.dirtyMinX >= this.dirtyMaxX) {
            this.dirtyMinX = x0;
            this.dirtyMinY = y0;
            this.dirtyMaxX = x1;
            this.dirtyMaxY = y1;
        } else {
            this.dirtyMinX = Math.min(this.dirtyMinX, x0);
            this.dirtyMinY = Math.min(this.dirtyMinY, y0);
            this.dirtyMaxX = Math.max(this.dirtyMaxX, x1);
            this.dirtyMaxY = Math.max(this.dirtyMaxY, y1);
        }

    }

    public boolean isDirty() {
        return this.dirtyMinX < this.dirtyMaxX;
    }

    private void clearDirty() {
        this.dirtyMinX = 0;
        this.dirtyMinY = 0;
        this.dirtyMaxX = 0;
        this.dirtyMaxY = 0;
    }

    /**
     * Creates the GPU texture if needed, uploads the dirty pixel area and returns the
     * texture - or {@code null} if the canvas is inactive (zero sized).
     * <p>
     * It is a no-op on a clean buffer with an existing texture.
     */
    @Nullable
    PixelTexture flush() {

        // A zero-sized canvas never creates a texture.
        if ((this.width <= 0) || (this.height <= 0)) return null;

        PixelTexture current = this.texture;

        // A texture closed from outside is recreated here.
        if ((current == null) || current.isClosed()) {
            current = this.textureFactory.create("canvas_" + this.name, this.width, this.height);
            this.texture = current;

            // A blank backing buffer needs no upload into a freshly created texture
            if (this.blank) {
                // The pending dirty area is dropped as well, since every pixel is still zero.
                clearDirty();
                return current;
            }

            // Freshly created textures need the full buffer
            this.dirtyMinX = 0;
            this.dirtyMinY = 0;
            this.dirtyMaxX = this.width;
            this.dirtyMaxY = this.height;
        }

        if (isDirty()) {
            // The source offset is the top-left of the dirty rect in the row-major array. For
            // example with width 100 and a start at (5,2) it is 205.
            int x0 = this.dirtyMinX;
            int y0 = this.dirtyMinY;
            // Write the dirty rectangle, then upload the rows it spans
            current.write(this.pixels, (y0 * this.width) + x0, this.width,
                    x0, y0, this.dirtyMaxX - x0, this.dirtyMaxY - y0);
            // The upload range is half-open, like dirtyMaxY.
            current.upload(y0, this.dirtyMaxY);
            clearDirty();
        }

        return current;

    }

    /**
     * Closes the GPU texture, keeping the pixel data (the texture gets recreated on the
     * next {@link #flush()}).
     */
    public void releaseTexture() {
        if (this.texture != null) {
            this.texture.close();
            // Clearing the reference makes the next flush() create a new texture.
            this.texture = null;
        }
    }

    /**
     * Closes the GPU texture and resets the canvas to the "inactive" (zero sized) state.
     */
    public void close() {
        releaseTexture();
        this.width = 0;
        this.height = 0;
        this.pixels = new int[0];
        this.blank = true;
        clearDirty();
    }

}
