package de.ixlevia.fancymenu.util.rendering.text.smooth;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Stores rasterized glyphs of a single font inside a shared set of atlas pages.
 *
 * <p>Once the soft page limit is reached, the least recently used page that has been idle for a few
 * seconds is reset and filled again. If no page is idle, a new page is added anyway.</p>
 *
 * <p>Every page additionally carries an opaque white block. Drawn with that UV area, the very same
 * textured quad serves as a solid-color quad.</p>
 */
final class SmoothGlyphAtlas implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger();

    static final int DEFAULT_PAGE_SIZE = 1024;

    /** From this many pages on, an idle page is recycled before a new one is allocated. */
    private static final int SOFT_PAGE_LIMIT = 8;

    /** A page may only be recycled if it was unused for at least this long. */
    private static final long PAGE_IDLE_NANOS = 3_000_000_000L;

    private static final int WHITE_BLOCK_SIZE = 4;

    /** Distinguishes icon keys from text glyph keys; both namespaces share one map. */
    private static final long ICON_KEY_FLAG = 1L << 40;

    private final String debugName;
    private final int pageSize;
    private final Long2ObjectOpenHashMap<Glyph> glyphs = new Long2ObjectOpenHashMap<>();
    private final List<Page> pages = new ArrayList<>();
    @Nullable
    private ByteBuffer staging;
    private boolean warnedAboutPageLimit;

    SmoothGlyphAtlas(@NotNull String debugName, int pageSize) {
        this.debugName = debugName;
        this.pageSize = pageSize;
    }

    /**
     * Packs glyph index, font source, style index, subpixel bin and pixel size of a glyph into one long.
     */
    static long key(int source, int glyphId, int styleIndex, int sizePixels, int subpixelBin) {
        // Bit layout: glyph 0-20, source 21-25, style 26-27, subpixel bin 28-29, size 30-39.
        // Out-of-range inputs are masked silently, so a size of 1024 packs like size 0 and the two
        // share a key.
        return (glyphId & 0x1F_FFFFL)
                | ((long) (source & 0x1F) << 21)
                | ((long) (styleIndex & 0x3) << 26)
                | ((long) (subpixelBin & 0x3) << 28)
                | ((long) (sizePixels & 0x3FF) << 30);
    }

    /** Icon keys live in their own namespace so they cannot collide with text glyph keys. */
    static long iconKey(int source, int glyphId, int inkPixels) {
        return key(source, glyphId, 0, inkPixels, 0) | ICON_KEY_FLAG;
    }

    @Nullable
    Glyph find(long key) {
        return glyphs.get(key);
    }

    @NotNull
    Glyph add(long key, @NotNull SmoothGlyphRasterizer.GlyphBitmap bitmap) {
        if (bitmap.isEmpty()) {
            // Empty bitmaps are cached as EMPTY, so later lookups hit the map instead of
            // rasterizing again.
            this.glyphs.put(key, Glyph.EMPTY);
            return Glyph.EMPTY;
        }
        Page page = null;
        long position = -1L;
        for (Page candidate : this.pages) {
            if ((position = candidate.packer.allocate(bitmap.width(), bitmap.height())) != -1L) {
                page = candidate;
                break;
            }
        }
        if (page == null) {
            page = this.obtainEmptyPage();
            // On a fresh or reset page only the white block is taken, so failing here means the
            // bitmap is larger than a whole page. Caching EMPTY stops every later draw from
            // retrying.
            position = page.packer.allocate(bitmap.width(), bitmap.height());
            if (position == -1L) {
                this.glyphs.put(key, Glyph.EMPTY);
                return Glyph.EMPTY;
            }
        }
        int x = SmoothAtlasPacker.x(position);
        int y = SmoothAtlasPacker.y(position);
        this.upload(page, bitmap, x, y);
        float size = page.size;
        Glyph glyph = new Glyph(page,
                x / size, y / size,
                (x + bitmap.width()) / size, (y + bitmap.height()) / size,
                bitmap.left(), bitmap.top(), bitmap.width(), bitmap.height(), bitmap.color());
        page.glyphKeys.add(key);
        this.glyphs.put(key, glyph);
        return glyph;
    }

    /** Returns the first page, creating one if none exists yet. */
    @NotNull
    Page anyPage() {
        return this.pages.isEmpty() ? this.obtainEmptyPage() : this.pages.get(0);
    }

    @NotNull
    private Page obtainEmptyPage() {
        long now = System.nanoTime();
        if (this.pages.size() >= SOFT_PAGE_LIMIT) {
            Page leastRecentlyUsed = null;
            for (Page page : this.pages) {
                // The subtraction stays correct across System.nanoTime wrap-around. Only pages
                // idle for strictly longer than the threshold qualify, and the oldest of those
                // wins.
                if (now - page.lastUsedNanos > PAGE_IDLE_NANOS
                        && (leastRecentlyUsed == null || page.lastUsedNanos < leastRecentlyUsed.lastUsedNanos)) {
                    leastRecentlyUsed = page;
                }
            }
            if (leastRecentlyUsed != null) {
                // Recycling drops the page's keys from the map, so later find() calls miss and the
                // glyphs get rasterized again.
                this.recycle(leastRecentlyUsed);
                return leastRecentlyUsed;
            }
            // Warns once per atlas. Past the soft limit, pages keep being added without bound.
            if (!this.warnedAboutPageLimit) {
                this.warnedAboutPageLimit = true;
                LOGGER.warn("[FANCYMENU] Smooth font '{}' uses more than {} glyph atlas pages at once.", this.debugName, SOFT_PAGE_LIMIT);
            }
        }
        // Clamped so a page never exceeds the maximum texture size SmoothGlyphTexture reports.
        int size = Math.min(this.pageSize, SmoothGlyphTexture.maxSize());
        Page page = new Page(new SmoothGlyphTexture("fancymenu_smooth_font_" + this.debugName + "_" + this.pages.size(), size), size, now);
        // Reserved before any glyph so the white block always fits on an empty packer.
        this.reserveWhiteBlock(page);
        this.pages.add(page);
        return page;
    }

    private void recycle(@NotNull Page page) {
        for (int i = 0; i < page.glyphKeys.size(); i++) {
            this.glyphs.remove(page.glyphKeys.getLong(i));
        }
        page.glyphKeys.clear();
        page.packer.reset();
        page.texture.clear();
        this.reserveWhiteBlock(page);
    }

    private void reserveWhiteBlock(@NotNull Page page) {
        long position = page.packer.allocate(WHITE_BLOCK_SIZE, WHITE_BLOCK_SIZE);
        int x = SmoothAtlasPacker.x(position);
        int y = SmoothAtlasPacker.y(position);
        ByteBuffer buffer = this.staging(WHITE_BLOCK_SIZE * WHITE_BLOCK_SIZE * 4);
        for (int i = 0; i < WHITE_BLOCK_SIZE * WHITE_BLOCK_SIZE; i++) {
            buffer.putInt(i * 4, 0xFF_FFFFFF);
        }
        page.texture.upload(buffer, x, y, WHITE_BLOCK_SIZE, WHITE_BLOCK_SIZE);
        // UVs point at the block centre, e.g. x=0 on a 1024 page gives 2/1024. Filtered sampling
        // then stays inside the white texels.
        page.whiteU = (x + WHITE_BLOCK_SIZE / 2.0f) / page.size;
        page.whiteV = (y + WHITE_BLOCK_SIZE / 2.0f) / page.size;
    }

    private void upload(@NotNull Page page, @NotNull SmoothGlyphRasterizer.GlyphBitmap bitmap, int x, int y) {
        int pixelCount = bitmap.width() * bitmap.height();
        ByteBuffer buffer = this.staging(pixelCount * 4);
        byte[] coverage = bitmap.coverage();
        int[] argb = bitmap.argb();
        if (coverage != null) {
            for (int i = 0; i < pixelCount; i++) {
                // Coverage becomes alpha over white. Little-endian putInt writes bytes FF FF FF a,
                // which is RGBA.
                buffer.putInt(i * 4, ((coverage[i] & 0xFF) << 24) | 0x00FF_FFFF);
            }
        } else if (argb != null) {
            for (int i = 0; i < pixelCount; i++) {
                int color = argb[i];
                // Swap red and blue, keep alpha and green
                buffer.putInt(i * 4, (color & ~0x00FF_00FF) | ((color >> 16) & 0xFF) | ((color & 0xFF) << 16));
            }
        }
        page.texture.upload(buffer, x, y, bitmap.width(), bitmap.height());
    }

    @NotNull
    private ByteBuffer staging(int bytes) {
        ByteBuffer buffer = this.staging;
        // The single buffer is shared by every upload and only grows. Each caller must finish
        // uploading before the next staging() call.
        if (buffer == null || buffer.capacity() < bytes) {
            if (buffer != null) {
                MemoryUtil.memFree(buffer);
            }
            // At least 16384 bytes, which covers a 64x64 RGBA bitmap. The explicit byte order
            // fixes the putInt byte layout on every platform.
            buffer = MemoryUtil.memAlloc(Math.max(bytes, 16384)).order(ByteOrder.LITTLE_ENDIAN);
            this.staging = buffer;
        }
        // The limit makes the upload see exactly the requested byte count.
        buffer.clear().limit(bytes);
        return buffer;
    }

    @Override
    public void close() {
        for (Page page : this.pages) {
            page.texture.close();
        }
        this.pages.clear();
        this.glyphs.clear();
        if (this.staging != null) {
            MemoryUtil.memFree(this.staging);
            this.staging = null;
        }
    }

    static final class Page {

        final SmoothGlyphTexture texture;
        final int size;
        final SmoothAtlasPacker packer;
        final LongArrayList glyphKeys = new LongArrayList();
        long lastUsedNanos;
        float whiteU;
        float whiteV;

        private Page(@NotNull SmoothGlyphTexture texture, int size, long now) {
            this.texture = texture;
            this.size = size;
            this.packer = new SmoothAtlasPacker(size, size);
            this.lastUsedNanos = now;
        }
    }

    record Glyph(@Nullable Page page, float u0, float v0, float u1, float v1,
                 int left, int top, int width, int height, boolean color) {

        /**
         * Zero size and a null page. Callers must check page before drawing.
         */
        static final Glyph EMPTY = new Glyph(null, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0, 0, 0, false);
    }
}
