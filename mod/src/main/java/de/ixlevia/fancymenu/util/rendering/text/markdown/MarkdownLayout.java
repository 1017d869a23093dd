package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.AspectRatio;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lays out renderer.fragments into renderer.lines, soft-wrapping at renderer.optimalWidth when
 * auto line breaking is on. It also tracks which lines fall inside the visible vertical range.
 */
final class MarkdownLayout {

    private final MarkdownRenderer renderer;
    private final List<MeasuredImage> measuredImages = new ArrayList<>();
    private final List<MarkdownTextFragment> splitFragments = new ArrayList<>();
    /**
     * This is false once any spacing between lines is negative, because offsetY then no longer
     * grows with the line index. updateVisibleLines only binary searches while this is true.
     */
    private boolean linesSortedByPosition = true;
    private float spaceWidth = Float.NaN;
    int firstVisibleLine = 0;
    int visibleLinesEnd = 0;
    /**
     * This is set by every rebuild, so the next hover reset checks all lines once instead of only
     * the previously visible range.
     */
    private boolean linesReplaced = true;
    /**
     * Out-value of findLineEnd: the unscaled text width up to the break it returned. It is only
     * valid right after that call.
     */
    private float lineEndWidth;

    MarkdownLayout(@NotNull MarkdownRenderer renderer) {
        this.renderer = renderer;
    }

