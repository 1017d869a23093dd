package de.ixlevia.fancymenu.customization.variables;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared base for scroll area entries used by the variable manager and the convert dialogs.<br><br>
 *
 * Renders (in this order):<br>
 * <ul>
 *     <li>An optional, fixed-width leading column (e.g. the row number).</li>
 *     <li>An optional, fixed-width trailing column (e.g. the editor button), right-aligned to the end of the text column.</li>
 *     <li>A single line of colored text segments, vertically centered and clipped to the text column width.</li>
 * </ul>
 */
public abstract class VariableRowEntry extends ScrollAreaEntry {

    protected static final float PADDING = 5;
    /** Gap between the leading / trailing columns and the text column. */
    protected static final float LEADING_GAP = 5;
    /** Maximum number of characters of a single segment text. */
    protected static final int MAX_SEGMENT_CHARS = 300;
    /** Visible line-break marker for multi-line values. */
    protected static final String LINE_BREAK_MARKER = " ⏎ ";

    @Nullable
    private List<Segment> segments;
    @Nullable
    private List<FittedSegment> fittedSegments;
    /**
     * A value of -1 never matches a cached width, so the first render always fits the segments.
     */
    private float fittedWidth = -1;

    protected VariableRowEntry(@NotNull ScrollArea parent, float entryHeight) {
        super(parent, 0, entryHeight);
        // Rows are silent when clicked unless a subclass turns the sound back on.
        this.playClickSound = false;
    }

    /**
     * Width of the leading column or <code>0</code> for none. Panels should use a fixed-width column so all rows align the same.
     */
    protected abstract float getLeadingWidth();

    /**
     * Renders the leading column. The column area is <code>[getX() + PADDING, + leadingWidth]</code>.
     */
    protected abstract void renderLeading(@NotNull GuiGraphicsExtractor graphics, float x, float entryCenterY);

    /**
     * Width of the trailing column or <code>0</code> for none. Right-aligned to the end of the text column with a fixed gap.
     */
    protected float getTrailingWidth() {
        return 0;
    }

    /**
     * Renders the trailing column. The column area is <code>[textEndX + LEADING_GAP, + trailingWidth]</code>.
     */
    protected void renderTrailing(@NotNull GuiGraphicsExtractor graphics, float x, float entryCenterY, int mouseX, int mouseY) {
    }

    /**
     * If <code>false</code>, the text column is not rendered. Text-less rows (e.g. dialog entries with full-width buttons) can
     * opt out and use {@link #getTextX()} / {@link #getTextEndX()} for custom text.
     */
    protected boolean shouldRenderText() {
        return true;
    }

    /**
     * Builds the text segments. Called lazily and whenever {@link #invalidateText()} was called.
     */
    @NotNull
    protected abstract List<Segment> buildSegments();

    /**
     * Drops the cached segments so they get rebuilt on the next render.
     */
    protected void invalidateText() {
        this.segments = null;
        this.fittedSegments = null;
    }

