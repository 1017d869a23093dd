/*
 * Holds the text and settings of one markdown block and owns the helpers that scale, measure, lay
 * out and click it, each given this renderer so they read and write its fields directly. Setters
 * only raise the parse or layout flags; refresh later applies followed style colors, parses the
 * text into fragments and rebuilds the lines, in that order. Reading the real size or extracting
 * render state refreshes first, so a read after any change sees a current layout. Rendering then
 * walks only the range of lines the layout marks visible.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.resource.ResourceSupplier;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses markdown text, lays it out to a width and renders it at a position. Parsing and layout
 * run lazily, the next time the size is read or the text is rendered after a change.
 */
public class MarkdownRenderer implements Renderable {

    /**
     * The style reports its changes through onStyleChanged, which decides whether the text must be
     * parsed again.
     */
    final MarkdownStyle style = new MarkdownStyle(this::onStyleChanged, UIBase::getUITheme);
    final MarkdownScaling scaling = new MarkdownScaling(this);
    final MarkdownTextFont textFont = new MarkdownTextFont(this);
    final MarkdownTextWidthCache widthCache = new MarkdownTextWidthCache(this);
    final MarkdownLayout layout = new MarkdownLayout(this);
    final MarkdownInteractions interactions = new MarkdownInteractions(this);
    final Font font = Minecraft.getInstance().font;
    /**
     * Output of the last parse; the layout builds lines from it.
     */
    final List<MarkdownTextFragment> fragments = new ArrayList<>();
    /**
     * Output of the last layout, indexed by the visible line range during rendering.
     */
    final List<MarkdownTextLine> lines = new ArrayList<>();
    /** One image (and texture) per image source of the text, kept over parses while the text shows it. */
    final Map<String, ResourceSupplier<ITexture>> images = new HashMap<>();
    /** The image sources the last parse found. */
    final Set<String> parsedImages = new HashSet<>();

    /**
     * Always free of carriage returns, since setText strips them.
     */
    @NotNull
    String text = "";
    boolean parseMarkdown = true;
    boolean autoLineBreaking = true;
    boolean extendedListMarkers = true;
    boolean numberedLists = true;
    boolean callouts = true;
    boolean uiFontRenderingEnabled = false;
    @NotNull
    Predicate<String> hyperlinkFilter = link -> true;
    float textOpacity = 1.0F;
    float optimalWidth = 200.0F;
    float realWidth;
    float realHeight;
    float x;
    float y;
    /**
     * The default range covers every float, so all lines count as visible until setVisibleArea
     * narrows it.
     */
    float visibleTop = -Float.MAX_VALUE;
    float visibleBottom = Float.MAX_VALUE;

    /**
     * Both flags start true, so the first size read or render parses and lays out the text.
     */
    private boolean parseNeeded = true;
    private boolean layoutNeeded = true;
    /**
     * Guards refresh against re-entry: a nested call returns at once and leaves the outer refresh
     * to finish.
     */
    private boolean refreshing = false;

    //region settings

    @NotNull
    public MarkdownStyle getStyle() {
        return this.style;
    }

    public void setText(@Nullable String text) {
        // Null becomes empty, and removing '\r' makes CRLF text equal to LF text and leaves '\n'
        // as the only line break the syntax rules look for.
        text = (text != null) ? text.replace("\r", "") : "";
        // Setting identical text keeps the current parse.
        if (!text.equals(this.text)) {
            this.text = text;
            this.parseNeeded = true;
        }
    }

    public void setOptimalWidth(float optimalWidth) {
        if (optimalWidth != this.optimalWidth) {
            this.optimalWidth = optimalWidth;
            this.layoutNeeded = true;
        }
    }

    public boolean isAutoLineBreakingEnabled() {
        return this.autoLineBreaking;
    }

    public void setAutoLineBreakingEnabled(boolean enabled) {
        if (enabled != this.autoLineBreaking) {
            this.autoLineBreaking = enabled;
            this.layoutNeeded = true;
        }
    }

    public void setParseMarkdown(boolean parseMarkdown) {
        // The OR keeps an already pending parse; only a change of the setting adds one.
        this.parseNeeded |= (parseMarkdown != this.parseMarkdown);
        this.parseMarkdown = parseMarkdown;
    }

    public void setExtendedListMarkersEnabled(boolean enabled) {
        this.parseNeeded |= (enabled != this.extendedListMarkers);
        this.extendedListMarkers = enabled;
    }

    public void setNumberedListsEnabled(boolean enabled) {
        this.parseNeeded |= (enabled != this.numberedLists);
        this.numberedLists = enabled;
    }

    public void setCalloutsEnabled(boolean enabled) {
        this.parseNeeded |= (enabled != this.callouts);
        this.callouts = enabled;
    }

    public void setUIFontRenderingEnabled(boolean enabled) {
        if (enabled != this.uiFontRenderingEnabled) {
            this.uiFontRenderingEnabled = enabled;
            // Switching the font affects parsed fragments, so it forces a reparse rather than only
            // a relayout.
            this.parseNeeded = true;
        }
    }