    void rebuildLines() {

        MarkdownRenderer renderer = this.renderer;
        List<MarkdownTextLine> lines = renderer.lines;
        lines.clear();
        this.linesReplaced = true;
        this.spaceWidth = renderer.textFont.width(" ");

        // Fragments split by the previous rebuild are joined back first, so each one is split
        // again from its whole text.
        for (int i = 0; i < this.splitFragments.size(); i++) {
            this.splitFragments.get(i).joinPieces();
        }
        this.splitFragments.clear();

        boolean queueNewLine = true;

        boolean autoLineBreaks = renderer.isAutoLineBreakingEnabled();
        float padding = renderer.scaling.padding();
        float currentLineWidth = padding;
        MarkdownTextFragment lastFragment = null;
        MarkdownTextLine line = new MarkdownTextLine(renderer);
        List<MarkdownTextFragment> fragments = renderer.fragments;

        for (int index = 0; index < fragments.size(); index++) {

            MarkdownTextFragment f = fragments.get(index);
            boolean isStartOfLine = queueNewLine;
            queueNewLine = false;
            f.autoLineBreakAfter = false;

            // A table always gets a line of its own. The pending line is flushed first, and the
            // next fragment starts a fresh line.
            if (f.isTable()) {
                f.tableContext.updateMetrics(renderer);
                if (!isStartOfLine && !line.fragments.isEmpty()) {
                    line.prepareLine();
                    lines.add(line);
                    line = new MarkdownTextLine(renderer);
                }
                line.fragments.add(f);
                line.prepareLine();
                lines.add(line);
                line = new MarkdownTextLine(renderer);
                currentLineWidth = padding;
                queueNewLine = true;
                continue;
            }

            // lastFragment is non-null here, because queueNewLine starts true and the first
            // fragment is always a line start.
            if (!isStartOfLine && autoLineBreaks) {

                f.startOfRenderLine = false;

                // Breaks before f only at a word end or an allowed break, never just to hold an
                // empty line ending, and never inside a multi-line code block.
                if ((lastFragment.endOfWord || MarkdownLineBreaks.isAllowedBetween(lastFragment.text, f.text))
                        && !isEmptyLineEnd(f)
                        //Single line code will break the line, if too long, even if there is no line break
                        && ((lastFragment.codeBlockContext == null) || lastFragment.codeBlockContext.singleLine)
                        //Move to new line if current one will exceed the soft limit
                        && ((currentLineWidth + this.getWordWidthAtLineEnd(fragments, index, f, false, currentLineWidth) + padding) > renderer.optimalWidth)) {
                    currentLineWidth = padding;
                    isStartOfLine = true;
                    line.prepareLine();
                    lines.add(line);
                    line = new MarkdownTextLine(renderer);
                }
            }

            f.startOfRenderLine = isStartOfLine;

            // Split soft-wrappable fragments along soft line break opportunities
            if (autoLineBreaks && canBreakInside(f)) {

                String text = f.text;
                int textLength = text.length();

                Style style = null;
                int start = 0;
                float restWidth = f.unscaledTextWidth;
                MarkdownTextFragment piece = f;
                boolean pieceHoldsRest = true;
                // Keeps splitting until the current piece holds the rest of the text and that rest
                // fits on the line.
                while (!pieceHoldsRest || !fitsAtLineEnd(fragments, index, piece, currentLineWidth)) {

                    if (style == null) {
                        style = f.buildRenderStyle(true);
                    }
                    int lineEnd = this.findLineEnd(f, style, piece, start, currentLineWidth, restWidth);
                    // The break is the last one if no further opportunity exists after it in the
                    // text.
                    boolean lastBreak = (lineEnd != -1) && (MarkdownLineBreaks.next(text, lineEnd + 1, textLength) == -1);

                    //On the last soft break, let the current piece hold the rest of the text
                    if (!pieceHoldsRest && ((lineEnd == -1) || lastBreak)) {
                        f.setPieceText(piece, start, textLength, Float.NaN);
                        pieceHoldsRest = true;
                        //Stop splitting if the rest fits on the line
                        if (lastBreak && this.fitsAtLineEnd(fragments, index, piece, currentLineWidth)) {
                            break;
                        }
                    }

                    //No break opportunity found, keep the rest of the text as one last piece
                    if (lineEnd == -1) {
                        break;
                    }

                    //Remember fragment if it gets split
                    if (start == 0) {
                        this.splitFragments.add(f);
                    }
                    f.setPieceText(piece, start, lineEnd, this.lineEndWidth);
                    // The remaining width feeds findLineEnd's first character width estimate for
                    // the next piece.
                    restWidth -= piece.unscaledTextWidth;
                    start = lineEnd;
                    MarkdownTextFragment nextPiece = f.addPiece();
                    nextPiece.startOfRenderLine = true;

                    //Add piece to the current line and start a new one
                    line.fragments.add(piece);
                    line.prepareLine();
                    lines.add(line);
                    line = new MarkdownTextLine(renderer);
                    currentLineWidth = padding;
                    piece = nextPiece;
                    pieceHoldsRest = false;
                }
                // From here on f is the last piece, so that piece is added to the line and becomes
                // lastFragment.
                f = piece;
            }

            line.fragments.add(f);
            currentLineWidth += f.getRenderWidth();
            if (f.naturalLineBreakAfter) {
                currentLineWidth = padding;
                queueNewLine = true;
                line.prepareLine();
                lines.add(line);
                line = new MarkdownTextLine(renderer);
            }

            lastFragment = f;
        }

        //Add the pending line if it has fragments, or an empty line if there are no lines at all
        if (lines.isEmpty() || !line.fragments.isEmpty()) {
            line.prepareLine();
            lines.add(line);
        }

        this.updateMetrics();

    }

