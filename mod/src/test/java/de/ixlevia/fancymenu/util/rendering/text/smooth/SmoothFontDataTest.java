/*
 * Tests text helpers on font files read from fixed system paths. It covers grapheme clustering
 * with emoji detection and the metrics the OpenType table reader returns. It runs the color glyph
 * reader on a bitmap emoji font and on a COLR/CPAL font assembled in memory, and it checks the
 * shelf packer of the glyph atlas. OpenTypeTables.parse feeds ColorGlyphReader.create, which gives
 * null for a font it finds no color glyphs in.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/** Clusters, OpenType tables, colour glyphs and atlas packing, on the fonts Debian's font packages ship. */
class SmoothFontDataTest {

    static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    static final Path NOTO_EMOJI = Path.of("/usr/share/fonts/truetype/noto/NotoColorEmoji.ttf");

    @Test
    void clustersKeepEmojiSequencesAndMarksTogether() {
        // e + acute, family (ZWJ), thumbs up + skin tone, flag DE, flag FR, keycap 1, "a", ZWJ before a letter
        int[] text = ("e\u0301\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\uD83D\uDC4D\uD83C\uDFFD\uD83C\uDDE9\uD83C\uDDEA\uD83C\uDDEB\uD83C\uDDF7"
                + "1\uFE0F\u20E3a\u200Db").codePoints().toArray();
        // There is room for 16 clusters, and the text here makes 9.
        int[] ends = new int[16];
        boolean[] emoji = new boolean[16];
        int count = 0;
        for (int i = 0; i < text.length; count++) {
            // Returns the exclusive end, counted in code points, of the cluster that starts at i.
            // The loop continues from there.
            int end = UnicodeClusters.clusterEnd(text, i, text.length);
            emoji[count] = UnicodeClusters.isEmojiCluster(text, i, end);
            ends[count] = end;
            i = end;
        }
        // The ends are code point indices. The e and its mark end at 2. The last three ends, 17,
        // 18 and 19, show "a", the lone ZWJ and "b" as separate clusters, so a ZWJ before a letter
        // joins nothing.
        assertArrayEquals(new int[] { 2, 7, 9, 11, 13, 16, 17, 18, 19 }, java.util.Arrays.copyOf(ends, count));
        // Only the five emoji sequences after the first cluster count as emoji.
        assertArrayEquals(new boolean[] { false, true, true, true, true, true, false, false, false }, java.util.Arrays.copyOf(emoji, count));
        // A text presentation selector keeps a pictograph as text.
        assertFalse(UnicodeClusters.isEmojiCluster(new int[] { 0x2764, 0xFE0E }, 0, 2));
    }

    @Test
    void openTypeTablesReadTheFontMetrics() throws Exception {
        OpenTypeTables tables = OpenTypeTables.parse(Files.readAllBytes(DEJAVU));
        assertNotNull(tables);
        assertTrue(tables.has("glyf") && !tables.has("CFF "));
        assertEquals(2048, tables.unitsPerEm());
        assertEquals(1901, tables.ascender());
        assertEquals(-483, tables.descender());
        assertEquals(6253, tables.numGlyphs());
        // Glyph 36 is 'A' (1401 units); glyphs past the metrics reuse the last advance.
        assertEquals(1401, tables.advanceWidth(36));
        assertEquals(tables.advanceWidth(6252), tables.advanceWidth(100000));
        assertNull(OpenTypeTables.parse(new byte[8]));
    }