    /**
     * Only links the filter accepts become clickable links; the others render as plain text.
     */
    public void setHyperlinkFilter(@NotNull Predicate<String> filter) {
        this.hyperlinkFilter = Objects.requireNonNull(filter);
        // Predicates can't be compared, so every call reparses, even with an equal filter.
        this.parseNeeded = true;
    }

    public void setTextOpacity(float opacity) {
        // Opacity is only applied at draw time through getRenderColor, so changing it needs
        // neither parse nor layout.
        this.textOpacity = Math.max(0.0F, Math.min(1.0F, opacity));
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Lines outside the given vertical range are neither rendered nor hovered.
     */
    public void setVisibleArea(float top, float bottom) {
        this.visibleTop = top;
        this.visibleBottom = bottom;
    }

    /**
     * With auto line breaking, the renderer is at least as wide as its optimal width; without it,
     * it is as wide as its longest line.
     */
    public float getRealWidth() {
        this.refresh();
        // With optimal width 200 and a longest line of 150, this gives 200 with auto line breaking
        // and 150 without.
        return this.autoLineBreaking ? Math.max(this.realWidth, this.optimalWidth) : this.realWidth;
    }

    public float getRealHeight() {
        this.refresh();
        return this.realHeight;
    }

    //endregion

    //region refresh

    /**
     * Reparses and lays out the text if anything changed since the last refresh.
     */
    public void refresh() {
        if (this.refreshing) return;
        this.refreshing = true;
        try {
            // Style colors are updated first, because their impact can request a reparse that must
            // happen in this same refresh.
            MarkdownStyleOption.Impact impact = this.style.updateFollowedColors();
            if (impact != null) this.onStyleChanged(impact);
            if (this.parseNeeded) {
                // A parse always forces a layout, since the lines are built from the fragments it
                // replaces.
                this.parseNeeded = false;
                this.layoutNeeded = true;
                this.parseFragments();
            }
            // The layout is also rebuilt when the layout reports changed images, even if no
            // setting changed.
            if (this.layoutNeeded || this.layout.haveImagesChanged()) {
                this.layoutNeeded = false;
                this.layout.rebuildLines();
            }
        } finally {
            // Runs even when parsing or layout throws, so later refreshes aren't blocked forever.
            this.refreshing = false;
        }
    }

    private void parseFragments() {
        // beginParse and endParse bracket the whole parse, and the finally block makes sure
        // endParse runs even on failure.
        this.widthCache.beginParse();
        try {
            this.textFont.forgetMetrics();
            // Cleared so the parser can record exactly the image sources of this text.
            this.parsedImages.clear();
            // Tables are found on the raw text first and handed to the parser along with it.
            List<MarkdownTableParser.Table> tables = MarkdownTableParser.findTables(this, this.text);
            this.fragments.clear();
            this.fragments.addAll(MarkdownParser.parseFragments(this, this.text, false, tables));
            // The textures of the images the text no longer shows are released.
            this.images.keySet().stream().filter(source -> !this.parsedImages.contains(source)).toList().forEach(source -> this.images.remove(source).reload());
            // Header preparation and list marking run on the finished fragment list, after the
            // parser has returned it.
            MarkdownTablePainter.prepareHeaders(this, this.fragments);
            MarkdownListMarkerPainter.markListsWithPlusItems(this.fragments);
        } finally {
            this.widthCache.endParse();
        }
    }

    private void onStyleChanged(@NotNull MarkdownStyleOption.Impact impact) {
        // DRAW changes only matter when drawing, since colors are read then; every other impact
        // reparses, which also relayouts.
        if (impact != MarkdownStyleOption.Impact.DRAW) {
            this.parseNeeded = true;
        }
    }

    //endregion

    //region rendering

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.refresh();
        // updateVisibleLines sets firstVisibleLine and the exclusive visibleLinesEnd used by the
        // loop below.
        this.layout.updateVisibleLines();
        for (int i = this.layout.firstVisibleLine; i < this.layout.visibleLinesEnd; i++) {
            this.lines.get(i).onRender(graphics, mouseX, mouseY, partialTick, true);
        }
    }

    /**
     * @return the color of the option with the text opacity applied; transparent when unset.
     */
    int getRenderColor(@NotNull MarkdownStyleOption.ColorOption color) {
        // An unset color returns 0, which is fully transparent; an opaque color at opacity 0.5
        // gets alpha 128.
        return color.isSet() ? MarkdownPixelArt.withAlpha(color.argb(), this.textOpacity) : 0;
    }

    float getUnscaledSpaceWidth() {
        return this.layout.getSpaceWidth();
    }

    //endregion

    //region input

    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick) {
        // Only the event's coordinates and button are passed on.
        return this.interactions.mouseClicked(event.x(), event.y(), event.button());
    }

    //endregion

    public enum MarkdownLineAlignment {
        LEFT,
        CENTERED,
        RIGHT
    }

}