    /**
     * Width from fragment up to the end of its word, spanning following fragments that can't break
     * inside. If wholeFirst is true, the first fragment counts whole even when it is breakable.
     */
    private float getWordWidthAtLineEnd(@NotNull List<MarkdownTextFragment> fragments, int index, @NotNull MarkdownTextFragment fragment, boolean wholeFirst, float lineWidth) {

        int first = index;
        float width = 0.0f;
        while (((index <= first) && wholeFirst) || !canBreakInside(fragment)) {

            // When index is the last fragment, endsWord is true, so the fragments.get(index + 1)
            // calls below never run past the list.
            boolean endsWord = fragment.endOfWord
                    || fragment.naturalLineBreakAfter
                    || (index == (fragments.size() - 1))
                    || fragments.get(index + 1).isTable()
                    || MarkdownLineBreaks.isAllowedBetween(fragment.text, fragments.get(index + 1).text);
            width += fragment.getRenderWidth(endsWord);
            if (endsWord) {
                //Don't count the trailing space of the word's last fragment
                if (((index > first) || wholeFirst) && fragment.text.endsWith(" ")) {
                    width -= this.spaceWidth * fragment.getScale();
                }
                return width;
            }
            index++;
            fragment = fragments.get(index);
        }

        //Return full width of the final fragment if the whole word fits on line
        float widthWithFragment = width + fragment.getRenderWidth(true);
        if ((lineWidth + widthWithFragment + renderer.scaling.padding()) <= renderer.optimalWidth) {
            return widthWithFragment;
        }

        //Return width of the first piece only for fragments that split inside word
        int firstBreak = MarkdownLineBreaks.next(fragment.text, 1, fragment.text.length());
        return width + fragment.getLeadingSpace()
                + (fragment.measurePiece(fragment.buildRenderStyle(true), 0, firstBreak) * fragment.getScale())
                + fragment.getTrailingSpace(true, false);

    }

    private static boolean canBreakInside(@NotNull MarkdownTextFragment fragment) {
        // Code blocks spanning several lines are never split.
        return fragment.breaksInside && ((fragment.codeBlockContext == null) || fragment.codeBlockContext.singleLine);
    }

    private boolean fitsAtLineEnd(@NotNull List<MarkdownTextFragment> fragments, int index, @NotNull MarkdownTextFragment fragment, float lineWidth) {
        return (lineWidth + this.getWordWidthAtLineEnd(fragments, index, fragment, true, lineWidth) + renderer.scaling.padding()) <= renderer.optimalWidth;
    }

    /**
     * Finds the last line break opportunity of {@code fragment} past {@code start} that still fits on the current line.
     *
     * @return the index of the line break opportunity, the nearest one that doesn't fit if none fits,
     * or {@code -1} if there isn't one
     */
    private int findLineEnd(@NotNull MarkdownTextFragment fragment, @NotNull Style style, @NotNull MarkdownTextFragment piece, int start, float lineWidth, float restWidth) {

        String text = fragment.getWholeText();
        float scale = piece.getScale();
        float padding = renderer.scaling.padding();
        float roomAroundText = piece.getLeadingSpace() + piece.getTrailingSpace(true, false);
        // This is the room left for unscaled text. A scale of 0 or less leaves no room.
        float fittingWidth = (scale > 0.0f)
                ? ((renderer.optimalWidth - padding - lineWidth - roomAroundText) / scale)
                : 0.0f;

        int fitting = start;
        float fittingTextWidth = 0.0f;
        int end = text.length();
        float endWidth = 0.0f;
        boolean endMeasured = false;

        int round = 0;
        while ((end - fitting) > 1) {

            int range = (end - fitting);
            int guess;
            //Every few rounds, the width approximation ends up off, so make
            //sure that we'll eventually approach the break point through bisection
            if (endMeasured && ((round % 4) == 3)) {
                //Bisection steps
                guess = fitting + (range / 2);
            } else {
                // Example: restWidth 120 over 40 characters gives 3 per character, so 45 units of
                // room guesses 15 characters ahead.
                float characterWidth = endMeasured
                        //Use the average character width between the fitting and the too long position
                        ? ((endWidth - fittingTextWidth) / range)
                        : ((fitting > start)
                        //Use the average character width of the text that fits so far
                        ? (fittingTextWidth / (fitting - start))
                        //If no measurement has been performed so far, use the width of the rest of the text
                        : (restWidth / range));
                //Advance at least one character per round
                int fittingCharacters = (characterWidth > 0.0f) ? (int) Math.min((fittingWidth - fittingTextWidth) / characterWidth, range - 1) : range - 1;
                guess = fitting + Math.max(1, fittingCharacters);
            }

            //Try to find a break opportunity before the guess
            int candidate = MarkdownLineBreaks.previous(text, guess, fitting);
            //If there is none, try to find a break opportunity after the guess
            if (candidate == -1) {
                candidate = MarkdownLineBreaks.next(text, guess + 1, end);
            }
            if (candidate == -1) {
                break;
            }

            //Measure the fragment up to the candidate break point and update the bounds
            float candidateWidth = fragment.measurePiece(style, start, candidate);
            if ((lineWidth + (roomAroundText + (candidateWidth * scale)) + padding) <= renderer.optimalWidth) {
                fitting = candidate;
                fittingTextWidth = candidateWidth;
            } else {
                end = candidate;
                endWidth = candidateWidth;
                endMeasured = true;
            }

            round++;
        }

        if (fitting > start) {
            this.lineEndWidth = fittingTextWidth;
            return fitting;
        }
        // If no break fits, the nearest one that doesn't fit is returned, so an overlong word
        // still goes on its own line.
        this.lineEndWidth = endWidth;
        return endMeasured ? end : -1;
    }

