/*
 * Reads color glyph data straight from an OpenType font buffer: layered COLR glyphs colored
 * through CPAL, PNG bitmaps in CBLC/CBDT, and PNG or JPEG images in sbix. create probes the table
 * directory once and keeps only table offsets, with -1 marking an unusable table, and returns null
 * if no color source remains. Each lookup reads at absolute offsets into the shared buffer and
 * turns an IndexOutOfBoundsException from a malformed font into null or false. Bitmap lookups pick
 * a strike by ppem and then locate the glyph image, copying bytes only when asked, so presence
 * checks allocate no image arrays.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Looks up color glyphs (COLR/CPAL, CBLC/CBDT, sbix) and copies only the requested glyph image. */
final class ColorGlyphReader {
    private static final int IMAGE_TYPE_PNG = OpenTypeTables.tag("png ");
    private static final int IMAGE_TYPE_JPG = OpenTypeTables.tag("jpg ");
    private static final int IMAGE_TYPE_DUPE = OpenTypeTables.tag("dupe");
    private static final int FOREGROUND_PALETTE_INDEX = 0xFFFF;
    /**
     * Shared empty array returned by metadata-only lookups; it is never filled.
     */
    private static final byte[] NO_IMAGE_DATA = new byte[0];

    private final ByteBuffer data;
    private final int cblc;
    private final int cbdt;
    private final int sbix;
    private final int numGlyphs;
    private final int colr;
    private final int cpal;

    @Nullable
    static ColorGlyphReader create(@NotNull OpenTypeTables tables) {
        try {
            ColorGlyphReader reader = new ColorGlyphReader(tables);
            // Null when all three color sources are unusable.
            return reader.cbdt < 0 && reader.sbix < 0 && reader.colr < 0 ? null : reader;
        } catch (IndexOutOfBoundsException ignored) {
            return null;
        }
    }

    private ColorGlyphReader(@NotNull OpenTypeTables tables) {
        this.data = tables.data();
        int cblcOffset = tables.offsetOf("CBLC");
        int cbdtOffset = tables.offsetOf("CBDT");
        // CBLC and CBDT are usable only together; if either is missing, both offsets become -1.
        this.cblc = cblcOffset >= 0 && cbdtOffset >= 0 ? cblcOffset : -1;
        this.cbdt = this.cblc < 0 ? -1 : cbdtOffset;
        this.sbix = tables.offsetOf("sbix");
        this.numGlyphs = tables.numGlyphs();

        int colrOffset = tables.offsetOf("COLR");
        int cpalOffset = tables.offsetOf("CPAL");
        // COLR counts only when a CPAL is present and the base glyph record count is non-zero.
        boolean paletteColor = colrOffset >= 0 && cpalOffset >= 0
                && (this.data.getShort(colrOffset + 2) & 0xFFFF) > 0;
        this.colr = paletteColor ? colrOffset : -1;
        this.cpal = this.colr < 0 ? -1 : cpalOffset;
    }

    boolean hasColorGlyph(int glyphId) {
        try {
            // Sources are tried in order: COLR, then CBDT, then sbix.
            if (this.colr >= 0 && findBaseGlyphRecord(glyphId) >= 0) return true;

            // Only metadata is read here; no image bytes are copied.
            if (this.cbdt >= 0 && findCbdtImage(findCbdtStrike(Float.MAX_VALUE), glyphId, false) != null) {
                return true;
            }
            // Float.MAX_VALUE as the target ppem makes strike selection fall back to the largest
            // strike, as in the CBDT check above; a dupe record is followed once.
            return this.sbix >= 0
                    && findSbixImage(findSbixStrike(Float.MAX_VALUE), glyphId, true, false) != null;
        } catch (IndexOutOfBoundsException ignored) {
            return false;
        }
    }

    /**
     * Prefers CBDT; sbix is only the fallback. The strike is chosen by the requested ppem.
     */
    @Nullable
    EmbeddedBitmap findBitmap(int glyphId, float targetPpem) {
        try {
            if (this.cbdt >= 0) {
                // A glyph with no CBDT image falls through to sbix instead of returning null.
                EmbeddedBitmap cbdtBitmap = findCbdtImage(findCbdtStrike(targetPpem), glyphId, true);
                if (cbdtBitmap != null) return cbdtBitmap;
            }
            return this.sbix < 0 ? null : findSbixImage(findSbixStrike(targetPpem), glyphId, true, true);
        } catch (IndexOutOfBoundsException ignored) {
            return null;
        }
    }

