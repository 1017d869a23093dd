/*
 * Holds one styled run of markdown text and does the measuring, splitting and drawing of it. The
 * layout calls updateWidth, then may split the run into pieces with addPiece and setPieceText.
 * While the run is split, the owner keeps its original text, width and break flags in the whole*
 * fields, and joinPieces restores them from there. The render style is built from the fragment's
 * flags and the renderer's MarkdownStyle; the layout variant leaves out hover so measured widths
 * stay stable. extractRenderState hands tables, images, separators and callout icons to their
 * painters and draws the text itself inside a pushed, scaled pose.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownCalloutIcons;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One run of markdown text that shares a style and a context (headline, list item, quote, code,
 * link, image, table). The layout may split a fragment into pieces, one per rendered line; the
 * fragment itself stays the first piece and {@link #joinPieces()} makes it whole again.
 */
final class MarkdownTextFragment implements Renderable {

    /**
     * Style of the space appended by createRenderComponent. An appended sibling inherits its
     * parent's style, so underline and strikethrough are set to false explicitly to switch them
     * off for the space.
     */
    private static final Style SEPARATE_TRAILING_SPACE_STYLE = Style.EMPTY.withUnderlined(false).withStrikethrough(false);

    final MarkdownRenderer parent;
    @Nullable
    MarkdownTextLine parentLine;
    @NotNull
    String text;
    /**
     * Screen position. MarkdownTextLine.onRender sets it each frame, with x snapped to the pixel
     * grid.
     */
    float x;
    float y;
    /**
     * Width before getScale is applied; tables and images keep 0 here and report their size
     * through their painters.
     */
    float unscaledTextWidth;
    float unscaledTextHeight;

    boolean naturalLineBreakAfter;
    boolean autoLineBreakAfter;
    boolean startOfRenderLine;
    /**
     * Whether the text ends a word; setPieceText recomputes it for every piece it fills.
     */
    boolean endOfWord;
    /** Whether the layout may split this fragment at line break opportunities. */
    boolean breaksInside = true;

    @NotNull
    Style formattingCodeStyle = Style.EMPTY;
    boolean bold;
    boolean italic;
    boolean strikethrough;
    boolean underlined;
    @Nullable
    Integer customColor;
    @Nullable
    Identifier customFont;
    @NotNull
    HeadlineType headlineType = HeadlineType.NONE;
    @NotNull
    MarkdownRenderer.MarkdownLineAlignment alignment = MarkdownRenderer.MarkdownLineAlignment.LEFT;

    int bulletListLevel;
    boolean bulletListItemStart;
    @NotNull
    ListItemMarker listItemMarker = ListItemMarker.DASH;
    @Nullable
    String listItemNumber;
    boolean listHasPlusItems;

    @Nullable
    QuoteContext quoteContext;
    @Nullable
    CodeBlockContext codeBlockContext;
    @Nullable
    TableContext tableContext;
    /** True for fragments inside table cells; those carry the table context of their table. */
    boolean inTableCell;
    boolean tableHeader;
    boolean separationLine;
    boolean calloutMarker;

    @Nullable
    String hyperlink;
    @Nullable
    Supplier<ITexture> imageSupplier;
    @Nullable
    String imageAltText;
    @Nullable
    MarkdownImagePainter.Caption imageCaption;

    /**
     * Set during extractRenderState, and only for link fragments; resetHoveredPieces clears it on
     * the owner and all its pieces.
     */
    boolean hovered;

    /** The fragment this is a piece of; the fragment itself for whole fragments. */
    @NotNull
    private MarkdownTextFragment owner = this;
    /**
     * Null until the first addPiece; joinPieces sets it back to null. The owner is never in this
     * list, even though it acts as the first piece.
     */
    @Nullable
    private List<MarkdownTextFragment> pieces;
    /**
     * Non-null only while the fragment is split: a snapshot of the original text, taken on the
     * first setPieceText call.
     */
    @Nullable
    private String wholeText;
    private float wholeTextWidth;
    private boolean wholeNaturalLineBreakAfter;
    private boolean wholeEndOfWord;

    MarkdownTextFragment(@NotNull MarkdownRenderer parent, @NotNull String text) {
        this.parent = parent;
        this.text = text;
    }