    /**
     * Breaking before such a fragment would only produce an empty line.
     */
    private static boolean isEmptyLineEnd(@NotNull MarkdownTextFragment fragment) {
        return fragment.naturalLineBreakAfter
                && fragment.text.isEmpty()
                && (fragment.imageSupplier == null);
    }

    void updateMetrics() {

        MarkdownRenderer renderer = this.renderer;
        List<MarkdownTextLine> lines = renderer.lines;
        float padding = renderer.scaling.padding();

        //Find the max line width, excluding lines with images
        boolean containsImages = false;
        float maxLineWidth = 0.0f;
        for (MarkdownTextLine line : lines) {
            if (line.containsImages) {
                containsImages = true;
            } else {
                if (line.lineWidth > maxLineWidth) {
                    maxLineWidth = line.lineWidth;
                }
            }
        }
        renderer.realWidth = maxLineWidth;
        //Padding must be included on all sides
        renderer.realWidth += padding + padding;

        //Snapshot the images and update the size of lines containing images
        this.measuredImages.clear();
        if (containsImages) {
            for (MarkdownTextLine line : lines) {
                if (!line.containsImages) {
                    continue;
                }
                for (MarkdownTextFragment f : line.fragments) {
                    if (f.imageSupplier != null) {
                        this.measuredImages.add(new MeasuredImage(f));
                    }
                }
                line.updateSize();
                if (line.lineWidth > maxLineWidth) {
                    maxLineWidth = line.lineWidth;
                }
            }
            //Update the real width, line lengths could have changed from image line updates
            renderer.realWidth = maxLineWidth;
            //Padding must be included on all sides
            renderer.realWidth += padding + padding;
        }

        float realInnerWidth = renderer.getRealWidth() - padding - padding;
        float lineOffsetY = padding;
        boolean sorted = true;
        MarkdownTextLine previousLine = null;
        boolean collapsedBlankLineBetween = false;
        int blankLineRow = 0;
        int lineIndex = 0;

        for (MarkdownTextLine line : lines) {

            line.index = lineIndex++;

            float lineAlignmentOffsetX = 0.0f;
            if (line.isAlignmentAllowed(line.alignment)) {
                //Handle centered text line offset
                if (line.alignment == MarkdownRenderer.MarkdownLineAlignment.CENTERED) {
                    // Example: inner width 200 and line width 150 give an offset of 25. Lines
                    // wider than the inner width get no offset.
                    lineAlignmentOffsetX = Math.max(0.0f, realInnerWidth - line.lineWidth);
                    if (lineAlignmentOffsetX > 0.0f) {
                        lineAlignmentOffsetX /= 2.0f;
                    }
                }
                //Handle right-aligned text line offset
                if (line.alignment == MarkdownRenderer.MarkdownLineAlignment.RIGHT) {
                    lineAlignmentOffsetX = Math.max(0.0f, realInnerWidth - line.lineWidth);
                }
            }

            line.layoutOffsetX = padding + renderer.scaling.snapOffset(lineAlignmentOffsetX);
            line.offsetX = line.layoutOffsetX;

            // This counts consecutive BLANK lines, starting at 1.
            blankLineRow = (line.blockType == MarkdownBlockType.BLANK) ? (blankLineRow + 1) : 0;
            line.collapsed = (blankLineRow > 0) && MarkdownBlockSpacing.isCollapsedBlankLine(renderer, blankLineRow);

            // A collapsed line takes no height and never becomes previousLine. The next line's
            // spacing is told a collapsed blank line came before it.
            if (line.collapsed) {
                line.lineHeight = 0.0f;
                collapsedBlankLineBetween = true;
            } else {
                float space = (previousLine == null)
                        ? MarkdownBlockSpacing.aboveFirst(renderer, line)
                        : MarkdownBlockSpacing.between(renderer, previousLine, line, collapsedBlankLineBetween);
                // Negative spacing can lift a line above its predecessor, which turns off binary
                // search for visible lines.
                if (space < 0.0f) {
                    sorted = false;
                }
                lineOffsetY += space;
                previousLine = line;
                collapsedBlankLineBetween = false;
            }

            line.offsetY = lineOffsetY;
            //Update the line's layout without drawing it
            line.onRender(null, 0, 0, 0.0f, false);
            lineOffsetY += line.lineHeight;
        }

        if (previousLine != null) {
            lineOffsetY += MarkdownBlockSpacing.belowLast(renderer, previousLine);
        }

        renderer.realHeight = lineOffsetY + padding;
        this.linesSortedByPosition = sorted;

    }

