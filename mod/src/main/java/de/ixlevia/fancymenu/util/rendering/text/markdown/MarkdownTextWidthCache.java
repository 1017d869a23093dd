package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.MinecraftResourceReloadObserver;

import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.NotNull;

/**
 * Caches fragment widths for the duration of a parse.
 *
 * <p>Widths measured in the previous parse are reused in the next one, unless resources were
 * reloaded in between or the probe text's width or the line height changed.</p>
 */
final class MarkdownTextWidthCache {

    //Measured on each beginParse together with the line height; a change invalidates the previous parse's widths.
    private static final String PROBE_TEXT = "The quick brown fox jumps over the lazy dog, 0123456789!";

    //Reload generation counter, bumped when resources finished reloading.
    private static volatile int resourceReloads = 0;

    static {
        MinecraftResourceReloadObserver.addReloadListener(action -> {
            if (action == MinecraftResourceReloadObserver.ReloadAction.FINISHED) {
                resourceReloads++;
            }
        });
    }

    private final MarkdownRenderer renderer;
    //Widths of the current and the previous parse, swapped on each beginParse so the previous parse's entries can be reused.
    private Object2FloatOpenHashMap<Key> widths = new Object2FloatOpenHashMap<>();
    private Object2FloatOpenHashMap<Key> lastParseWidths = new Object2FloatOpenHashMap<>();
    private boolean parsing = false;
    /**
     * -1 and NaN never match a real measurement, since NaN compares unequal even to itself, so the
     * first beginParse always records fresh values.
     */
    private int measuredResourceReloads = -1;
    private float measuredProbeWidth = Float.NaN;
    private float measuredProbeHeight = Float.NaN;

    MarkdownTextWidthCache(@NotNull MarkdownRenderer renderer) {
        this.renderer = renderer;
        // NaN marks a miss for absent keys. A width that measures as NaN is therefore never
        // treated as cached and is remeasured each time.
        this.widths.defaultReturnValue(Float.NaN);
        this.lastParseWidths.defaultReturnValue(Float.NaN);
    }

    /**
     * Activates the width cache for one parse.
     */
    void beginParse() {
        // Swaps the maps: this parse's widths become the reuse source, and the old reuse map is
        // cleared and recycled as the current one.
        Object2FloatOpenHashMap<Key> previousParse = this.lastParseWidths;
        this.lastParseWidths = this.widths;
        this.widths = previousParse;
        this.widths.clear();
        int reloads = resourceReloads;
        float probeWidth = this.renderer.textFont.width(PROBE_TEXT);
        float probeHeight = this.renderer.textFont.lineHeight();
        // Exact float comparison means any change in probe width, line height or reload count
        // discards all reusable widths.
        if ((reloads != this.measuredResourceReloads) || (probeWidth != this.measuredProbeWidth) || (probeHeight != this.measuredProbeHeight)) {
            this.lastParseWidths.clear();
            this.measuredResourceReloads = reloads;
            this.measuredProbeWidth = probeWidth;
            this.measuredProbeHeight = probeHeight;
        }
        this.parsing = true;
    }

    /**
     * Deactivates the cache and drops the previous parse's widths.
     */
    void endParse() {
        this.parsing = false;
        // Only the previous widths are dropped. The current parse's widths stay, so the next
        // beginParse can reuse them.
        this.lastParseWidths.clear();
    }

    /**
     * Measures a text as a render component with the given style. During a parse, widths are cached
     * per style, text and trailing-space flag; outside a parse, the text is always measured.
     */
    float getWidth(@NotNull Style style, @NotNull String renderText, boolean separateTrailingSpace) {
        // Outside beginParse/endParse nothing is read from or written to the maps.
        if (!this.parsing) {
            return this.measure(style, renderText, separateTrailingSpace);
        }
        var key = new Key(style, renderText, separateTrailingSpace);
        float width = this.widths.getFloat(key);
        if (!Float.isNaN(width)) {
            return width;
        }
        // A hit from the previous parse is copied into the current map so it survives one more
        // parse.
        width = this.lastParseWidths.getFloat(key);
        if (Float.isNaN(width)) {
            width = this.measure(style, renderText, separateTrailingSpace);
        }
        this.widths.put(key, width);
        return width;
    }

    private float measure(@NotNull Style style, @NotNull String renderText, boolean separateTrailingSpace) {
        return this.renderer.textFont.width(this.renderer.textFont.component(style, renderText, separateTrailingSpace));
    }

    private static final class Key {

        private final Style style;
        private final String renderText;
        private final boolean separateTrailingSpace;
        private final int hash;

        private Key(@NotNull Style style, @NotNull String renderText, boolean separateTrailingSpace) {
            this.style = style;
            this.renderText = renderText;
            this.separateTrailingSpace = separateTrailingSpace;
            // Computed once. equals compares it first to reject mismatches before comparing text
            // and style.
            this.hash = ((style.hashCode() * 31) + renderText.hashCode()) * 31 + (separateTrailingSpace ? 1 : 0);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Key that)) return false;
            return (this.hash == that.hash)
                    && (this.separateTrailingSpace == that.separateTrailingSpace)
                    && this.renderText.equals(that.renderText)
                    && this.style.equals(that.style);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

    }

}