    /**
     * @return a literal of the text in the given style. With separateTrailingSpace, an unstyled
     *         space follows, so underlines and strikethroughs end with the word.
     */
    @NotNull
    static Component createRenderComponent(@NotNull Style style, @NotNull String text, boolean separateTrailingSpace) {
        // With the flag set, the text and a single space become two literals, so only the space
        // takes the unstyled look.
        MutableComponent component = Component.literal(text).setStyle(style);
        if (separateTrailingSpace) {
            component.append(Component.literal(" ").setStyle(SEPARATE_TRAILING_SPACE_STYLE));
        }
        return component;
    }

    /**
     * Cell fragments share their table's context but are not the table; only the fragment that
     * stands for the whole table counts here.
     */
    boolean isTable() {
        return (this.tableContext != null) && !this.inTableCell;
    }

    //region style

    /**
     * Builds the style the text renders with. For layout, hover-dependent parts are left out so
     * widths never depend on the mouse.
     */
    @NotNull
    Style buildRenderStyle(boolean layout) {
        MarkdownStyle style = this.parent.style;
        // Layout passes true, which forces hover off, so the underline and colour that depend on
        // hover can never change measured widths.
        boolean hovered = !layout && this.isLinkHovered();
        boolean bold = this.bold || this.isStyleBold();
        // Italic applies to plain quotes only; callouts, whose calloutType is set, never get the
        // quote italic.
        boolean italic = this.italic || ((this.quoteContext != null) && (this.quoteContext.calloutType == null) && style.quoteItalic.get());
        // When a link underline colour is set, the text style carries no underline for the link
        // itself.
        boolean underlined = this.underlined || ((this.hyperlink != null) && !style.linkUnderlineColor.isSet() && MarkdownLinkPainter.isUnderlined(this, hovered));
        Style result = Style.EMPTY.withBold(bold).withItalic(italic).withUnderlined(underlined).withStrikethrough(this.strikethrough);
        Integer color = this.getTextColor(hovered);
        // The mask drops alpha, because the Style colour is RGB only; for example 0x80FF0000
        // becomes 0xFF0000.
        if (color != null) result = result.withColor(color & 0xFFFFFF);
        // Values set in formattingCodeStyle override the markdown-derived ones, including the
        // colour above. customColor, applied next, overrides them all.
        result = this.formattingCodeStyle.applyTo(result);
        if (this.customColor != null) result = result.withColor(this.customColor & 0xFFFFFF);
        // A custom font wins over the code font, so code in a custom font keeps that font.
        if (this.customFont != null) {
            result = result.withFont(new FontDescription.Resource(this.customFont));
        } else if (this.codeBlockContext != null) {
            result = this.parent.textFont.withCodeFont(result);
        }
        return result;
    }

    /**
     * Precedence runs headline, then table header, then callout label. A headline fragment takes
     * only the headline's bold setting, even if other flags are set.
     */
    private boolean isStyleBold() {
        MarkdownStyle style = this.parent.style;
        if (this.headlineType != HeadlineType.NONE) return style.headline(this.headlineType.level).bold.get();
        if (this.tableHeader) return style.tableShowHeader.get() && style.tableHeaderBold.get();
        return this.calloutMarker && style.calloutLabelBold.get();
    }

    /**
     * The first rule that matches decides the colour. Links always take a link colour option, and
     * a callout marker takes its callout's colour without an isSet check. Null leaves the style
     * without a colour.
     */
    @Nullable
    private Integer getTextColor(boolean hovered) {
        MarkdownStyle style = this.parent.style;
        MarkdownStyleOption.ColorOption option = null;
        if (this.hyperlink != null) {
            option = (hovered && style.linkHoverColor.isSet()) ? style.linkHoverColor : style.hyperlinkColor;
        } else if ((this.codeBlockContext != null) && (this.codeBlockContext.singleLine ? style.inlineCodeTextColor : style.codeBlockTextColor).isSet()) {
            option = this.codeBlockContext.singleLine ? style.inlineCodeTextColor : style.codeBlockTextColor;
        } else if (this.tableHeader && style.tableHeaderTextColor.isSet()) {
            option = style.tableHeaderTextColor;
        } else if ((this.headlineType != HeadlineType.NONE) && style.headline(this.headlineType.level).color.isSet()) {
            option = style.headline(this.headlineType.level).color;
        } else if (this.calloutMarker && (this.quoteContext != null) && (this.quoteContext.calloutType != null)) {
            option = style.callout(this.quoteContext.calloutType.ordinal()).color;
        } else if ((this.quoteContext != null) && (this.quoteContext.calloutType != null) && style.calloutTextColor.isSet()) {
            option = style.calloutTextColor;
        } else if ((this.quoteContext != null) && (this.quoteContext.calloutType == null)) {
            option = style.quoteTextColor;
        } else if ((this.bold || this.isStyleBold()) && style.boldTextColor.isSet()) {
            option = style.boldTextColor;
        }
        return (option != null) ? option.argb() : null;
    }