    @Test
    void colorGlyphsAreFoundInBitmapAndLayerTables() throws Exception {
        OpenTypeTables tables = OpenTypeTables.parse(Files.readAllBytes(NOTO_EMOJI));
        ColorGlyphReader reader = ColorGlyphReader.create(tables);
        assertNotNull(reader);
        // Glyph 883 is U+1F600 in this font; glyph 0 has no image.
        assertTrue(reader.hasColorGlyph(883));
        assertFalse(reader.hasColorGlyph(0));
        // Asked for size 16, the reader returns the bitmap stored at 109 pixels per em. Decoding
        // it with ImageIO shows that the data is a whole image.
        ColorGlyphReader.EmbeddedBitmap bitmap = reader.findBitmap(883, 16.0F);
        assertEquals(109, bitmap.ppem());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bitmap.imageData()));
        assertEquals(136, image.getWidth());
        assertEquals(128, image.getHeight());
        // A font without color glyph data gives no reader.
        assertNull(ColorGlyphReader.create(OpenTypeTables.parse(Files.readAllBytes(DEJAVU))));

        // COLR/CPAL: glyph 5 is drawn as glyph 7 in palette colour 1 and glyph 8 in the foreground colour.
        ByteBuffer colr = ByteBuffer.allocate(30);
        // COLR version 0 header: one base glyph record at offset 14, layer records at offset 20,
        // and two layers in all.
        colr.putShort(0, (short) 0).putShort(2, (short) 1).putInt(4, 14).putInt(8, 20).putShort(12, (short) 2);
        // Base glyph 5 starts at layer 0 and has 2 layers.
        colr.putShort(14, (short) 5).putShort(16, (short) 0).putShort(18, (short) 2);
        // Each layer record pairs a glyph with a palette index, and 0xFFFF selects the foreground
        // color.
        colr.putShort(20, (short) 7).putShort(22, (short) 1).putShort(24, (short) 8).putShort(26, (short) 0xFFFF);
        ByteBuffer cpal = ByteBuffer.allocate(22);
        // CPAL header: 2 entries in 1 palette, 2 color records at offset 14, with palette 0
        // starting at record 0.
        cpal.putShort(2, (short) 2).putShort(4, (short) 1).putShort(6, (short) 2).putInt(8, 14).putShort(12, (short) 0);
        // Record 1, at bytes 18 to 21, is stored as blue, green, red and alpha, so it reads back
        // as ARGB 0x80102030.
        cpal.put(18, (byte) 0x30).put(19, (byte) 0x20).put(20, (byte) 0x10).put(21, (byte) 0x80);
        ColorGlyphReader layers = ColorGlyphReader.create(OpenTypeTables.parse(font(colr.array(), cpal.array())));
        // findLayers returns flat pairs of glyph and color in layer order, and the foreground
        // color comes back as opaque white.
        assertArrayEquals(new int[] { 7, 0x80102030, 8, 0xFFFFFFFF }, layers.findLayers(5));
        // Glyph 6 has no base record.
        assertNull(layers.findLayers(6));
        assertTrue(layers.hasColorGlyph(5));
    }

    /** A font file holding only a COLR and a CPAL table. */
    private static byte[] font(byte[] colr, byte[] cpal) {
        ByteBuffer font = ByteBuffer.allocate(44 + colr.length + cpal.length);
        // sfnt header: version 1.0 and 2 tables, with the table records starting at 12.
        font.putInt(0, 0x00010000).putShort(4, (short) 2);
        // Each record is 16 bytes of tag, checksum, offset and length. The two records therefore
        // end at 44, where the COLR data begins, and CPAL follows it.
        font.putInt(12, OpenTypeTables.tag("COLR")).putInt(20, 44).putInt(24, colr.length);
        font.putInt(28, OpenTypeTables.tag("CPAL")).putInt(36, 44 + colr.length).putInt(40, cpal.length);
        font.put(44, colr).put(44 + colr.length, cpal);
        return font.array();
    }

    @Test
    void atlasPackerFillsShelvesByBestFit() {
        SmoothAtlasPacker packer = new SmoothAtlasPacker(32, 32);
        // Positions come packed in a long and are read back with x and y.
        long first = packer.allocate(10, 10);
        assertEquals(0, SmoothAtlasPacker.x(first));
        assertEquals(0, SmoothAtlasPacker.y(first));
        // A 10-high glyph opened a 12-high shelf; a 20-high one opens the next shelf below it.
        long tall = packer.allocate(10, 20);
        assertEquals(12, SmoothAtlasPacker.y(tall));
        // The 9-high glyph goes beside the first one on the 12-high shelf rather than on the
        // taller shelf.
        long second = packer.allocate(10, 9);
        assertEquals(10, SmoothAtlasPacker.x(second));
        assertEquals(0, SmoothAtlasPacker.y(second));
        // Only 32 - 20 = 12 pixels of the first shelf's width are left; 13 opens nothing either.
        assertEquals(SmoothAtlasPacker.NO_SPACE, packer.allocate(13, 10));
        // This glyph is wider than the atlas.
        assertEquals(SmoothAtlasPacker.NO_SPACE, packer.allocate(33, 1));
        packer.reset();
        // After reset the whole atlas is free again, and a position of 0,0 packs to 0.
        assertEquals(0L, packer.allocate(32, 32));
    }

}
