/*
 * Holds one font of the smooth text renderer: an ordered list of font sources, one glyph atlas
 * shared by all of them, a least-recently-used cache of shaped layouts and a cache of icon
 * outlines. Shaping goes through layout, which hands this font to SmoothTextShaper; resolveSource
 * picks the source for each cluster and packs the source index together with a missing flag in bit
 * 8. Metrics are read once, on first use, from source 0 and stored in em. Every getter multiplies
 * them by the caller's size, so the results come out in the units of the size passed in.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A font of the smooth text renderer: its font files in fallback order, one glyph atlas for all of
 * them, and the shaped layouts of the texts drawn with it.
 *
 * <p>The first source is the main font; it gives the metrics and draws the '?' that stands in for
 * characters no source has. Sources marked as emoji fallback are only used for emoji clusters.</p>
 */
public final class SmoothFont {

    /** The flag {@link #resolveSource} sets when no source can display the codepoint. */
    private static final int MISSING = 0x100;

    /** The layouts kept per font; the least recently used one is dropped past this. */
    private static final int MAX_CACHED_LAYOUTS = 512;

    /** Color glyphs are drawn at the text's em size. */
    private static final float COLOR_GLYPH_SCALE = 1.0F;

    /** Used when the main font can't be read: 80% of the em above the baseline, 20% below. */
    private static final Metrics FALLBACK_METRICS = new Metrics(0.8F, 0.2F, 0.0F, 0.1F, 0.05F, -0.3F, 0.05F, 0.7F);

