package de.ixlevia.fancymenu.util.rendering.ui.dialog.message;

/**
 * Layout geometry for message dialogs: text/button sizing, scrolling and visible-line math.
 * Coordinates are relative to the dialog body's top-left corner.
 */
record MessageDialogLayout(int textX, int textY,
                           int iconX, int iconY,
                           int messageAreaTop, int messageAreaHeight,
                           int maxScroll,
                           int scrollBarCenterX,
                           int buttonY) {

    static final int ICON_SIZE = 32;
    private static final int ICON_GAP = 12;
    static final int PADDING = 16;
    static final int LINE_SPACING = 14;
    static final int BUTTON_WIDTH = 120;
    static final int BUTTON_HEIGHT = 20;
    static final int BUTTON_GAP = 8;
    private static final int BUTTON_BOTTOM_PADDING = 20;
    private static final int MESSAGE_MARGIN = 8;
    /** Extra pixels kept above the message text for glyphs that paint beyond their line. */
    static final int GLYPH_OVERHANG = 4;
    private static final int MIN_WRAP_WIDTH = 20;
    private static final int MIN_BUTTON_WIDTH = 20;
    private static final int WHEEL_SCROLL_LINES = 3;
    /** Bodies up to this share of the screen are built to fit without scrolling. */
    private static final float MAX_SCREEN_SHARE = 0.75F;
    /** A scroll range shorter than this (in pixels) fits on screen without scrolling. */
    private static final int MIN_SCROLL = 42;
    private static final int SCREEN_BOTTOM_GAP = 4;
    /** Screen height that must stay free for a body to grow past {@link #MAX_SCREEN_SHARE}. */
    private static final int SCREEN_RESERVED_HEIGHT = 55;

    /**
     * @param bodyWidth  outer body width
     * @param bodyHeight outer body height
     * @param lineCount  number of wrapped message lines
     * @param textWidth  width of the widest wrapped line, used to center the icon+text block when the body
     *                   is wider than its text
     * @param hasIcon    whether the icon occupies its column next to the text
     */
    static MessageDialogLayout of(int bodyWidth, int bodyHeight, int lineCount, int textWidth, boolean hasIcon) {
        int buttonY = bodyHeight - BUTTON_HEIGHT - BUTTON_BOTTOM_PADDING;
        int linesTop = PADDING + MESSAGE_MARGIN;
        // Stays non-negative when the body is too short, which makes messageAreaHeight 0 and hides
        // every line.
        int areaHeight = Math.max(0, buttonY - MESSAGE_MARGIN - linesTop);
        int textBlockHeight = lineCount * LINE_SPACING;
        int contentHeight = getMessageHeight(lineCount, hasIcon);

        int blockTop;
        int textY;
        int iconY;
        int maxScroll;

        if (contentHeight <= areaHeight) {
            blockTop = linesTop + (areaHeight - contentHeight) / 2;
            textY = blockTop + (contentHeight - textBlockHeight) / 2;
            iconY = blockTop + (contentHeight - ICON_SIZE) / 2;
            maxScroll = 0;
        } else {
            iconY = linesTop + (areaHeight - ICON_SIZE) / 2;
            // The icon stays fixed and only the text scrolls. When just the icon is taller than
            // the area, the text is centered and maxScroll stays 0.
            if (textBlockHeight > areaHeight) {
                textY = linesTop;
                maxScroll = textBlockHeight - areaHeight;
            } else {
                textY = linesTop + (areaHeight - textBlockHeight) / 2;
                maxScroll = 0;
            }
        }

        // The message area starts GLYPH_OVERHANG pixels above the first line so overhanging glyphs are not clipped.
        int messageAreaTop = linesTop - GLYPH_OVERHANG;
        int messageAreaHeight = areaHeight > 0 ? areaHeight + GLYPH_OVERHANG : 0;

        int iconX = getContentX(bodyWidth, textWidth, hasIcon);
        return new MessageDialogLayout(iconX + getTextOffset(hasIcon), textY, iconX, iconY, messageAreaTop, messageAreaHeight, maxScroll, bodyWidth - MESSAGE_MARGIN, buttonY);
    }

    /** X offset of the message text relative to the icon column's left edge. */
    private static int getTextOffset(boolean hasIcon) {
        return hasIcon ? ICON_SIZE + ICON_GAP : 0;
    }

    /**
     * X of the icon+text content block. Centered when the content is narrower than the body;
     * left-aligned with the body padding when the content is wider so the widest line never clips.
     */
    private static int getContentX(int bodyWidth, int textWidth, boolean hasIcon) {
        // With no text, only the icon column, or nothing, is centered.
        int contentWidth = textWidth > 0 ? getTextOffset(hasIcon) + textWidth : (hasIcon ? ICON_SIZE : 0);
        return Math.max(PADDING, (bodyWidth - contentWidth) / 2);
    }

    /** The width messages wrap at for a body of {@code bodyWidth}. */
    static int getWrapWidth(int bodyWidth, boolean hasIcon) {
        // A 300-wide body with an icon wraps at 300-32-44 = 224.
        return Math.max(MIN_WRAP_WIDTH, bodyWidth - 2 * PADDING - getTextOffset(hasIcon));
    }

    /**
     * The body height that fits an entire message, so the dialog needs no scroll area.
     */
    static int getFittingBodyHeight(int lineCount, boolean hasIcon) {
        // With 3 lines and an icon this is 16+8+42+8+20+20 = 114. The area in of() is then exactly
        // the content height, so maxScroll is 0.
        return PADDING + MESSAGE_MARGIN + getMessageHeight(lineCount, hasIcon) + MESSAGE_MARGIN + BUTTON_HEIGHT + BUTTON_BOTTOM_PADDING;
    }

    /**
     * The body height to request for a dialog on a screen of {@code screenHeight}: the full
     * {@linkplain #getFittingBodyHeight fitting height} when it fits within {@link #MAX_SCREEN_SHARE} of the
     * screen, or when the overflow is shorter than {@link #MIN_SCROLL} and still fits on screen;
     * {@link #MAX_SCREEN_SHARE} of the screen otherwise.
     */
    static int getMinBodyHeight(int lineCount, boolean hasIcon, float screenHeight) {
        int fittingHeight = getFittingBodyHeight(lineCount, hasIcon);
        // The cast truncates toward zero.
        int maxHeight = (int) (screenHeight * MAX_SCREEN_SHARE);
        if (fittingHeight <= maxHeight) {
            return fittingHeight;
        }
        // For screenHeight 400, maxHeight is 300. A fitting height of 330 overflows by 30 and is
        // at most 345, so 330 is returned.
        boolean scrollWouldBeTiny = fittingHeight - maxHeight < MIN_SCROLL;
        boolean screenHasRoom = fittingHeight <= screenHeight - SCREEN_RESERVED_HEIGHT;
        return scrollWouldBeTiny && screenHasRoom ? fittingHeight : maxHeight;
    }

    /** Buttons share the row equally, capped at {@link #BUTTON_WIDTH} and shrinking when the body is too narrow. */
    static int getButtonWidth(int bodyWidth, int buttonCount) {
        // Zero or negative counts are treated as one button.
        buttonCount = Math.max(1, buttonCount);
        int available = bodyWidth - PADDING - BUTTON_GAP * (buttonCount - 1);
        // The MIN_BUTTON_WIDTH floor can make the row wider than the body. For example, 200 wide
        // with 3 buttons gives (200-16-16)/3 = 56 each.
        return Math.max(MIN_BUTTON_WIDTH, Math.min(BUTTON_WIDTH, available / buttonCount));
    }

    /** Left X of the centered button row. */
    static int getButtonRowX(int bodyWidth, int buttonCount, int buttonWidth) {
        buttonCount = Math.max(1, buttonCount);
        // This is negative when the row is wider than the body.
        return (bodyWidth - (buttonWidth * buttonCount + BUTTON_GAP * (buttonCount - 1))) / 2;
    }

    private static int getMessageHeight(int lineCount, boolean hasIcon) {
        return Math.max(lineCount * LINE_SPACING, hasIcon ? ICON_SIZE : 0);
    }

    boolean isScrollable() {
        return maxScroll > 0;
    }

    /** The scroll offset, in pixels, for a normalized scroll position in {@code [0, 1]}. */
    int getScrollOffset(float scroll) {
        if (maxScroll <= 0) {
            return 0;
        }
        // Out-of-range positions are clamped before scaling.
        return Math.round(Math.max(0.0F, Math.min(1.0F, scroll)) * maxScroll);
    }

    /** The normalized scroll position after scrolling by {@code wheelAmount} notches from {@code scroll}. */
    float getScrollAfterWheel(float scroll, double wheelAmount) {
        if (maxScroll <= 0) {
            return 0.0F;
        }
        // A positive wheelAmount scrolls up, and each notch is 3 lines, or 42 pixels.
        double offset = getScrollOffset(scroll) - wheelAmount * WHEEL_SCROLL_LINES * LINE_SPACING;
        // Round to a whole pixel.
        long clampedOffset = Math.round(Math.max(0.0, Math.min(maxScroll, offset)));
        return (float) clampedOffset / maxScroll;
    }

    /** The first message line visible at a scroll offset. */
    int getFirstVisibleLine(int scrollOffset) {
        // textY - messageAreaTop is at least GLYPH_OVERHANG when the text starts at linesTop. At
        // offset 30 that leaves 26 hidden pixels, so line 1 is first and is still partly visible.
        int hiddenAbove = scrollOffset - (textY - messageAreaTop);
        // Negative values mean no line is hidden yet, and Java's truncating division alone would
        // not clamp those below -13.
        return Math.max(0, hiddenAbove / LINE_SPACING);
    }

    /** One past the last message line visible at a scroll offset, capped at {@code lineCount}. */
    int getVisibleLineEnd(int scrollOffset, int lineCount) {
        if (messageAreaHeight <= 0) {
            return 0;
        }
        // messageAreaTop + messageAreaHeight equals linesTop + areaHeight, and GLYPH_OVERHANG
        // extends it further below. For example, with offset 0, textY = linesTop and areaHeight
        // 100, visibleBottom is 104.
        int visibleBottom = scrollOffset + messageAreaTop + messageAreaHeight + GLYPH_OVERHANG - textY;
        // Ceiling division counts a partly visible last line. The example above gives (104 + 13) /
        // 14 = 8, so lines 0 to 7 are drawn.
        int end = (visibleBottom + LINE_SPACING - 1) / LINE_SPACING;
        return Math.max(0, Math.min(lineCount, end));
    }

}
