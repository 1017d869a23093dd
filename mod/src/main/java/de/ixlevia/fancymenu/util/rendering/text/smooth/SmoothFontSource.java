package de.ixlevia.fancymenu.util.rendering.text.smooth;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single font file, read lazily.
 */
final class SmoothFontSource {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The AWT size at which the layout copy is derived. */
    static final float LAYOUT_SIZE = 64.0F;

    /** Antialiased, with fractional metrics. */
    static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

    /** The AWT styles by style index: plain, bold, italic, bold italic. */
    private static final int[] AWT_STYLES = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC };

    /** The characters whose glyphs the {@code obfuscated} style substitutes. */
    private static final String OBFUSCATION_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** Glyph codes of this value and up are invisible glyphs, not real ones. */
    static final int FIRST_INVISIBLE_GLYPH = 65534;

    /**
     * Font files are loaded here so reading and parsing them does not block the caller.
     * One thread is enough; it ends again after five idle seconds.
     */
    private static final ExecutorService LOADER = new ThreadPoolExecutor(
            0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            task -> {
                Thread thread = new Thread(task, "FancyMenu Smooth Font Loader");
                // A daemon thread does not keep the JVM running after everything else has stopped.
                thread.setDaemon(true);
                return thread;
            }
    );

    final String label;
    final int index;
    final boolean emojiFallback;
    private final ByteLoader loader;
    @Nullable private volatile CompletableFuture<Loaded> pendingLoad;
    @Nullable private Loaded loaded;
    private boolean failed;

    SmoothFontSource(@NotNull String label, int index, boolean emojiFallback, @NotNull ByteLoader loader) {
        this.label = label;
        this.index = index;
        this.emojiFallback = emojiFallback;
        this.loader = loader;
    }

    /**
     * Starts reading and parsing the font file in the background.
     */
    void preloadAsync() {
        if ((this.loaded != null) || this.failed || (this.pendingLoad != null)) {
            return;
        }
        this.pendingLoad = CompletableFuture.supplyAsync(this::readFont, LOADER);
    }

    @Nullable
    Loaded get() {
        if ((this.loaded != null) || this.failed) {
            return this.loaded;
        }

        try {
            CompletableFuture<Loaded> pending = this.pendingLoad;
            // Joins the background load if one was started, otherwise reads on this thread. Either
            // way this call blocks until the font is parsed or has failed.
            this.loaded = (pending != null) ? pending.join() : this.readFont();
        } catch (CompletionException | IllegalStateException ex) {
            // The file went missing or is not a font; remember the failure so it is not retried.
            Throwable cause = (ex instanceof CompletionException ce && (ce.getCause() != null)) ? ce.getCause() : ex;
            LOGGER.error("[FANCYMENU] Failed to load smooth font file: {}", this.label, cause);
            this.failed = true;
        }
        // Cleared after success and after failure; preloadAsync never starts again because loaded
        // or failed is now set.
        this.pendingLoad = null;
        return this.loaded;
    }

    boolean canDisplay(int codepoint) {
        Loaded font = this.get();
        // A font that failed to load reports no codepoints, so callers move on to another source.
        return (font != null) && font.font.canDisplay(codepoint);
    }

    boolean displaysAsColor(int codepoint) {
        Loaded font = this.get();
        if ((font == null) || (font.colorGlyphs == null)) {
            return false;
        }
        // Checks only the first glyph in the plain style; codepoints above U+FFFF become a
        // surrogate pair here.
        int glyph = font.layoutFont(0).createGlyphVector(RENDER_CONTEXT, Character.toChars(codepoint)).getGlyphCode(0);
        return font.isColorGlyph(glyph);
    }

    @NotNull
    private Loaded readFont() {
        try {
            byte[] bytes = this.loader.load();
            Font font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(bytes));
            OpenTypeTables tables = OpenTypeTables.parse(bytes);
            ColorGlyphReader colorGlyphs = (tables != null) ? ColorGlyphReader.create(tables) : null;
            // When the tables cannot be parsed, outlines are assumed, so the font is still drawn
            // by Java. The trailing space in "CFF " belongs to the four-byte table tag.
            boolean hasOutlines = (tables == null) || tables.has("glyf") || tables.has("CFF ") || tables.has("CFF2");
            if (colorGlyphs != null) {
                LOGGER.info("[FANCYMENU] Smooth font file '{}' has color glyphs.", this.label);
            }
            // Tables are dropped for fonts without color glyphs, so tableAdvance returns 0 for
            // them.
            return new Loaded(font, (colorGlyphs != null) ? tables : null, colorGlyphs, hasOutlines);
        } catch (IOException | FontFormatException ex) {
            throw new IllegalStateException("Unreadable font file: " + this.label, ex);
        }
    }

    @FunctionalInterface
    interface ByteLoader {
        @NotNull
        byte[] load() throws IOException;
    }

    /**
     * A parsed font file: the AWT font plus its OpenType tables and color glyphs when it has any.
     */
    static final class Loaded {

        final Font font;

        /** The parsed OpenType tables, kept only for fonts with color glyphs. */
        @Nullable final OpenTypeTables tables;
        @Nullable final ColorGlyphReader colorGlyphs;

        /** Whether the font has vector outlines Java can draw. Bitmap and SVG fonts do not. */
        final boolean hasOutlines;

        // Derived fonts per style, built on demand.
        private final Font[] layoutFonts = new Font[4];
        private final Int2ObjectOpenHashMap<Font> rasterFonts = new Int2ObjectOpenHashMap<>();

        /** Per style, the candidate glyphs keyed by rounded advance width. Built on demand. */
        private final Int2ObjectOpenHashMap<int[]>[] obfuscationGlyphs = new Int2ObjectOpenHashMap[4];

        private Loaded(@NotNull Font font, @Nullable OpenTypeTables tables, @Nullable ColorGlyphReader colorGlyphs, boolean hasOutlines) {
            this.font = font;
            this.tables = tables;
            this.colorGlyphs = colorGlyphs;
            this.hasOutlines = hasOutlines;
        }

        @NotNull
        Font layoutFont(int styleIndex) {
            Font font = this.layoutFonts[styleIndex];
            if (font == null) {
                font = this.font.deriveFont(AWT_STYLES[styleIndex], LAYOUT_SIZE);
                // Layout fonts are measured and shaped with kerning enabled.
                font = font.deriveFont(Map.of(TextAttribute.KERNING, TextAttribute.KERNING_ON));
                this.layoutFonts[styleIndex] = font;
            }
            return font;
        }

        /** The derived font at a pixel size, cached by size and style. */
        @NotNull
        Font rasterFont(int styleIndex, int sizePx) {
            // Style index 0 to 3 fits in the low two bits, so size and style share one key; size
            // 12 with style 2 gives 12 * 4 + 2 = 50. Sizes from 2^29 up would overflow into the
            // sign bit.
            int key = (sizePx << 2) | styleIndex;
            Font font = this.rasterFonts.get(key);
            if (font == null) {
                // The int size widens to float, which selects the style-and-size overload.
                font = this.font.deriveFont(AWT_STYLES[styleIndex], sizePx);
                this.rasterFonts.put(key, font);
            }
            return font;
        }

        boolean isColorGlyph(int glyphCode) {
            return (this.colorGlyphs != null) && this.colorGlyphs.hasColorGlyph(glyphCode);
        }

        float tableAdvance(int glyphCode) {
            OpenTypeTables tables = this.tables;
            // Font units over units per em give the advance in em; 1229 / 2048 is about 0.6.
            return (tables != null) ? (float) tables.advanceWidth(glyphCode) / (float) tables.unitsPerEm() : 0.0f;
        }

        /**
         * Picks a random glyph of this font with the same rounded advance width, so obfuscated text
         * keeps its width. Falls back to the original glyph when there is no such candidate.
         */
        int obfuscatedGlyph(int styleIndex, int glyphCode, float advanceEm, @NotNull Random random) {
            Int2ObjectOpenHashMap<int[]> glyphsByAdvance = this.obfuscationGlyphs[styleIndex];
            if (glyphsByAdvance == null) {
                glyphsByAdvance = this.collectObfuscationGlyphs(styleIndex);
                this.obfuscationGlyphs[styleIndex] = glyphsByAdvance;
            }
            int[] candidates = glyphsByAdvance.get(advanceKey(advanceEm));
            // Without a candidate of the same width, the glyph stays as it is, so the text never
            // changes width.
            return (candidates != null) ? candidates[random.nextInt(candidates.length)] : glyphCode;
        }

        @NotNull
        private Int2ObjectOpenHashMap<int[]> collectObfuscationGlyphs(int styleIndex) {
            Font layoutFont = this.layoutFont(styleIndex);
            Int2ObjectOpenHashMap<int[]> result = new Int2ObjectOpenHashMap<>();
            for (int i = 0; i < OBFUSCATION_CHARS.length(); i++) {
                // Each character is laid out alone, so kerning between neighbours does not change
                // its measured advance.
                GlyphVector vector = layoutFont.createGlyphVector(RENDER_CONTEXT, OBFUSCATION_CHARS.substring(i, i + 1));
                int glyphCode = vector.getGlyphCode(0);
                // Glyph 0 is the font's missing-glyph box, and codes from FIRST_INVISIBLE_GLYPH up
                // draw nothing, so neither may stand in for a real character.
                if ((glyphCode == 0) || (glyphCode >= FIRST_INVISIBLE_GLYPH)) {
                    continue;
                }
                // The layout font is 64 units tall, so dividing by it gives the advance in em;
                // 35.2 / 64 = 0.55.
                int key = advanceKey(vector.getGlyphMetrics(0).getAdvanceX() / LAYOUT_SIZE);
                int[] existing = result.get(key);
                // The array grows by one per glyph; with at most 62 characters the copying stays
                // small.
                int[] extended = (existing == null) ? new int[1] : Arrays.copyOf(existing, existing.length + 1);
                extended[extended.length - 1] = glyphCode;
                result.put(key, extended);
            }
            return result;
        }

        private static int advanceKey(float advanceEm) {
            // Advances are compared in 1/256 em steps, so close widths share a key; 0.55 em gives
            // 140.8, rounded to 141.
            return Math.round(advanceEm * 256.0f);
        }
    }

}
