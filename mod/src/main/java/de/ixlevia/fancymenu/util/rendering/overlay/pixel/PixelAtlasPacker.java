package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

/**
 * Shelf (row) packer for the {@link PixelAtlas} pages. Rectangles get packed from left to
 * right onto horizontal shelves, a new shelf gets opened once a rectangle does not fit
 * into the current one anymore.
 */
final class PixelAtlasPacker {

    static final int NO_ROOM = -1;

    private final int width;
    private final int height;

    private int cursorX = 0;
    private int shelfY = 0;
    private int shelfHeight = 0;

    PixelAtlasPacker(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Packs a rectangle of the given size and returns its top-left corner (see
     * {@link #unpackX}/{@link #unpackY}), or {@link #NO_ROOM} if it does not fit.
     */
    int place(int blockWidth, int blockHeight) {

        // An oversized rectangle is rejected before any shelf state changes.
        if ((blockWidth > this.width) || (blockHeight > this.height)) return NO_ROOM;

        // The rest of the current shelf is left empty. The packer never returns to an earlier
        // shelf.
        if (this.cursorX + blockWidth > this.width) {
            // Open a new shelf below the current one
            this.shelfY += this.shelfHeight;
            this.cursorX = 0;
            this.shelfHeight = 0;
        }

        // The new shelf opened above stays opened even when NO_ROOM is returned here.
        if (this.shelfY + blockHeight > this.height) return NO_ROOM;

        int x = this.cursorX;
        int y = this.shelfY;
        this.cursorX = x + blockWidth;
        // A shelf is as tall as its tallest rectangle, and the next shelf starts right below it.
        this.shelfHeight = Math.max(this.shelfHeight, blockHeight);
        // x goes in the upper 16 bits and y in the lower 16. For example x=3, y=10 packs to
        // 196618.
        return (x << 16) | y;

    }

    static int unpackX(int packed) {
        // An unsigned shift, so the upper 16 bits come back without sign extension.
        return packed >>> 16;
    }

    static int unpackY(int packed) {
        return packed & 0xFFFF;
    }

}
