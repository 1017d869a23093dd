/*
 * Turns a SmoothStyledText into a SmoothTextLayout using Java2D glyph layout. shape splits the
 * codepoints into lines at '\n' when multiline is on. For each line, a first pass groups the
 * codepoints into Unicode clusters and resolves a font source for each cluster. A second pass cuts
 * the line into runs that share one source and one bold/italic style; color emoji clusters are
 * shaped on their own and fall back to the text source. Each run is laid out as a GlyphVector, its
 * glyphs are appended with flags, and a caret is recorded per cluster; underline and strikethrough
 * spans are then derived from those carets. The pen and line counters advance across runs and
 * lines, so each shaper instance shapes its text once.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/** Shapes logical text into lines, glyph positions, hit-test caret advances, and decoration spans. */
final class SmoothTextShaper {

    private final SmoothFont font;
    private final SmoothStyledText text;
    /**
     * The text's own codepoint buffer; only indices below text.length() are read.
     */
    private final int[] codepoints;

    private final SmoothTextLayout.Builder layout;
    /**
     * Per-index cluster tables. clusterEnds, clusterSources and clusterEmoji are filled only at
     * cluster start indices, while clusterStartOf is filled for every index.
     */
    private final int[] clusterEnds;
    private final int[] clusterSources;
    private final boolean[] clusterEmoji;
    private final int[] clusterStartOf;

    /**
     * UTF-16 scratch for the current run, grown by doubling. charCodepoints maps each char back to
     * the codepoint index it came from.
     */
    private char[] chars = new char[32];
    private int[] charCodepoints = new int[32];

    /**
     * line is the index of the line being shaped; pen is the x advance within that line in size-1
     * units, reset at each line start.
     */
    private int line;
    private float pen;

    private SmoothTextShaper(@NotNull SmoothFont font, @NotNull SmoothStyledText text) {
        this.font = font;
        this.text = text;
        this.codepoints = text.codepointBuffer();
        int length = text.length();
        this.layout = new SmoothTextLayout.Builder(length);
        this.clusterEnds = new int[length];
        this.clusterSources = new int[length];
        this.clusterEmoji = new boolean[length];
        this.clusterStartOf = new int[length];
    }

    static @NotNull SmoothTextLayout shape(@NotNull SmoothFont font, @NotNull SmoothStyledText text) {
        if (text.length() == 0) {
            return SmoothTextLayout.EMPTY;
        }
        return new SmoothTextShaper(font, text).shapeAll();
    }

    private @NotNull SmoothTextLayout shapeAll() {
        int length = text.length();
        boolean multiline = text.multiline();
        float maxWidth = 0.0F;
        int lineStart = 0;
        // The loop runs up to i == length inclusive so that the last line, or a text with no
        // breaks at all, is shaped too.
        for (int i = 0; i <= length; i++) {
            // Without multiline, '\n' stays inside the line and is shaped as a space by
            // displayedCodepoint.
            if (i < length && (!multiline || codepoints[i] != '\n')) {
                continue;
            }
            maxWidth = Math.max(maxWidth, shapeLine(lineStart, i));
            if (i < length) {
                line++;
                lineStart = i + 1;
            }
        }
        // The line count is breaks + 1, so "ab\ncd" shapes [0,2) and [3,5) into 2 lines, and a
        // trailing '\n' adds an empty last line.
        return layout.build(maxWidth, this.line + 1);
    }

    private float shapeLine(int start, int end) {
        pen = 0.0F;

        // First pass: partition the line into clusters and resolve each cluster's source from its
        // first displayed codepoint.
        for (int c = start; c < end;) {
            int clusterEnd = UnicodeClusters.clusterEnd(codepoints, c, end);
            boolean emoji = UnicodeClusters.isEmojiCluster(codepoints, c, clusterEnd);
            clusterEnds[c] = clusterEnd;
            clusterEmoji[c] = emoji;
            clusterSources[c] = font.resolveSource(displayedCodepoint(c), emoji);
            for (int i = c; i < clusterEnd; i++) {
                clusterStartOf[i] = c;
            }
            c = clusterEnd;
        }

        for (int c = start; c < end;) {
            int resolved = clusterSources[c];
            int styleIndex = styleIndex(text.styleAt(c));

            // A color emoji cluster is first shaped strictly with style 0; if that fails, it is
            // reshaped with the text source and the real style.
            if (clusterEmoji[c] && isColorSource(resolved)) {
                int emojiClusterEnd = clusterEnds[c];
                if (!shapeRun(c, emojiClusterEnd, resolved, 0, true)) {
                    shapeRun(c, emojiClusterEnd, font.resolveTextSource(displayedCodepoint(c)), styleIndex, false);
                }
                c = emojiClusterEnd;
                continue;
            }

            int runEnd = clusterEnds[c];
            // Extends the run cluster by cluster while source and style match, stopping before a
            // color emoji cluster so it gets its own strict run. runEnd always lands on a cluster
            // start, so clusterEnds[runEnd] is filled.
            while (runEnd < end && clusterSources[runEnd] == resolved
                    && styleIndex(text.styleAt(runEnd)) == styleIndex
                    && !(clusterEmoji[runEnd] && isColorSource(resolved))) {
                runEnd = clusterEnds[runEnd];
            }
            shapeRun(c, runEnd, resolved, styleIndex, false);
            c = runEnd;
        }

        // The caret at the line end is the final pen, so the carets have an entry just past the
        // last cluster.
        layout.setCaret(end, pen);
        addDecorations(start, end);
        return pen;
    }