    //endregion

    //region widths and pieces

    /**
     * Measures the text of this fragment again, and the caption of an image.
     */
    void updateWidth() {
        // The height is always one font line, images included; images report their real height
        // through MarkdownImagePainter.
        this.unscaledTextHeight = this.parent.textFont.lineHeight();
        if (this.imageSupplier != null) {
            this.unscaledTextWidth = 0.0F;
            MarkdownImagePainter.updateCaption(this);
            return;
        }
        // Measures the whole text with the layout style. Tables stay at 0 because their width
        // comes from TableContext.totalWidth.
        this.unscaledTextWidth = this.isTable() ? 0.0F : this.measurePiece(this.buildRenderStyle(true), 0, this.getWholeText().length());
    }

    /**
     * Measures a part of the whole text, unscaled. A negative end measures to the end of the text.
     */
    float measurePiece(@NotNull Style style, int start, int end) {
        String whole = this.getWholeText();
        // The bounds index into the whole text, not into the current piece. An end of -1 measures
        // from start to the end.
        String piece = whole.substring(start, (end < 0) ? whole.length() : end);
        // Counts code points, not chars. For example, "ab" plus one emoji is 4 chars but 3 cells,
        // which matches the per-code-point loop in extractRenderState.
        if (this.isFixedWidthCode()) return piece.codePointCount(0, piece.length()) * this.getCodeCellWidth();
        boolean trailingSpace = piece.endsWith(" ");
        // Only one trailing space is stripped and passed as a flag, so the cache measures it in
        // the separate space style. For example, "a  " is measured as "a " plus a separate space.
        if (trailingSpace) piece = piece.substring(0, piece.length() - 1);
        return this.parent.widthCache.getWidth(style, piece, trailingSpace);
    }

    /**
     * Code blocks may render in fixed-width cells, one per character.
     */
    boolean isFixedWidthCode() {
        // Applies only to multi-line code blocks; inline code spans, which have singleLine set,
        // are never fixed-width.
        return (this.codeBlockContext != null) && !this.codeBlockContext.singleLine && this.parent.style.codeBlockFixedWidth.get();
    }

    /**
     * The cell width of fixed-width code, unscaled: the style's cell width, or the width of a digit.
     */
    float getCodeCellWidth() {
        float cellWidth = this.parent.style.codeBlockCellWidth.get();
        // A cell width of 0 or less in the style falls back to the width of "0" in the text font.
        return (cellWidth > 0.0F) ? cellWidth : this.parent.textFont.width("0");
    }

    /**
     * Gives the original text while the fragment is split, and the current text otherwise.
     */
    @NotNull
    String getWholeText() {
        return (this.wholeText != null) ? this.wholeText : this.text;
    }

    /**
     * Adds a new empty piece behind the last piece of this fragment.
     */
    @NotNull
    MarkdownTextFragment addPiece() {
        MarkdownTextFragment piece = new MarkdownTextFragment(this.parent, "");
        // A piece copies the run's style and context but not bulletListItemStart, calloutMarker,
        // separationLine or the image. List markers and callout icons therefore only come from the
        // owner.
        piece.copyContextFrom(this);
        piece.owner = this;
        if (this.pieces == null) this.pieces = new ArrayList<>();
        this.pieces.add(piece);
        return piece;
    }

    /**
     * Gives the piece the text from start to end of the whole text. A NaN width measures it.
     */
    void setPieceText(@NotNull MarkdownTextFragment piece, int start, int end, float unscaledWidth) {
        // The snapshot is taken once. Later calls, including those that give the owner itself a
        // slice of the text, still slice the original.
        if (this.wholeText == null) {
            this.wholeText = this.text;
            this.wholeTextWidth = this.unscaledTextWidth;
            this.wholeNaturalLineBreakAfter = this.naturalLineBreakAfter;
            this.wholeEndOfWord = this.endOfWord;
        }
        // A piece is last when its end reaches the end of the whole text. Only the last piece
        // inherits the natural line break and the original endOfWord.
        boolean last = (end == this.wholeText.length());
        piece.text = this.wholeText.substring(start, end);
        // NaN makes this method measure the piece; any other value is taken as the width the
        // caller already measured.
        piece.unscaledTextWidth = Float.isNaN(unscaledWidth) ? this.measurePiece(this.buildRenderStyle(true), start, end) : unscaledWidth;
        piece.naturalLineBreakAfter = last && this.wholeNaturalLineBreakAfter;
        // For "hello world" split at 6, the piece "hello " ends a word because it ends in
        // whitespace, and "world" takes the original endOfWord.
        piece.endOfWord = last ? this.wholeEndOfWord : isWhitespaceEnd(piece.text);
    }

