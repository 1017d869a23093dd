package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared, lazily-populated atlas of all {@link PixelSprite} and {@link PixelPalette}
 * combinations, baked onto pages of {@link PixelTexture}.
 * <p>
 * Each sprite/palette combination is baked on demand by {@link #resolve} and packed as a
 * rectangle of the sprite's unscaled native size (plus a transparent gutter) onto an atlas
 * page. Mirroring, scaling and tinting are applied per draw by
 * {@link PixelGraphics#sprite(PixelSprite, PixelPalette, int, int, boolean, boolean, int, int)}.
 * <p>
 * Entries that are not used for a while are forgotten, and the pages get released once
 * no live entry is left on them or once they are mostly filled with forgotten entries.
 */
public final class PixelAtlas {

    /**
     * Default edge length of an atlas page. Sprites larger than that get a page of their own size.
     */
    static final int PAGE_SIZE = 512;

    /**
     * Transparent pixels around each packed sprite.
     */
    static final int GUTTER = 1;

    /**
     * An entry is forgotten after this many {@link #maintain()} runs without being used.
     */
    static final int IDLE_RUNS_BEFORE_EVICTION = 5;

    /**
     * The shared instance draws on the default texture factory. The package-private constructor
     * lets another factory be passed in.
     */
    private static final PixelAtlas INSTANCE = new PixelAtlas(PixelTextures.FACTORY);

    private final PixelTexture.Factory textureFactory;
    private final List<Page> pages = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();

    /**
     * Reused staging buffer for the per sprite bake, grown on demand.
     */
    private int[] bakeBuffer = new int[16 * 16];

    PixelAtlas(@NotNull PixelTexture.Factory textureFactory) {
        this.textureFactory = textureFactory;
    }

    @NotNull
    public static PixelAtlas get() {
        return INSTANCE;
    }

    /**
     * Resolves (baking, and packing into a page, on a cache miss) the atlas entry for a
     * sprite/palette combination, or {@code null} if the sprite produces no visible pixels.
     * <p>
     * Lookups compare palettes by reference first and by value second.
     */
    @Nullable
    Entry resolve(@NotNull PixelSprite sprite, @NotNull PixelPalette palette) {

        // Variants live on the sprite itself, so a lookup only scans that sprite's palettes and
        // needs no global map.
        Entry entry = findVariant(sprite, palette);
        if (entry == null) {
            // A new entry is registered both on the sprite and in the global list. Eviction in
            // maintain() removes it from both.
            entry = new Entry(sprite, palette);
            addVariant(sprite, entry);
            entries.add(entry);
        }
        // This is set before the empty check, so an entry known to be empty stays cached while it
        // is still drawn and is not baked again.
        entry.used = true;

        if (entry.empty) return null;

        // The page is null after eviction, releasePage() or releasePages(). A closed texture
        // counts as no page.
        if ((entry.page == null) || entry.page.texture.isClosed()) {

            // The page texture was closed - drop the page and re-pack onto another one,
            // or a fresh page, instead of drawing from a dead texture
            if (entry.page != null) releasePage(entry.page);

            place(entry);
            // place() can turn the entry empty on its first bake.
            if (entry.empty) return null;

        }
        return entry;

    }

    @Nullable
    private static Entry findVariant(@NotNull PixelSprite sprite, @NotNull PixelPalette palette) {
        // An identity pass runs first as the cheap hit for a reused palette object. The equals
        // pass lets separately built palettes with the same colors share one bake.
        Entry[] variants = sprite.variants;
        int count = sprite.variantCount;
        for (int i = 0; i < count; i++) {
            if (variants[i].palette == palette) return variants[i];
        }
        for (int i = 0; i < count; i++) {
            if (variants[i].palette.equals(palette)) return variants[i];
        }
        return null;
    }

    private static void addVariant(@NotNull PixelSprite sprite, @NotNull Entry entry) {
        if (sprite.variantCount == sprite.variants.length) {
            // The array doubles, with a minimum of 2 so an array of length 0 can grow. For example
            // 0 becomes 2, then 4, then 8.
            Entry[] grown = new Entry[Math.max(2, sprite.variants.length * 2)];
            System.arraycopy(sprite.variants, 0, grown, 0, sprite.variantCount);
            sprite.variants = grown;
        }
        sprite.variants[sprite.variantCount++] = entry;
    }

    private static void removeVariant(@NotNull PixelSprite sprite, @NotNull Entry entry) {
        Entry[] variants = sprite.variants;
        for (int i = 0; i < sprite.variantCount; i++) {
            if (variants[i] == entry) {
                // Shifting the tail left keeps the variants packed in [0, variantCount) and in
                // order. The freed last slot is nulled so the removed entry is no longer
                // referenced.
                System.arraycopy(variants, i + 1, variants, i, sprite.variantCount - i - 1);
                variants[--sprite.variantCount] = null;
                return;
            }
        }
    }

    /**
     * Bakes the sprite into a staging rectangle with a transparent gutter and copies it into
     * a packed rectangle of an existing page (or a freshly created page).
     */
    private void place(@NotNull Entry entry) {

        PixelSprite sprite = entry.sprite;
        int w = sprite.width();
        int h = sprite.height();
        // The gutter sits on every side. For example a 16x16 sprite gives an 18x18 block with an
        // area of 324.
        int blockWidth = w + (GUTTER * 2);
        int blockHeight = h + (GUTTER * 2);

        int pixelCount = blockWidth * blockHeight;
        // The buffer only ever grows, at least doubling each time, and it never shrinks.
        if (this.bakeBuffer.length < pixelCount) this.bakeBuffer = new int[Math.max(pixelCount, this.bakeBuffer.length * 2)];
        int[] buffer = this.bakeBuffer;
        // Only the first pixelCount slots are cleared. Slots past them may still hold pixels from
        // an earlier, larger bake.
        Arrays.fill(buffer, 0, pixelCount, 0x00000000);

        // The bake starts at row GUTTER, column GUTTER, with a stride of blockWidth. For an 18
        // wide block the offset is 18 + 1 = 19.
        boolean visible = sprite.bakeInto(entry.palette, buffer, GUTTER * blockWidth + GUTTER, blockWidth);

        // Pixel-free sprites never get a rectangle
        if (!visible) {
            entry.empty = true;
            entry.page = null;
            return;
        }

        Page page = null;
        int packed = PixelAtlasPacker.NO_ROOM;
        // The newest page is tried first. Closed pages are skipped and never receive new
        // rectangles.
        for (int i = this.pages.size() - 1; i >= 0; i--) {
            Page candidate = this.pages.get(i);
            if (candidate.texture.isClosed()) continue;
            packed = candidate.packer.place(blockWidth, blockHeight);
            if (packed != PixelAtlasPacker.NO_ROOM) {
                page = candidate;
                break;
            }
        }

        if (page == null) {

            // A sprite rectangle larger than a regular page gets a page of its own size
            int pageWidth = Math.max(PAGE_SIZE, blockWidth);
            int pageHeight = Math.max(PAGE_SIZE, blockHeight);
            page = new Page(this.textureFactory.create("atlas", pageWidth, pageHeight), pageWidth, pageHeight);
            this.pages.add(page);
            packed = page.packer.place(blockWidth, blockHeight);

        }

        int blockX = PixelAtlasPacker.unpackX(packed);
        int blockY = PixelAtlasPacker.unpackY(packed);
        // The whole block is written, gutter included, so the pixels around the sprite are
        // transparent on the page.
        page.texture.write(buffer, 0, blockWidth, blockX, blockY, blockWidth, blockHeight);
        page.texture.upload(blockY, blockY + blockHeight);

        // usedArea only grows. Evicted entries keep counting here until the page is released,
        // which is what getEvictedArea() relies on.
        page.usedArea += pixelCount;
        entry.page = page;
        // u/v skip the gutter and point at the sprite's own top-left pixel.
        entry.u = blockX + GUTTER;
        entry.v = blockY + GUTTER;
        entry.area = pixelCount;

    }

    /**
     * Removes a page and detaches all its entries (they get re-packed on their next resolve).
     */
    private void releasePage(@NotNull Page page) {
        page.texture.close();
        this.pages.remove(page);
        for (Entry entry : this.entries) {
            if (entry.page == page) entry.page = null;
        }
    }

    /**
     * Forgets entries that were not used for a while and releases all pages when no live
     * entry is left on them or when the pages are mostly filled with forgotten entries.
     */
    void maintain() {

        long liveArea = 0;

        // The loop runs backwards, so remove(i) does not shift entries that have not been visited
        // yet.
        for (int i = this.entries.size() - 1; i >= 0; i--) {

            Entry entry = this.entries.get(i);

            if (entry.used) {
                entry.used = false;
                entry.idleRuns = 0;
            } else if (++entry.idleRuns >= IDLE_RUNS_BEFORE_EVICTION) {
                this.entries.remove(i);
                removeVariant(entry.sprite, entry);
                // The evicted entry's area stays in its page's usedArea.
                entry.page = null;
                continue;
            }

            // Only entries still holding a page count as live area.
            if (entry.page != null) liveArea += entry.area;

        }

        long pageArea = 0;
        for (Page page : this.pages) {
            // The product is widened to long before multiplying.
            pageArea += (long) page.width * page.height;
        }

        // Release all pages if none of them holds a live entry anymore, or if there is more
        // than one page and most of the page area is taken by forgotten entries
        boolean noLiveSprites = (liveArea == 0) && !this.pages.isEmpty();
        // With two 512 pages (pageArea 524288) this fires once live area is below 262144 and
        // evicted area is above 262144. A single page is only released through noLiveSprites.
        boolean mostlyEvicted = (this.pages.size() > 1) && (liveArea * 2 < pageArea) && (getEvictedArea() * 2 > pageArea);
        if (noLiveSprites || mostlyEvicted) releasePages();

    }

    private long getEvictedArea() {

        long used = 0;
        long live = 0;

        for (Page page : this.pages) used += page.usedArea;
        for (Entry entry : this.entries) if (entry.page != null) live += entry.area;

        // Evicted area is the packed area minus the area of entries that still hold a page.
        return used - live;

    }

    /**
     * Closes all pages. The entries stay alive (they just lose their page) and are re-packed
     * lazily on their next resolve.
     */
    void releasePages() {
        for (Page page : this.pages) page.texture.close();
        this.pages.clear();
        for (Entry entry : this.entries) entry.page = null;
    }

    int getPageCount() {
        return this.pages.size();
    }

    int getEntryCount() {
        return this.entries.size();
    }

    static final class Entry {

        final PixelSprite sprite;
        final PixelPalette palette;

        /**
         * {@code null} while the variant is fully transparent ({@link #empty}) or while the
         * entry has no page until its next {@link PixelAtlas#resolve}.
         */
        @Nullable
        Page page;

        /**
         * Top-left of the sprite's unscaled area within the page.
         */
        int u;
        int v;

        /**
         * Area of the packed rectangle, gutter included.
         */
        int area;

        /**
         * Set once the bake showed that the sprite produces no visible pixels.
         */
        boolean empty = false;

        /**
         * Set by {@link PixelAtlas#resolve}, cleared by {@link PixelAtlas#maintain}.
         */
        boolean used = true;

        /**
         * The number of consecutive maintain() runs without a resolve.
         */
        int idleRuns = 0;

        private Entry(@NotNull PixelSprite sprite, @NotNull PixelPalette palette) {
            this.sprite = sprite;
            this.palette = palette;
        }

    }

    /**
     * One GPU texture the baked entries live on, together with the shelf packer that hands
     * out the entry rectangles.
     */
    static final class Page {

        final PixelTexture texture;
        final int width;
        final int height;
        final PixelAtlasPacker packer;

        /**
         * The total area of all packed entries (forgotten ones included, they stay wasted
         * until their page is released).
         */
        long usedArea = 0;

        private Page(@NotNull PixelTexture texture, int width, int height) {
            this.texture = texture;
            this.width = width;
            this.height = height;
            // The packer covers the whole page, including any oversized dimension.
            this.packer = new PixelAtlasPacker(width, height);
        }

    }

}