    /** Returns COLR v0 layers as {glyphId, argb} pairs, or null when the glyph is not COLR. */
    @Nullable
    int[] findLayers(int glyphId) {
        if (this.colr < 0) return null;
        try {
            int baseRecord = findBaseGlyphRecord(glyphId);
            if (baseRecord < 0) return null;

            // A base glyph record holds the glyph id, first layer index and layer count, 16 bits
            // each; layer records are 4 bytes holding a glyph id and a palette index.
            int firstLayer = this.data.getShort(baseRecord + 2) & 0xFFFF;
            int numLayers = this.data.getShort(baseRecord + 4) & 0xFFFF;
            int layers = this.colr + this.data.getInt(this.colr + 8);
            // Only the first palette is used: cpal+12 holds its starting color index, and
            // numColors bounds the index into the whole color record array.
            int colors = this.cpal + this.data.getInt(this.cpal + 8);
            int numColors = this.data.getShort(this.cpal + 6) & 0xFFFF;
            int firstPaletteColor = this.data.getShort(this.cpal + 12) & 0xFFFF;
            int[] result = new int[numLayers * 2];
            for (int i = 0; i < numLayers; i++) {
                int layer = layers + (firstLayer + i) * 4;
                int paletteIndex = this.data.getShort(layer + 2) & 0xFFFF;
                int colorIndex = firstPaletteColor + paletteIndex;
                int argb = 0xFFFFFFFF; // 0xFFFF means "use the caller's foreground colour".
                // Out-of-range indices also keep opaque white. Color records are stored as blue,
                // green, red, alpha; for example, bytes 10 20 30 FF become 0xFF302010.
                if (paletteIndex != FOREGROUND_PALETTE_INDEX && colorIndex < numColors) {
                    int color = colors + colorIndex * 4;
                    int b = this.data.get(color) & 0xFF;
                    int g = this.data.get(color + 1) & 0xFF;
                    int r = this.data.get(color + 2) & 0xFF;
                    int a = this.data.get(color + 3) & 0xFF;
                    argb = a << 24 | r << 16 | g << 8 | b;
                }
                // Pairs keep the COLR layer order.
                result[i * 2] = this.data.getShort(layer) & 0xFFFF;
                result[i * 2 + 1] = argb;
            }
            return result;
        } catch (IndexOutOfBoundsException ignored) {
            return null;
        }
    }