    /**
     * Shapes one run that uses a single font source and style. In strict emoji mode the run fails
     * when an outline-less color font cannot draw every visible glyph as a color glyph.
     */
    private boolean shapeRun(int start, int end, int resolvedSource, int styleIndex, boolean strictEmoji) {
        // The resolved source packs the source index in the low 8 bits and a missing flag in bit
        // 0x100.
        int sourceIndex = resolvedSource & 0xFF;
        boolean missing = (resolvedSource & 0x100) != 0;
        SmoothFontSource.Loaded loaded = font.source(sourceIndex).get();
        // Returns false when the source is not loaded; non-strict callers ignore the result, so
        // the run then adds no glyphs and does not advance the pen.
        if (loaded == null) {
            return false;
        }

        int charCount = fillChars(start, end, missing);
        Font layoutFont = loaded.layoutFont(styleIndex);
        GlyphVector vector = layoutFont.layoutGlyphVector(SmoothFontSource.RENDER_CONTEXT,
                this.chars, 0, charCount, Font.LAYOUT_LEFT_TO_RIGHT);

        int glyphCount = vector.getNumGlyphs();
        int[] glyphCodes = vector.getGlyphCodes(0, glyphCount, null);
        // Glyph char indices point into chars; charCodepoints turns them into codepoint indices.
        int[] glyphChars = vector.getGlyphCharIndices(0, glyphCount, null);
        boolean colorFont = loaded.colorGlyphs != null;

        // Glyph codes 0xFFFE and above are invisible.
        if (strictEmoji && colorFont && !loaded.hasOutlines) {
            for (int glyph : glyphCodes) {
                if (glyph < SmoothFontSource.FIRST_INVISIBLE_GLYPH && !loaded.isColorGlyph(glyph)) {
                    return false;
                }
            }
        }

        // Color fonts are positioned with their table advances instead of Java2D glyph positions.
        float[] positions = colorFont ? null : vector.getGlyphPositions(0, glyphCount + 1, null);
        float colorScale = font.colorGlyphScale();
        float runPen = 0.0F;

        for (int g = 0; g < glyphCount; g++) {
            int glyph = glyphCodes[g];
            int codepointIndex = charCodepoints[glyphChars[g]];
            boolean invisible = glyph >= SmoothFontSource.FIRST_INVISIBLE_GLYPH;
            boolean colorGlyph = !invisible && colorFont && loaded.isColorGlyph(glyph);
            float x;
            float advance;

            if (positions != null) {
                // Java2D positions are divided by the layout size; a position of 320 gives x = 5.
                x = positions[g * 2] / SmoothFontSource.LAYOUT_SIZE;
                advance = (positions[(g + 1) * 2] - positions[g * 2]) / SmoothFontSource.LAYOUT_SIZE;
            } else {
                x = runPen;
                // Invisible glyphs take no space, and color glyphs are scaled by the font's color
                // glyph scale.
                advance = invisible ? 0.0F : loaded.tableAdvance(glyph) * (colorGlyph ? colorScale : 1.0F);
                runPen += advance;
            }

            int clusterStart = clusterStartOf[codepointIndex];
            // NaN means this cluster has no caret yet.
            float caret = layout.caret(clusterStart);
            // A cluster's caret is the leftmost position of its glyphs.
            if (Float.isNaN(caret) || pen + x < caret) {
                layout.setCaret(clusterStart, pen + x);
            }

            if (invisible) {
                continue;
            }

            int style = text.styleAt(codepointIndex);
            byte flags = 0;
            // A color glyph gets GLYPH_COLOR only, never the style-derived bold, italic or obfuscated flags.
            if (colorGlyph) {
                flags |= SmoothTextLayout.GLYPH_COLOR;
            } else {
                if ((styleIndex & 1) != 0) {
                    flags |= SmoothTextLayout.GLYPH_BOLD;
                }
                if ((styleIndex & 2) != 0) {
                    flags |= SmoothTextLayout.GLYPH_ITALIC;
                }
                // Spaces never get GLYPH_OBFUSCATED.
                if ((style & SmoothStyledText.OBFUSCATED) != 0 && codepoints[codepointIndex] != ' ') {
                    flags |= SmoothTextLayout.GLYPH_OBFUSCATED;
                }
            }
            // Glyph x is pen + x, so it is relative to the line start.
            layout.addGlyph(glyph, sourceIndex, flags, pen + x, line, style, advance);
        }

        // The run advance comes from the end position in Java2D mode, or from the summed table
        // advances.
        float runAdvance = positions != null ? positions[glyphCount * 2] / SmoothFontSource.LAYOUT_SIZE : runPen;
        float nextCaret = pen + runAdvance;
        // Walks back over cluster starts; a cluster that got no glyph takes the caret of the next
        // cluster to its right, or the run end. For clusters 0, 1, 2 where 1 got nothing, caret(1)
        // = caret(2).
        for (int c = end; c > start;) {
            c = clusterStartOf[c - 1];
            float caret = layout.caret(c);
            if (Float.isNaN(caret)) {
                layout.setCaret(c, nextCaret);
            } else {
                nextCaret = caret;
            }
        }
        pen += runAdvance;
        return true;
    }