    /**
     * Returns whether any of the {@link MarkdownTextFragment}s that currently contain images
     * changed since the last call to {@link #updateMetrics()}.
     */
    boolean haveImagesChanged() {
        for (int i = 0; i < this.measuredImages.size(); i++) {
            if (this.measuredImages.get(i).hasChanged()) {
                return true;
            }
        }
        return false;
    }

    void resetHoveredPieces() {
        for (int i = 0; i < this.splitFragments.size(); i++) {
            this.splitFragments.get(i).resetHoveredPieces();
        }
    }

    /**
     * If lines aren't sorted by position, all lines are treated as visible.
     */
    void updateVisibleLines() {

        List<MarkdownTextLine> lines = renderer.lines;
        int lineCount = lines.size();

        int first = 0;
        int end = lineCount;
        if (this.linesSortedByPosition) {

            //Binary search for the first line overlapping the visible vertical range
            int low = 0;
            int high = lineCount;
            while (low < high) {
                // The unsigned shift keeps the midpoint non-negative even if low + high overflows.
                int mid = (low + high) >>> 1;
                if (this.isLineAboveVisibleRange(lines.get(mid))) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            first = low;

            //Binary search for the first line no longer overlapping the visible vertical range
            high = lineCount;
            // low still equals first here, since no line before first can be below the visible
            // range.
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (this.isLineBelowVisibleRange(lines.get(mid))) {
                    high = mid;
                } else {
                    low = mid + 1;
                }
            }

            //Expand by one line at both ends
            first = Math.max(0, first - 1);
            end = Math.min(lineCount, low + 1);

            //Trim lines at both ends that aren't actually visible
            for (; (first < end) && !this.isLineVisible(lines.get(first)); first++) {
            }
            for (; (end > first) && !this.isLineVisible(lines.get(end - 1)); end--) {
            }

        }

        // This must run before the fields are overwritten, because it reads the previous visible
        // range.
        this.resetHoverOfHiddenLines(first, end);
        this.firstVisibleLine = first;
        this.visibleLinesEnd = end;

    }

