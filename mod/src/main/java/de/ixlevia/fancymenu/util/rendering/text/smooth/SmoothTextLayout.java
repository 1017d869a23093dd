package de.ixlevia.fancymenu.util.rendering.text.smooth;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable result of the measuring pass: placed glyph ids, caret stops, and
 * decoration segments, all in size-independent em coordinates.
 *
 * <p>Glyph layout SoA:</p>
 * <ul>
 *     <li>{@code glyphIds}      - glyph id</li>
 *     <li>{@code glyphSources}  - {@link SmoothFont} source table index the glyph resolved from</li>
 *     <li>{@code glyphFlags}    - {@link #GLYPH_BOLD} | {@link #GLYPH_ITALIC} |
 *   {@link #GLYPH_COLOR} | {@link #GLYPH_OBFUSCATED}</li>
 *     <li>{@code glyphX}        - pen x in em units from the line start</li>
 *     <li>{@code glyphLines}    - line index (y position is derived at render time)</li>
 *     <li>{@code glyphStyles}   - color operation, see {@link SmoothStyledText}</li>
 *     <li>{@code glyphAdvances} - em width; used to pick replacements for obfuscated glyphs</li>
 * </ul>
 *
 * <p>Decoration segments SoA:</p>
 * <ul>
 *     <li>{@code decorationStarts} + {@code decorationEnds} - x span in em units</li>
 *     <li>{@code decorationLines}  - line index</li>
 *     <li>{@code decorationStyles} - color operation</li>
 *     <li>{@code decorationKinds}  - {@link #DECORATION_UNDERLINE} or {@link #DECORATION_STRIKETHROUGH}</li>
 * </ul>
 *
 * <p>Carets: {@code carets[i]} is the caret x of codepoint boundary {@code i}
 * (0..codepointCount) in the same em coordinate space.</p>
 */
final class SmoothTextLayout {

    /** {@link #glyphFlags} bit: the glyph is rendered bold. */
    static final byte GLYPH_BOLD = 1;
    /** {@link #glyphFlags} bit: the glyph is rendered italic. */
    static final byte GLYPH_ITALIC = 2;
    /** {@link #glyphFlags} bit: the glyph is a color glyph and renders with its own pixels. */
    static final byte GLYPH_COLOR = 4;
    /** {@link #glyphFlags} bit: the glyph is replaced by a random glyph of the same advance on each mesh build. */
    static final byte GLYPH_OBFUSCATED = 8;

    /** {@link #decorationKinds} value: horizontal stroke under the glyphs. */
    static final byte DECORATION_UNDERLINE = 1;
    /** {@link #decorationKinds} value: horizontal stroke through the glyphs. */
    static final byte DECORATION_STRIKETHROUGH = 2;

    /**
     * The two shared empty layouts differ only in lineCount: 0 for EMPTY, 1 for EMPTY_LINE. Both
     * have a single caret slot, set to NaN.
     */
    static final SmoothTextLayout EMPTY = new Builder(0).build(0.0F, 0);
    static final SmoothTextLayout EMPTY_LINE = new Builder(0).build(0.0F, 1);

    final float width;
    final int lineCount;

    final int glyphCount;
    final int[] glyphIds;
    final byte[] glyphSources;
    final byte[] glyphFlags;
    final float[] glyphX;
    final int[] glyphLines;
    final int[] glyphStyles;
    final float[] glyphAdvances;

    final int decorationCount;
    final float[] decorationStarts;
    final float[] decorationEnds;
    final int[] decorationLines;
    final int[] decorationStyles;
    final byte[] decorationKinds;

    /** Caret x per codepoint boundary, length codepointCount + 1; NaN marks boundaries with no stop. */
    final float[] carets;

    private SmoothTextLayout(@NotNull Builder builder, float width, int lineCount) {
        this.width = width;
        this.lineCount = lineCount;

        this.glyphCount = builder.glyphCount;
        // The copies are trimmed to glyphCount, so every glyph array here has length glyphCount.
        // Later adds on the builder never reach this layout.
        this.glyphIds = Arrays.copyOf(builder.glyphIds, builder.glyphCount);
        this.glyphSources = Arrays.copyOf(builder.glyphSources, builder.glyphCount);
        this.glyphFlags = Arrays.copyOf(builder.glyphFlags, builder.glyphCount);
        this.glyphX = Arrays.copyOf(builder.glyphX, builder.glyphCount);
        this.glyphLines = Arrays.copyOf(builder.glyphLines, builder.glyphCount);
        this.glyphStyles = Arrays.copyOf(builder.glyphStyles, builder.glyphCount);
        this.glyphAdvances = Arrays.copyOf(builder.glyphAdvances, builder.glyphCount);

        this.decorationCount = builder.decorationCount;
        this.decorationStarts = Arrays.copyOf(builder.decorationStarts, builder.decorationCount);
        this.decorationEnds = Arrays.copyOf(builder.decorationEnds, builder.decorationCount);
        this.decorationLines = Arrays.copyOf(builder.decorationLines, builder.decorationCount);
        this.decorationStyles = Arrays.copyOf(builder.decorationStyles, builder.decorationCount);
        this.decorationKinds = Arrays.copyOf(builder.decorationKinds, builder.decorationCount);

        // The caret array is shared with the builder, not copied. Later setCaret calls on the
        // builder change this layout's carets, and its length is already exactly codepointCount +
        // 1.
        this.carets = builder.carets;
    }

    /**
     * Accumulator for placed glyphs, decoration segments and carets; grows as needed.
     */
    static final class Builder {

        private int glyphCount;
        private int[] glyphIds = new int[16];
        private byte[] glyphSources = new byte[16];
        private byte[] glyphFlags = new byte[16];
        private float[] glyphX = new float[16];
        private int[] glyphLines = new int[16];
        private int[] glyphStyles = new int[16];
        private float[] glyphAdvances = new float[16];

        private int decorationCount;
        private float[] decorationStarts = new float[4];
        private float[] decorationEnds = new float[4];
        private int[] decorationLines = new int[4];
        private int[] decorationStyles = new int[4];
        private byte[] decorationKinds = new byte[4];

        private final float[] carets;

        /**
         * Every boundary starts as NaN ("no stop"). A codepointCount below -1 throws
         * NegativeArraySizeException.
         */
        Builder(int codepointCount) {
            this.carets = new float[codepointCount + 1];
            Arrays.fill(this.carets, Float.NaN);
        }

        void addGlyph(int glyphId, int source, byte flags, float x, int line, int style, float advance) {
            // All seven arrays grow together, so index i is valid in each. The capacity starts at
            // 16, so doubling never yields 0: it goes 16, 32, 64 and so on.
            if (this.glyphCount == this.glyphIds.length) {
                int capacity = this.glyphCount * 2;
                this.glyphIds = Arrays.copyOf(this.glyphIds, capacity);
                this.glyphSources = Arrays.copyOf(this.glyphSources, capacity);
                this.glyphFlags = Arrays.copyOf(this.glyphFlags, capacity);
                this.glyphX = Arrays.copyOf(this.glyphX, capacity);
                this.glyphLines = Arrays.copyOf(this.glyphLines, capacity);
                this.glyphStyles = Arrays.copyOf(this.glyphStyles, capacity);
                this.glyphAdvances = Arrays.copyOf(this.glyphAdvances, capacity);
            }
            int i = this.glyphCount++;
            this.glyphIds[i] = glyphId;
            // Stored as a byte, so a source index must stay within 0..127. Larger values wrap to
            // negative numbers when they are read back.
            this.glyphSources[i] = (byte) source;
            this.glyphFlags[i] = flags;
            this.glyphX[i] = x;
            this.glyphLines[i] = line;
            this.glyphStyles[i] = style;
            this.glyphAdvances[i] = advance;
        }

        void addDecoration(byte kind, float start, float end, int line, int style) {
            // Zero-width and reversed spans are dropped, so every stored segment has end > start
            // unless an input is NaN.
            if (end <= start) return;
            // The capacity starts at 4 and doubles to 8, 16 and so on.
            if (this.decorationCount == this.decorationStarts.length) {
                int capacity = this.decorationCount * 2;
                this.decorationStarts = Arrays.copyOf(this.decorationStarts, capacity);
                this.decorationEnds = Arrays.copyOf(this.decorationEnds, capacity);
                this.decorationLines = Arrays.copyOf(this.decorationLines, capacity);
                this.decorationStyles = Arrays.copyOf(this.decorationStyles, capacity);
                this.decorationKinds = Arrays.copyOf(this.decorationKinds, capacity);
            }
            int i = this.decorationCount++;
            this.decorationKinds[i] = kind;
            this.decorationStarts[i] = start;
            this.decorationEnds[i] = end;
            this.decorationLines[i] = line;
            this.decorationStyles[i] = style;
        }

        /**
         * The index must be in 0..codepointCount or the array access throws. A repeated call
         * overwrites the earlier stop.
         */
        void setCaret(int codepointIndex, float x) {
            this.carets[codepointIndex] = x;
        }

        /**
         * Returns NaN for a boundary that has no stop.
         */
        float caret(int codepointIndex) {
            return this.carets[codepointIndex];
        }

        @NotNull
        SmoothTextLayout build(float width, int lineCount) {
            // Each call copies the current glyphs and decorations but shares the caret array.
            return new SmoothTextLayout(this, width, lineCount);
        }

    }

}