    private int fillChars(int start, int end, boolean missing) {
        int charCount = 0;
        for (int i = start; i < end; i++) {
            // Makes room for a surrogate pair, the most a single codepoint can write.
            if (charCount + 2 > chars.length) {
                chars = Arrays.copyOf(chars, chars.length * 2);
                charCodepoints = Arrays.copyOf(charCodepoints, chars.length);
            }
            // A missing source writes a single '?' for the whole cluster; the jump below skips the
            // rest of it.
            int codepoint = missing ? '?' : displayedCodepoint(i);
            int written = Character.toChars(codepoint, chars, charCount);
            for (int k = 0; k < written; k++) {
                charCodepoints[charCount + k] = i;
            }
            charCount += written;

            if (missing) {
                // Set to the cluster's last index so that the loop's i++ lands on the next cluster
                // start.
                i = clusterEnds[clusterStartOf[i]] - 1;
            }
        }
        return charCount;
    }

    private int displayedCodepoint(int index) {
        int codepoint = codepoints[index];
        // Line breaks are shaped as spaces.
        return codepoint == '\n' ? ' ' : codepoint;
    }

    private boolean isColorSource(int resolvedSource) {
        // Only the low 8 bits (the source index) matter here; the missing flag is ignored.
        SmoothFontSource.Loaded source = font.source(resolvedSource & 0xFF).get();
        return source != null && source.colorGlyphs != null;
    }

    private void addDecorations(int start, int end) {
        addDecorations(start, end, SmoothStyledText.UNDERLINE, SmoothTextLayout.DECORATION_UNDERLINE);
        addDecorations(start, end, SmoothStyledText.STRIKETHROUGH, SmoothTextLayout.DECORATION_STRIKETHROUGH);
    }

    private void addDecorations(int start, int end, int styleFlag, byte kind) {
        // A segment also breaks where the style bits selected by colorMask change, even while the
        // decoration continues.
        int colorMask = 0x1FFFFFF;
        float segmentStart = Float.NaN;
        int segmentStyle = 0;

        // Styles are checked only at cluster starts, so a cluster counts as decorated by its first
        // codepoint.
        for (int c = start; c < end; c = clusterEnds[c]) {
            int style = text.styleAt(c);
            boolean decorated = (style & styleFlag) != 0;
            boolean sameColor = (style & colorMask) == (segmentStyle & colorMask);

            if (!Float.isNaN(segmentStart) && (!decorated || !sameColor)) {
                // A segment runs from the caret of its first decorated cluster to the caret of the
                // cluster that ends it; an open segment closes at the line-end caret.
                layout.addDecoration(kind, segmentStart, layout.caret(c), line, segmentStyle);
                segmentStart = Float.NaN;
            }
            if (decorated && Float.isNaN(segmentStart)) {
                segmentStart = layout.caret(c);
                segmentStyle = style;
            }
        }
        if (!Float.isNaN(segmentStart)) {
            layout.addDecoration(kind, segmentStart, layout.caret(end), line, segmentStyle);
        }
    }

    /**
     * Bit 0 is bold and bit 1 is italic, giving 0 to 3; this index selects the layout font and
     * sets the glyph flags.
     */
    static int styleIndex(int style) {
        return ((style & SmoothStyledText.BOLD) != 0 ? 1 : 0) | ((style & SmoothStyledText.ITALIC) != 0 ? 2 : 0);
    }
}