    /**
     * Restores text, width and flags from the snapshot and drops all pieces. On a fragment that
     * was never split, it only clears the piece list.
     */
    void joinPieces() {
        if (this.wholeText != null) {
            this.text = this.wholeText;
            this.unscaledTextWidth = this.wholeTextWidth;
            this.naturalLineBreakAfter = this.wholeNaturalLineBreakAfter;
            this.endOfWord = this.wholeEndOfWord;
            this.wholeText = null;
        }
        this.pieces = null;
    }

    void resetHoveredPieces() {
        this.hovered = false;
        if (this.pieces != null) this.pieces.forEach(piece -> piece.hovered = false);
    }

    /**
     * A fragment that was never split counts as its own last piece. Once split, the owner is never
     * last, because it is not in its own piece list.
     */
    private boolean isLastPiece() {
        List<MarkdownTextFragment> ownerPieces = this.owner.pieces;
        return ((ownerPieces == null) || ownerPieces.isEmpty()) ? (this == this.owner) : (ownerPieces.get(ownerPieces.size() - 1) == this);
    }

    /**
     * Copies the shared context objects by reference, so every piece points at the same quote,
     * code and table context as its owner.
     */
    private void copyContextFrom(@NotNull MarkdownTextFragment other) {
        this.formattingCodeStyle = other.formattingCodeStyle;
        this.bold = other.bold;
        this.italic = other.italic;
        this.strikethrough = other.strikethrough;
        this.underlined = other.underlined;
        this.customColor = other.customColor;
        this.customFont = other.customFont;
        this.headlineType = other.headlineType;
        this.alignment = other.alignment;
        this.bulletListLevel = other.bulletListLevel;
        this.listItemMarker = other.listItemMarker;
        this.listItemNumber = other.listItemNumber;
        this.listHasPlusItems = other.listHasPlusItems;
        this.quoteContext = other.quoteContext;
        this.codeBlockContext = other.codeBlockContext;
        this.tableContext = other.tableContext;
        this.inTableCell = other.inTableCell;
        this.tableHeader = other.tableHeader;
        this.hyperlink = other.hyperlink;
        this.breaksInside = other.breaksInside;
        this.unscaledTextHeight = other.unscaledTextHeight;
    }

    /**
     * An empty string has no whitespace end.
     */
    static boolean isWhitespaceEnd(@NotNull String text) {
        return !text.isEmpty() && Character.isWhitespace(text.charAt(text.length() - 1));
    }

    //endregion

    //region geometry

    float getScale() {
        // The scale comes from the renderer's scaling, which gets this fragment so it can tell
        // headlines and body text apart.
        return this.parent.scaling.textScale(this);
    }

    /**
     * Room in front of the text: indents of lists, quotes and code blocks at a line start, the
     * callout icon and the left padding of inline code.
     */
    float getLeadingSpace() {
        MarkdownStyle style = this.parent.style;
        MarkdownScaling scaling = this.parent.scaling;
        float space = 0.0F;
        // Block indents apply only to the fragment that starts a rendered line, and never inside
        // table cells.
        if (this.startOfRenderLine && !this.inTableCell) {
            if (this.quoteContext != null) space += scaling.sized(style.quoteIndent.get() + style.quotePaddingSide.get());
            // The list indent is scaled by this fragment's text scale; the quote and code indents
            // go through scaling.sized instead.
            if (this.bulletListLevel > 0) space += MarkdownListMarkerPainter.getTextIndent(this) * this.getScale();
            if ((this.codeBlockContext != null) && !this.codeBlockContext.singleLine) space += scaling.sized(style.codeBlockPaddingHorizontal.get());
        }
        if (this.calloutMarker && (style.calloutIcons.get() != MarkdownCalloutIcons.NONE)) {
            // The callout icon takes a square as wide as the text height, plus the gap to the
            // label.
            space += this.getTextRenderHeight() + scaling.sized(style.calloutIconGap.get());
        }
        // Inline code padding goes only on the owner fragment that starts the span; later pieces
        // of that fragment get none.
        if ((this.codeBlockContext != null) && this.codeBlockContext.singleLine && (this.codeBlockContext.start == this.owner) && (this.owner == this)) {
            space += scaling.sized(style.inlineCodePaddingLeft.get());
        }
        return space;
    }