    private void resetHoverOfHiddenLines(int newFirstVisibleLine, int newVisibleLinesEnd) {

        List<MarkdownTextLine> lines = renderer.lines;

        //Check every line after the lines were replaced or when they aren't sorted by position,
        //otherwise only the previously visible lines need to be checked
        boolean checkAllLines = this.linesReplaced || !this.linesSortedByPosition;
        this.linesReplaced = false;

        int first = checkAllLines ? 0 : this.firstVisibleLine;
        // Math.min guards against a visible range recorded for a longer line list.
        int end = checkAllLines ? lines.size() : Math.min(this.visibleLinesEnd, lines.size());
        for (int i = first; i < end; i++) {
            MarkdownTextLine line = lines.get(i);
            if ((i < newFirstVisibleLine) || (i >= newVisibleLinesEnd)
                    || (!this.linesSortedByPosition && !this.isLineVisible(line))) {
                renderer.interactions.resetHoveredFragments(line.fragments);
            }
        }

    }

    boolean isLineVisible(@NotNull MarkdownTextLine line) {
        return !this.isLineAboveVisibleRange(line) && !this.isLineBelowVisibleRange(line);
    }

    /**
     * A line touching the top or bottom edge still counts as visible.
     */
    private boolean isLineAboveVisibleRange(@NotNull MarkdownTextLine line) {
        return ((renderer.y + line.offsetY + line.lineHeight) < renderer.visibleTop);
    }

    private boolean isLineBelowVisibleRange(@NotNull MarkdownTextLine line) {
        return ((renderer.y + line.offsetY) > renderer.visibleBottom);
    }

    /**
     * This is filled lazily before the first rebuild; every rebuildLines refreshes it.
     */
    float getSpaceWidth() {
        if (Float.isNaN(this.spaceWidth)) {
            this.spaceWidth = renderer.textFont.width(" ");
        }
        return this.spaceWidth;
    }

    /**
     * Identity-based snapshot of a {@link MarkdownTextFragment} that currently contains an image.
     * <p>
     * Snapshots the current {@link ITexture} instance and its dimensions and aspect ratio at
     * snapshot creation, so future changes to the rendered texture content can be detected.
     */
    private static final class MeasuredImage {

        private final MarkdownTextFragment fragment;
        @Nullable
        private final ITexture texture;
        private final int width;
        private final int height;
        private final int aspectRatioWidth;
        private final int aspectRatioHeight;

        private MeasuredImage(@NotNull MarkdownTextFragment fragment) {
            this.fragment = fragment;
            this.texture = fragment.imageSupplier.get();
            if (this.texture != null) {
                this.width = this.texture.getWidth();
                this.height = this.texture.getHeight();
                AspectRatio aspectRatio = this.texture.getAspectRatio();
                this.aspectRatioWidth = aspectRatio.getInputWidth();
                this.aspectRatioHeight = aspectRatio.getInputHeight();
            } else {
                this.width = 0;
                this.height = 0;
                this.aspectRatioWidth = 0;
                this.aspectRatioHeight = 0;
            }
        }

        private boolean hasChanged() {
            ITexture current = this.fragment.imageSupplier.get();
            // A different instance, or a change between null and non-null, is always a change. The
            // same instance is still checked for a new size or aspect ratio.
            if (current != this.texture) {
                return true;
            }
            if (current == null) {
                return false;
            }
            if ((current.getWidth() != this.width) || (current.getHeight() != this.height)) {
                return true;
            }
            //Compare the aspect ratio
            AspectRatio aspectRatio = current.getAspectRatio();
            return (aspectRatio.getInputWidth() != this.aspectRatioWidth)
                    || (aspectRatio.getInputHeight() != this.aspectRatioHeight);
        }

    }

}