    /**
     * Binary search over base glyph records sorted by glyph id and spaced 6 bytes apart; a
     * matching record with zero layers is treated as absent.
     */
    private int findBaseGlyphRecord(int glyphId) {
        int baseGlyphCount = this.data.getShort(this.colr + 2) & 0xFFFF;
        int records = this.colr + this.data.getInt(this.colr + 4);
        int low = 0, high = baseGlyphCount - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int record = records + middle * 6;
            int candidate = this.data.getShort(record) & 0xFFFF;
            if (candidate < glyphId) low = middle + 1;
            else if (candidate > glyphId) high = middle - 1;
            else return (this.data.getShort(record + 4) & 0xFFFF) > 0 ? record : -1;
        }
        return -1;
    }

    /**
     * Strike records are 48 bytes long and start at cblc+8; only 32-bit strikes count. Picks the
     * smallest strike at or above targetPpem, otherwise the largest. Example: sizes 20, 64 and 109
     * give 64 for a target of 48 and 109 for 200. Returns -1 when no 32-bit strike exists.
     */
    private int findCbdtStrike(float targetPpem) {
        int count = this.data.getInt(this.cblc + 4);
        int selected = -1, selectedSize = 0, largest = -1, largestSize = -1;
        for (int i = 0; i < count; i++) {
            int strike = this.cblc + 8 + i * 48;
            int size = this.data.get(strike + 45) & 0xFF;
            int bitDepth = this.data.get(strike + 46) & 0xFF;
            if (bitDepth != 32) continue;
            if (size >= targetPpem && (selected < 0 || size < selectedSize)) {
                selected = strike;
                selectedSize = size;
            }
            if (size > largestSize) {
                largest = strike;
                largestSize = size;
            }
        }
        return selected >= 0 ? selected : largest;
    }

    @Nullable
    private EmbeddedBitmap findCbdtImage(int strike, int glyphId, boolean readBytes) {
        if (strike < 0) return null;
        int strikePpem = this.data.get(strike + 45) & 0xFF;
        int subTables = this.cblc + this.data.getInt(strike);
        int subTableCount = this.data.getInt(strike + 8);
        // Index subtable array entries are 8 bytes: first glyph, last glyph and offset. Only the
        // first entry whose range covers the glyph is used.
        for (int i = 0; i < subTableCount; i++) {
            int table = subTables + i * 8;
            int first = this.data.getShort(table) & 0xFFFF;
            int last = this.data.getShort(table + 2) & 0xFFFF;
            if (glyphId < first || glyphId > last) continue;

            int header = subTables + this.data.getInt(table + 4);
            int indexFormat = this.data.getShort(header) & 0xFFFF;
            int imageFormat = this.data.getShort(header + 2) & 0xFFFF;
            int imageData = this.cbdt + this.data.getInt(header + 4);
            int offset, length, metricsOffset = -1;
            // Formats 1 and 3 store per-glyph offsets, 32-bit and 16-bit, with the next entry
            // ending the image. Formats 2 and 5 use one image size for all glyphs plus shared
            // metrics at header+12. Format 4 holds sorted glyph/offset pairs, where the following
            // pair ends the image. Format 5 also lists its glyph ids, so the found index, not
            // glyphId - first, scales the size.
            switch (indexFormat) {
                case 1 -> {
                    int entry = header + 8 + (glyphId - first) * 4;
                    offset = this.data.getInt(entry);
                    length = this.data.getInt(entry + 4) - offset;
                }
                case 2 -> {
                    length = this.data.getInt(header + 8);
                    offset = (glyphId - first) * length;
                    metricsOffset = header + 12;
                }
                case 3 -> {
                    int entry = header + 8 + (glyphId - first) * 2;
                    offset = this.data.getShort(entry) & 0xFFFF;
                    length = (this.data.getShort(entry + 2) & 0xFFFF) - offset;
                }
                case 4 -> {
                    int pairs = this.data.getInt(header + 8);
                    int search = header + 12;
                    int index = binarySearchGlyph(search, 4, pairs, glyphId);
                    if (index < 0) return null;
                    offset = this.data.getShort(search + index * 4 + 2) & 0xFFFF;
                    length = (this.data.getShort(search + (index + 1) * 4 + 2) & 0xFFFF) - offset;
                }
                case 5 -> {
                    length = this.data.getInt(header + 8);
                    metricsOffset = header + 12;
                    int count = this.data.getInt(header + 20);
                    int index = binarySearchGlyph(header + 24, 2, count, glyphId);
                    if (index < 0) return null;
                    offset = index * length;
                }
                default -> { return null; }
            }
            // A zero or negative length means the glyph has no image in this strike.
            if (length <= 0) return null;
            return readCbdtImage(imageData + offset, imageFormat, metricsOffset, strikePpem, readBytes);
        }
        return null;
    }

    @Nullable
    private EmbeddedBitmap readCbdtImage(int imageOffset, int imageFormat, int metricsOffset, int strikePpem, boolean readBytes) {
        int metrics, lengthOffset;
        // Format 17 has 5 bytes of small metrics and format 18 has 8 bytes of big metrics before
        // the data length. Format 19 has only the length and takes its metrics from the index
        // subtable, so it fails without them.
        switch (imageFormat) {
            case 17 -> { metrics = imageOffset; lengthOffset = imageOffset + 5; }
            case 18 -> { metrics = imageOffset; lengthOffset = imageOffset + 8; }
            case 19 -> {
                if (metricsOffset < 0) return null;
                metrics = metricsOffset;
                lengthOffset = imageOffset;
            }
            default -> { return null; }
        }

        // Bearings sit at the same offsets in small and big metrics and are read as signed bytes.
        int bearingX = this.data.get(metrics + 2), bearingY = this.data.get(metrics + 3);
        int length = this.data.getInt(lengthOffset);
        if (length <= 0) return null;
        // The PNG bytes follow the 4-byte length.
        byte[] pngData = readBytes ? copy(lengthOffset + 4, length) : NO_IMAGE_DATA;
        return new EmbeddedBitmap(strikePpem, pngData, bearingX, bearingY, false);
    }

    private int findSbixStrike(float targetPpem) {
        // Strike offsets are relative to the sbix table, and each strike starts with its 16-bit
        // ppem. The selection rule matches the CBDT one, but without a bit-depth filter.
        int count = this.data.getInt(this.sbix + 4);
        int best = -1, bestSize = 0, largest = -1, largestSize = -1;
        for (int i = 0; i < count; i++) {
            int strike = this.sbix + this.data.getInt(this.sbix + 8 + i * 4);
            int ppem = this.data.getShort(strike) & 0xFFFF;
            if (ppem >= targetPpem && (best < 0 || ppem < bestSize)) { best = strike; bestSize = ppem; }
            if (ppem > largestSize) { largest = strike; largestSize = ppem; }
        }
        return best >= 0 ? best : largest;
    }

    @Nullable
    private EmbeddedBitmap findSbixImage(int strike, int glyphId, boolean followDupe, boolean readBytes) {
        if (strike < 0 || glyphId < 0 || glyphId >= this.numGlyphs) return null;

        int strikePpem = this.data.getShort(strike) & 0xFFFF;
        // The offsets array has one entry per glyph plus one more, so the next entry ends this
        // glyph's data; this is why glyphId must be below numGlyphs.
        int record = strike + 4 + glyphId * 4;
        int offset = this.data.getInt(record);
        int length = this.data.getInt(record + 4) - offset;
        // Eight bytes is the record header alone (origin x, origin y, graphic type), so there is
        // no image.
        if (length <= 8) return null;

        int glyphRecord = strike + offset;
        int originX = this.data.getShort(glyphRecord), originY = this.data.getShort(glyphRecord + 2);
        int graphicType = this.data.getInt(glyphRecord + 4);
        if (graphicType == IMAGE_TYPE_DUPE && followDupe) {
            // A dupe record names another glyph in the same strike; passing false stops a second
            // redirect, so dupe chains and cycles end after one hop.
            return findSbixImage(strike, this.data.getShort(glyphRecord + 8) & 0xFFFF, false, readBytes);
        }
        if (graphicType != IMAGE_TYPE_PNG && graphicType != IMAGE_TYPE_JPG) return null;

        byte[] imageData = readBytes ? copy(glyphRecord + 8, length - 8) : NO_IMAGE_DATA;
        // sbix results are flagged as offset from the bottom, while CBDT bearings are not.
        return new EmbeddedBitmap(strikePpem, imageData, originX, originY, true);
    }

    /**
     * Binary search over 16-bit glyph ids spaced entrySize bytes apart; the entries must be
     * sorted. Returns the entry index, or -1 if the glyph is not found.
     */
    private int binarySearchGlyph(int arrayOffset, int entrySize, int count, int glyphId) {
        int low = 0, high = count - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int candidate = this.data.getShort(arrayOffset + middle * entrySize) & 0xFFFF;
            if (candidate < glyphId) low = middle + 1;
            else if (candidate > glyphId) high = middle - 1;
            else return middle;
        }
        return -1;
    }

    @NotNull
    private byte[] copy(int offset, int length) {
        byte[] result = new byte[length];
        // An absolute bulk get that leaves the buffer position unchanged; an out-of-range length
        // throws IndexOutOfBoundsException, which the callers catch.
        this.data.get(offset, result, 0, length);
        return result;
    }

    /** An embedded bitmap glyph image with its strike ppem and placement offset. */
    record EmbeddedBitmap(int ppem, @NotNull byte[] imageData, int offsetX, int offsetY, boolean offsetFromBottom) { }
}