    /**
     * Room behind the text: the right padding of inline code at the end of its text, less the
     * spacing behind the last glyph of a word when glyph spacing is trimmed.
     */
    float getTrailingSpace(boolean endsWord, boolean atTextEnd) {
        MarkdownStyle style = this.parent.style;
        float space = 0.0F;
        // Inline code padding goes on the span's end fragment, and only when this is its last
        // piece.
        if (atTextEnd && (this.codeBlockContext != null) && this.codeBlockContext.singleLine && (this.codeBlockContext.end == this.owner)) {
            space += this.parent.scaling.sized(style.inlineCodePaddingRight.get());
        }
        // Trimming takes one glyph spacing, at this fragment's scale, off a word that ends in a
        // glyph; text ending in whitespace keeps its width.
        if (endsWord && style.trimGlyphSpacing.get() && !isWhitespaceEnd(this.text)) {
            space -= this.parent.textFont.metrics().glyphSpacing * this.getScale();
        }
        return space;
    }

    float getRenderWidth() {
        return this.getRenderWidth(false);
    }

    float getRenderWidth(boolean endsWord) {
        if (this.isTable()) return this.tableContext.totalWidth;
        if (this.imageSupplier != null) return MarkdownImagePainter.getWidth(this);
        // Total width is the leading space, plus the scaled text, plus the trailing space. Whether
        // this is the last piece decides if end-of-span padding counts.
        return this.getLeadingSpace() + (this.unscaledTextWidth * this.getScale()) + this.getTrailingSpace(endsWord, this.isLastPiece());
    }

    float getRenderHeight() {
        if (this.isTable()) return MarkdownTablePainter.getHeight(this.parent, this.tableContext);
        if (this.imageSupplier != null) return MarkdownImagePainter.getHeight(this);
        return this.getTextRenderHeight();
    }

    float getTextRenderHeight() {
        return this.unscaledTextHeight * this.getScale();
    }

    /**
     * The width of the text without its trailing space, unscaled.
     */
    float getUnscaledStyledTextWidth() {
        // Takes off one space width, clamped at 0, so a lone space measures as 0 rather than a
        // negative width.
        return this.text.endsWith(" ") ? Math.max(0.0F, this.unscaledTextWidth - this.parent.getUnscaledSpaceWidth()) : this.unscaledTextWidth;
    }

    float getTextX() {
        return this.x + this.getLeadingSpace();
    }

    float getTextY() {
        return this.y;
    }

    boolean isMouseOver(double mouseX, double mouseY) {
        // The bounds are half-open, so a point on the right or bottom edge belongs to the next
        // fragment.
        return (mouseX >= this.x) && (mouseX < (this.x + this.getRenderWidth())) && (mouseY >= this.y) && (mouseY < (this.y + this.getRenderHeight()));
    }

    boolean isLinkHovered() {
        return (this.hyperlink != null) && this.hovered;
    }