    @Override
    public void renderEntry(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {

        float entryCenterY = this.getY() + (this.getHeight() / 2.0F);
        float textX = this.getX() + PADDING;

        float leadingWidth = this.getLeadingWidth();
        if (leadingWidth > 0.0F) {
            this.renderLeading(graphics, textX, entryCenterY);
            // Text starts after the leading column plus the gap. getTextX() must compute the same
            // value.
            textX += leadingWidth + LEADING_GAP;
        }
        float textEndX = this.getTextEndX();

        float trailingWidth = this.getTrailingWidth();
        if (trailingWidth > 0.0F) {
            // The trailing column is drawn past textEndX, and the text is fitted to end at
            // textEndX, so the two never overlap.
            this.renderTrailing(graphics, textEndX + LEADING_GAP, entryCenterY, mouseX, mouseY);
        }

        if (!this.shouldRenderText()) {
            return;
        }

        float textY = entryCenterY - (UIBase.getUITextHeightNormal() / 2.0F);
        // The fitted result is cached per available width and reused until the width changes or
        // invalidateText() is called.
        for (FittedSegment segment : this.getFittedSegments(textEndX - textX)) {
            UIBase.renderText(graphics, segment.text(), textX, textY, segment.style().getColor());
            textX += segment.width();
        }

    }

    /**
     * X coordinate where the text column starts.
     */
    public float getTextX() {
        float leadingWidth = this.getLeadingWidth();
        // This must match the textX computed in renderEntry, or custom text drawn by text-less
        // rows will misalign.
        return this.getX() + PADDING + (leadingWidth > 0 ? (leadingWidth + LEADING_GAP) : 0);
    }

    /**
     * X coordinate where the text column ends, i.e. the start of the trailing column's gap or the entry's content end.
     */
    public float getTextEndX() {
        float trailingWidth = this.getTrailingWidth();
        return this.getX() + this.getWidth() - PADDING - (trailingWidth > 0 ? (trailingWidth + LEADING_GAP) : 0);
    }

    @NotNull
    private List<FittedSegment> getFittedSegments(float availableWidth) {
        List<FittedSegment> fitted = this.fittedSegments;
        // Segments are cached separately from the fitting, so a width change only refits and does
        // not call buildSegments() again.
        if ((fitted != null) && (this.fittedWidth == availableWidth)) {
            return fitted;
        }
        if (this.segments == null) {
            this.segments = this.buildSegments();
        }
        fitted = fitSegments(this.segments, availableWidth);
        this.fittedSegments = fitted;
        this.fittedWidth = availableWidth;
        return fitted;
    }

    /**
     * Keeps the segments that fit into the available width. The first segment not fitting gets cut with a trailing ellipsis, all following ones are dropped.
     */
    @NotNull
    private static List<FittedSegment> fitSegments(@NotNull List<Segment> segments, float availableWidth) {
        List<FittedSegment> fitted = new ArrayList<>(segments.size());
        float remaining = availableWidth;
        // For example, with 100 px available and segment widths 40, 30 and 50, the first two are
        // kept and the third is cut to fit 30 px with an ellipsis. Any later segments are dropped
        // even if they would fit.
        for (Segment segment : segments) {
            float width = UIBase.getUITextWidth(segment.text());
            if (width <= remaining) {
                fitted.add(new FittedSegment(segment.text(), segment.style(), width));
                remaining -= width;
            } else {
                String cut = cutToWidth(segment.text(), remaining);
                // A null result means not even the ellipsis fits, and the segment is left out.
                if (cut != null) {
                    fitted.add(new FittedSegment(cut, segment.style(), UIBase.getUITextWidth(cut)));
                }
                break;
            }
        }
        return fitted;
    }

    /**
     * Cuts the text so that cut text + "…" fits into the available width, using a binary search.
     *
     * @return the cut text, or <code>null</code> if not even an ellipsis fits
     */
    @Nullable
    private static String cutToWidth(@NotNull String text, float availableWidth) {
        float ellipsisWidth = UIBase.getUITextWidth("…");
        // Checking this first guarantees that a prefix of length 0 fits, which the search below
        // relies on.
        if (ellipsisWidth > availableWidth) {
            return null;
        }
        int low = 0;
        int high = text.length();
        while (low < high) {
            // The midpoint is rounded up so that low = mid always moves forward. With low + 1 ==
            // high, rounding down would loop forever. The invariant is that the first low
            // characters plus the ellipsis fit.
            int mid = (low + high + 1) >>> 1;
            if ((UIBase.getUITextWidth(text.substring(0, mid)) + ellipsisWidth) <= availableWidth) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        //Do not separate a surrogate pair
        if ((low > 0) && Character.isHighSurrogate(text.charAt(low - 1))) {
            low--;
        }
        // Trailing whitespace is removed before the ellipsis. An empty prefix yields just "…".
        return text.substring(0, low).stripTrailing() + "…";
    }

    /**
     * Renders the given icon in the given color, vertically centered on the given center Y.
     *
     * @param x The left edge of the icon's slot
     */
    protected static void renderIcon(@NotNull GuiGraphicsExtractor graphics, @NotNull MaterialIcon icon, float x, float entryCenterY, int color) {
        float iconSize = getIconSize();
        icon.render(graphics, x, entryCenterY - (iconSize / 2.0F), iconSize, iconSize, color);
    }

    /**
     * Size of row icons, aligned with the text height (text height + 2 pixels).
     */
    protected static float getIconSize() {
        return UIBase.getUITextHeightNormal() + 2;
    }

    /**
     * Softened icon color.
     */
    protected static int getSubtleIconColor() {
        return UIBase.getUITheme().getUIIconColor(0.6F);
    }

    /**
     * Width of a right-aligned index column that fits indices up to the given one. At least the icon size.
     */
    protected static float getIndexColumnWidth(int maxIndex) {
        // The column is as wide as the digit count of maxIndex. For example, 123 measures "000".
        // Negative values count as one digit, and the column is never narrower than an icon.
        return Math.max(getIconSize(), UIBase.getUITextWidth("0".repeat(String.valueOf(Math.max(0, maxIndex)).length())));
    }

    /**
     * Right-aligns the given index inside a column of the given width starting at <code>x</code>.
     */
    protected static void renderIndex(@NotNull GuiGraphicsExtractor graphics, @NotNull String index, float x, float columnWidth, float entryCenterY) {
        float textY = entryCenterY - (UIBase.getUITextHeightNormal() / 2.0F);
        UIBase.renderText(graphics, index, x + columnWidth - UIBase.getUITextWidth(index), textY, TextStyle.MUTED.getColor());
    }

    /**
     * Adds the given text as one segment per line, separated by a {@link #LINE_BREAK_MARKER} segment. Single-line input is added as one segment.
     */
    protected static void addSingleLineSegments(@NotNull List<Segment> segments, @NotNull String text, @NotNull TextStyle style) {
        // Text without a line break becomes one segment, with the length limited to
        // MAX_SEGMENT_CHARS.
        if (!VariableTextUtils.containsLineBreak(text)) {
            segments.add(new Segment(VariableTextUtils.toSingleLine(text, LINE_BREAK_MARKER, MAX_SEGMENT_CHARS), style));
            return;
        }
        String singleLine = VariableTextUtils.toSingleLine(text, "\n", MAX_SEGMENT_CHARS);
        int start = 0;
        int lineBreak;
        // Every '\n' becomes a muted marker segment. Empty lines add no text segment, so adjacent
        // breaks give adjacent markers.
        while ((lineBreak = singleLine.indexOf('\n', start)) >= 0) {
            if (lineBreak > start) {
                segments.add(new Segment(singleLine.substring(start, lineBreak), style));
            }
            segments.add(new Segment(LINE_BREAK_MARKER, TextStyle.MUTED));
            start = lineBreak + 1;
        }
        if (start < singleLine.length()) {
            segments.add(new Segment(singleLine.substring(start), style));
        }
    }

    public enum TextStyle {

        /** Names, identifiers and other labels. */
        LABEL,
        /** Secondary information like separators and size hints. */
        MUTED,
        /** The variable value itself. Rendered in the warning color to stand out. */
        VALUE;

        public int getColor() {
            boolean blur = UIBase.shouldBlur();
            return switch (this) {
                case LABEL -> blur ? UIBase.getUITheme().ui_blur_interface_widget_label_color_normal.getColorInt() : UIBase.getUITheme().ui_interface_widget_label_color_normal.getColorInt();
                case MUTED -> blur ? UIBase.getUITheme().ui_blur_interface_widget_label_color_inactive.getColorInt() : UIBase.getUITheme().ui_interface_widget_label_color_inactive.getColorInt();
                // VALUE uses the same warning color with and without blur.
                case VALUE -> UIBase.getUITheme().warning_color.getColorInt();
            };
        }

    }

    /**
     * A colored piece of the entry text.
     */
    public record Segment(@NotNull String text, @NotNull TextStyle style) {

        public Segment {
            // Rejects null at construction, so render code never checks segment fields for null.
            Objects.requireNonNull(text);
            Objects.requireNonNull(style);
        }

    }

    private record FittedSegment(@NotNull String text, @NotNull TextStyle style, float width) {
    }

}