    /**
     * Fallback order: index 0 is the main source, and the ints that resolveSource and iconGlyph
     * return index into this array.
     */
    private final SmoothFontSource[] sources;
    private final SmoothGlyphAtlas atlas;
    /**
     * Reused by every layoutLegacy call; on a miss, layout stores a copy as the cache key, so
     * refilling this buffer never changes a cached key.
     */
    private final SmoothStyledText legacyScratch = new SmoothStyledText(64);
    /**
     * Access-ordered map: every get moves a hit to the end. removeEldestEntry therefore drops the
     * least recently used layout as soon as a put brings the size to 513.
     */
    private final Map<SmoothStyledText, SmoothTextLayout> layouts = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SmoothStyledText, SmoothTextLayout> eldest) {
            return this.size() > MAX_CACHED_LAYOUTS;
        }
    };
    /**
     * Misses are cached as null values too, which is why iconGlyph checks containsKey before get.
     */
    private final Int2ObjectOpenHashMap<IconGlyph> icons = new Int2ObjectOpenHashMap<>();
    /**
     * Filled on first use by metrics() and never recomputed, even when it fell back to
     * FALLBACK_METRICS.
     */
    @Nullable
    private Metrics metrics;

    SmoothFont(@NotNull String name, @NotNull List<SmoothFontSource> sources) {
        this.sources = sources.toArray(new SmoothFontSource[0]);
        this.atlas = new SmoothGlyphAtlas(name, SmoothGlyphAtlas.DEFAULT_PAGE_SIZE);
        // The files are read in the background, so the first text drawn waits less.
        for (SmoothFontSource source : this.sources) {
            source.preloadAsync();
        }
    }

    /** The cached layout of the text, shaped on first use. */
    @NotNull
    SmoothTextLayout layout(@NotNull SmoothStyledText text) {
        SmoothTextLayout layout = this.layouts.get(text);
        if (layout == null) {
            // Shaping runs only on a miss; the result stays cached until it is evicted or
            // clearLayoutCache empties the map.
            layout = SmoothTextShaper.shape(this, text);
            // The caller's text is a reused buffer, so the key is a copy.
            this.layouts.put(text.copy(), layout);
        }
        return layout;
    }

    /** The layout of a string with legacy formatting codes. */
    @NotNull
    SmoothTextLayout layoutLegacy(@NotNull String text, boolean multiline) {
        // The shared buffer is reset, filled from the string and then looked up like any other
        // styled text.
        return this.layout(this.legacyScratch.reset(multiline).appendLegacy(text));
    }

    void clearLayoutCache() {
        this.layouts.clear();
    }

    @NotNull
    SmoothFontSource source(int index) {
        return this.sources[index];
    }

    @NotNull
    SmoothGlyphAtlas atlas() {
        return this.atlas;
    }

    /**
     * The source a cluster starting with the codepoint is shaped with: for emoji the first source
     * that draws it in color, else the first text source that has it. Without one, source 0 with
     * the missing flag (bit 8).
     */
    int resolveSource(int codepoint, boolean emoji) {
        // Emoji clusters first try every source for a colour glyph, whether or not it is marked as
        // emoji fallback; if none has one, they fall through to the text-only search.
        if (emoji) {
            for (int i = 0; i < this.sources.length; i++) {
                if (this.sources[i].displaysAsColor(codepoint)) {
                    return i;
                }
            }
        }
        return this.resolveTextSource(codepoint);
    }

    /** The first source that is no emoji fallback and has the codepoint, else source 0 marked missing. */
    int resolveTextSource(int codepoint) {
        for (int i = 0; i < this.sources.length; i++) {
            if (!this.sources[i].emojiFallback && this.sources[i].canDisplay(codepoint)) {
                return i;
            }
        }
        // MISSING has its low eight bits zero, so masking off bit 8 leaves index 0, the main
        // source.
        return MISSING;
    }

    /** The outline of the codepoint's glyph as an icon, or null when no text source has it or it has no ink. */
    @Nullable
    IconGlyph iconGlyph(int codepoint) {
        // A null value is a cached miss, so containsKey, not a null check on get, decides whether
        // the lookup was already done.
        if (this.icons.containsKey(codepoint)) {
            return this.icons.get(codepoint);
        }
        IconGlyph icon = null;
        int source = this.resolveTextSource(codepoint);
        // Only a resolved source whose get() returns non-null is laid out; a missing codepoint or
        // a null from get() leads to a cached null.
        SmoothFontSource.Loaded loaded = ((source & MISSING) == 0) ? this.sources[source].get() : null;
        if (loaded != null) {
            GlyphVector vector = loaded.layoutFont(0).createGlyphVector(SmoothFontSource.RENDER_CONTEXT, Character.toChars(codepoint));
            Shape outline = vector.getGlyphOutline(0);
            Rectangle2D bounds = outline.getBounds2D();
            // Dividing the bounds by LAYOUT_SIZE turns layout font units into em; the outline
            // itself is kept unscaled.
            float em = SmoothFontSource.LAYOUT_SIZE;
            // An empty bounding box, as for a space, means no ink, so the icon stays null.
            if (!bounds.isEmpty()) {
                icon = new IconGlyph(source, vector.getGlyphCode(0), outline, (float) bounds.getMinX() / em,
                        (float) bounds.getMinY() / em, (float) bounds.getWidth() / em, (float) bounds.getHeight() / em);
            }
        }
        // The result is stored even when it is null, so each codepoint is laid out at most once.
        this.icons.put(codepoint, icon);
        return icon;
    }

    float colorGlyphScale() {
        return COLOR_GLYPH_SCALE;
    }

    /** The height of a capital letter above the baseline, in em. */
    float capHeightEm() {
        return this.metrics().capHeight;
    }

    public float getAscent(float size) {
        return this.metrics().ascent * size;
    }

    public float getDescent(float size) {
        return this.metrics().descent * size;
    }

    /** The space above the ascent: half the line gap, so the text sits in the middle of its line. */
    public float getYOffset(float size) {
        return this.metrics().lineGap * 0.5F * size;
    }

    public float getLineHeight(float size) {
        Metrics metrics = this.metrics();
        // Ascent plus descent plus line gap: with the fallback metrics at size 9 this is (0.8 +
        // 0.2 + 0) × 9 = 9.
        return (metrics.ascent + metrics.descent + metrics.lineGap) * size;
    }

    /** The top of the underline, below the baseline. */
    public float getUnderlineOffset(float size) {
        return this.metrics().underlineOffset * size;
    }

    public float getUnderlineThickness(float size) {
        return this.metrics().underlineThickness * size;
    }

    /** The top of the strikethrough line, above the baseline (negative). */
    public float getStrikethroughOffset(float size) {
        return this.metrics().strikethroughOffset * size;
    }

    public float getStrikethroughThickness(float size) {
        return this.metrics().strikethroughThickness * size;
    }

    @NotNull
    private Metrics metrics() {
        // Source 0 alone decides the metrics, even when other sources draw some of the glyphs. If
        // its get() yields null, the fixed fallback is stored and kept for good.
        if (this.metrics == null) {
            SmoothFontSource.Loaded main = this.sources[0].get();
            this.metrics = (main != null) ? Metrics.of(main.layoutFont(0)) : FALLBACK_METRICS;
        }
        return this.metrics;
    }

    /** An outline glyph drawn as an icon. The outline is in layout font units, the rest in em. */
    record IconGlyph(int source, int glyphId, @NotNull Shape outline, float minX, float minY, float inkWidth, float inkHeight) {
    }

    /** Font metrics in em, offsets y-down from the baseline; the line offsets are their top edges. */
    private record Metrics(float ascent, float descent, float lineGap, float underlineOffset, float underlineThickness,
                           float strikethroughOffset, float strikethroughThickness, float capHeight) {

        static Metrics of(@NotNull Font layoutFont) {
            float em = SmoothFontSource.LAYOUT_SIZE;
            // Java's line metrics are y-down from the baseline, so the underline offset is
            // positive and the strikethrough offset is negative.
            LineMetrics line = layoutFont.getLineMetrics("Hg", SmoothFontSource.RENDER_CONTEXT);
            // Visual bounds are y-down, so the top of the 'H' has a negative minY; negating it
            // gives the cap height above the baseline.
            float capHeight = (float) -layoutFont.createGlyphVector(SmoothFontSource.RENDER_CONTEXT, "H").getVisualBounds().getMinY();
            // Half the thickness is subtracted from each offset to get the top edge of the line.
            // Example: an offset of 0.1 em with a thickness of 0.05 em gives a top edge at 0.075
            // em. Every value is divided by LAYOUT_SIZE, which turns it into em.
            return new Metrics(line.getAscent() / em, line.getDescent() / em, line.getLeading() / em,
                    (line.getUnderlineOffset() - line.getUnderlineThickness() / 2.0F) / em, line.getUnderlineThickness() / em,
                    (line.getStrikethroughOffset() - line.getStrikethroughThickness() / 2.0F) / em,
                    line.getStrikethroughThickness() / em, capHeight / em);
        }
    }

}