    //endregion

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (this.isTable()) {
            MarkdownTablePainter.render(graphics, this, mouseX, mouseY, partialTick);
            return;
        }
        // Hover is set before the image branch, so linked images hover as well. The render style
        // built below reads this frame's value.
        this.hovered = (this.hyperlink != null) && this.isMouseOver(mouseX, mouseY);
        if (this.imageSupplier != null) {
            MarkdownImagePainter.render(graphics, this);
            return;
        }
        if (this.separationLine) {
            MarkdownPaint.separator(graphics, this);
            return;
        }
        if (this.calloutMarker) {
            MarkdownPaint.calloutIcon(graphics, this);
        }
        // This comes after the callout icon, so a marker with no text still draws its icon.
        if (this.text.isEmpty()) return;
        MarkdownRenderer renderer = this.parent;
        Style style = this.buildRenderStyle(false);
        int color = renderer.getRenderColor(renderer.style.textColor);
        float scale = this.getScale();
        // The finally block keeps the pose stack balanced even if drawing throws.
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(renderer.scaling.snapX(this.getTextX()), this.getTextY());
            graphics.pose().scale(scale, scale);
            if (this.isFixedWidthCode()) {
                // Each character is centered in its own cell.
                float cellWidth = this.getCodeCellWidth();
                float cellX = 0.0F;
                // Steps by code point so a surrogate pair is drawn as one cell, matching
                // measurePiece.
                for (int i = 0; i < this.text.length(); i += Character.charCount(this.text.codePointAt(i))) {
                    String character = new String(Character.toChars(this.text.codePointAt(i)));
                    Component component = renderer.textFont.component(style, character, false);
                    // Centres each glyph in its cell. For example, a 4-wide glyph in a 6-wide cell
                    // is drawn at cellX + 1.
                    renderer.textFont.draw(graphics, component, cellX + ((cellWidth - renderer.textFont.width(component)) / 2.0F), 0.0F, color, renderer.textFont.hasShadow());
                    cellX += cellWidth;
                }
            } else {
                // The trailing space is split off the same way as in measurePiece, so the drawn
                // width matches the measured width.
                boolean trailingSpace = this.text.endsWith(" ");
                String renderText = trailingSpace ? this.text.substring(0, this.text.length() - 1) : this.text;
                renderer.textFont.draw(graphics, renderer.textFont.component(style, renderText, trailingSpace), 0.0F, 0.0F, color, renderer.textFont.hasShadow());
            }
        } finally {
            graphics.pose().popMatrix();
        }
        // The underline is drawn after popMatrix, so it uses unscaled screen coordinates.
        if (this.hyperlink != null) {
            MarkdownLinkPainter.renderUnderline(graphics, this);
        }
    }

    /**
     * The level picks the style's headline settings through style.headline(level); NONE has level
     * 0 and is never looked up.
     */
    enum HeadlineType {

        NONE(0),
        BIGGEST(1),
        BIGGER(2),
        BIG(3);

        final int level;

        HeadlineType(int level) {
            this.level = level;
        }

        @NotNull
        static HeadlineType ofLevel(int level) {
            // Levels outside 1 to 3 map to NONE; for example, level 4 gives NONE.
            return (level == 1) ? BIGGEST : ((level == 2) ? BIGGER : ((level == 3) ? BIG : NONE));
        }

    }

    enum ListItemMarker {
        DASH,
        PLUS,
        TILDE,
        ASTERISK,
        NUMBER
    }

    /**
     * Callout types in the order of the style's callouts.
     */
    enum CalloutType {

        /**
         * Each constant's ordinal is the index passed to style.callout, and label is its display
         * text.
         */
        NOTE("Note"),
        TIP("Tip"),
        IMPORTANT("Important"),
        WARNING("Warning"),
        CAUTION("Caution");

        @NotNull
        final String label;

        CalloutType(@NotNull String label) {
            this.label = label;
        }

    }

    /**
     * Shared by all fragments of one quote or callout.
     */
    static final class QuoteContext {

        @Nullable
        final CalloutType calloutType;

        QuoteContext(@Nullable CalloutType calloutType) {
            this.calloutType = calloutType;
        }

    }

    /**
     * Shared by all fragments of one inline code span or code block.
     */
    static final class CodeBlockContext {

        /**
         * True for an inline code span. start and end point at the owner fragments that open and
         * close the span, which the leading and trailing space code compares against.
         */
        final boolean singleLine;
        @Nullable
        MarkdownTextFragment start;
        @Nullable
        MarkdownTextFragment end;

        CodeBlockContext(boolean singleLine) {
            this.singleLine = singleLine;
        }

    }

    /**
     * updateMetrics hands the measuring to MarkdownTablePainter. totalWidth becomes the table
     * fragment's render width, and columnWidths starts out empty.
     */
    static final class TableContext {

        final List<TableRow> rows = new ArrayList<>();
        boolean hasHeader;
        float[] columnWidths = new float[0];
        float totalWidth;
        float totalRowHeight;

        void updateMetrics(@NotNull MarkdownRenderer renderer) {
            MarkdownTablePainter.measure(renderer, this);
        }

    }

    static final class TableRow {

        final List<TableCell> cells = new ArrayList<>();
        boolean isHeader;
        float height;
        float offsetY;

        TableRow(@NotNull MarkdownRenderer parent) {
        }

    }

    static final class TableCell {

        final List<MarkdownTextFragment> fragments = new ArrayList<>();
        @NotNull
        TableCellAlignment alignment = TableCellAlignment.LEFT;
        /**
         * The measured width of the cell's text, filled in by the table painter's measuring.
         */
        float textWidth;

        enum TableCellAlignment {
            LEFT,
            CENTER,
            RIGHT
        }

    }

}
