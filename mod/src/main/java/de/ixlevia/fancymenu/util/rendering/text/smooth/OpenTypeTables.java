/*
 * Reads an SFNT font's table directory once, at construction, into a map from four-byte tag to
 * offset and length. From that map it derives units-per-em, ascender, descender and where the
 * horizontal metrics start. parse is the entry point. Tag lookups, advanceWidth and numGlyphs all
 * read the same big-endian view of the font bytes that the instance holds.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Minimal SFNT table directory plus the few metrics the smooth renderer needs:
 * table locations, units-per-em, ascender/descender and per-glyph advances.
 */
final class OpenTypeTables {

    private static final int TAG_COLLECTION = tag("ttcf");

    private final ByteBuffer data;
    /**
     * Keyed by the int from tag(), the value holds offset then length. If two records share a tag,
     * the later one replaces the earlier.
     */
    private final Map<Integer, int[]> tables = new HashMap<>();
    private final int unitsPerEm;
    private final int ascender;
    private final int descender;
    private final int numberOfHMetrics;
    private final int hmtxOffset;

    private OpenTypeTables(@NotNull ByteBuffer data) {
        // The duplicate has its own position and byte order, so the caller's buffer is left as it
        // was. Every read below uses absolute indexes.
        this.data = data.duplicate().order(ByteOrder.BIG_ENDIAN);
        int directory = 0;
        // For a collection, the int at byte 12 is the directory offset of the first font, so only
        // that font is read.
        if (this.data.getInt(0) == TAG_COLLECTION) {
            directory = this.data.getInt(12);
        }
        int numTables = this.data.getShort(directory + 4) & 0xFFFF;
        for (int i = 0; i < numTables; i++) {
            // Records are 16 bytes each, starting at directory + 12: tag, a skipped field, offset,
            // length.
            int record = directory + 12 + i * 16;
            int tag = this.data.getInt(record);
            int offset = this.data.getInt(record + 8);
            int length = this.data.getInt(record + 12);
            // Records reaching past the buffer are dropped, so lookups treat them as absent. The
            // long sum keeps offset + length from overflowing.
            if (offset >= 0 && length >= 0 && (long) offset + length <= this.data.capacity()) {
                tables.put(tag, new int[] { offset, length });
            }
        }
        int head = offsetOf("head");
        // Clamped to at least 1 so callers can divide by it. It is 1000 when head is absent.
        this.unitsPerEm = (head >= 0) ? Math.max(1, this.data.getShort(head + 18) & 0xFFFF) : 1000;
        int hhea = offsetOf("hhea");
        if (hhea >= 0) {
            // Ascender and descender are signed reads, while numberOfHMetrics is read unsigned.
            this.ascender = this.data.getShort(hhea + 4);
            this.descender = this.data.getShort(hhea + 6);
            this.numberOfHMetrics = this.data.getShort(hhea + 34) & 0xFFFF;
        } else {
            this.ascender = this.unitsPerEm;
            this.descender = 0;
            this.numberOfHMetrics = 0;
        }
        this.hmtxOffset = offsetOf("hmtx");
    }

    @Nullable
    static OpenTypeTables parse(@NotNull byte[] fontData) {
        if (fontData.length < 12) {
            return null;
        }
        try {
            return new OpenTypeTables(ByteBuffer.wrap(fontData));
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    static int tag(@NotNull String tag) {
        // Packs four chars into one int with the first char in the top byte, the same layout as
        // tags in the table records.
        return tag.charAt(0) << 24 | tag.charAt(1) << 16 | tag.charAt(2) << 8 | tag.charAt(3);
    }

    boolean has(@NotNull String tag) {
        return this.tables.containsKey(tag(tag));
    }

    int offsetOf(@NotNull String tag) {
        int[] table = this.tables.get(tag(tag));
        return (table != null) ? table[0] : -1;
    }

    int lengthOf(@NotNull String tag) {
        int[] table = this.tables.get(tag(tag));
        return (table != null) ? table[1] : 0;
    }

    @NotNull
    ByteBuffer data() {
        return this.data;
    }

    int unitsPerEm() {
        return this.unitsPerEm;
    }

    int ascender() {
        return this.ascender;
    }

    int descender() {
        return this.descender;
    }

    int advanceWidth(int glyphId) {
        if (this.hmtxOffset < 0 || this.numberOfHMetrics <= 0 || glyphId < 0) {
            // Without usable metrics, every glyph advances one em.
            return this.unitsPerEm;
        }
        // Glyphs past the last hmtx entry reuse that entry's advance, and entries are 4 bytes
        // apart. For example, with 3 metrics, glyph 7 reads entry 2 at hmtxOffset + 8.
        int metric = Math.min(glyphId, this.numberOfHMetrics - 1);
        return this.data.getShort(this.hmtxOffset + metric * 4) & 0xFFFF;
    }

    int numGlyphs() {
        int maxp = offsetOf("maxp");
        // Returns 0 when maxp is missing.
        return (maxp >= 0) ? (this.data.getShort(maxp + 4) & 0xFFFF) : 0;
    }

}
