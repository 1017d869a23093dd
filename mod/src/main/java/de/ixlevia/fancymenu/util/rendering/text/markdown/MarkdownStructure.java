/*
 * Scans markdown-like text once and records where block and inline constructs begin, so a renderer
 * can later walk the text position by position and ask what starts there. The constructor keeps
 * per-line and per-span state (code, plain text, quote, pending link) and appends events as groups
 * of four ints: start index, Event ordinal and two values. Emphasis-style markers go to a
 * MarkdownFormatMarkers instead. MarkerLookahead answers whether a closing marker exists later,
 * using cached forward searches that skip tables. After construction, getEventAt must be called
 * with positions that never go backwards, and getEventValue and getSecondEventValue read the
 * values of the event it last returned.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MarkdownStructure {

    private static final boolean[] INSIDE_LINE_EVENT_CHARACTERS = new boolean[168];
    /**
     * Marks that no link is pending in the link-tracking locals, and is the not-found value that
     * MarkdownSyntax lookup results and the next table start are compared against.
     */
    private static final int NO_LINK = -1;
    /**
     * Label-end state for a link whose label end was reached inside code or plain text, so the
     * "](" has to be searched again once that span closes; the pending LINK_OPEN is dropped if a
     * line break comes first.
     */
    private static final int LINK_LABEL_END_UNKNOWN = -2;
    /**
     * Ints per event in events: start index, Event ordinal, first value, second value.
     */
    private static final int EVENT_SIZE = 4;
    /**
     * Cached once so getEventAt can map stored ordinals back without the array copy that each
     * values() call makes.
     */
    private static final Event[] EVENT_TYPES;
    /**
     * Shared empty starting array; addEvent replaces it through Arrays.copyOf on the first add, so
     * it is never written.
     */
    private static final int[] NO_EVENTS;

    static {
        for (char c : new char[] {'\n', '\u00a7', '&', '\\', '[', ']', '`', ';', '*', '_', '~', '+', '%'}) INSIDE_LINE_EVENT_CHARACTERS[c] = true;
        EVENT_TYPES = Event.values();
        NO_EVENTS = new int[0];
    }

    /**
     * Only the first eventsEnd ints are used. Each loop step of the constructor adds at most one
     * event and the index only moves forward, so start indices are strictly increasing, which
     * getEventAt depends on.
     */
    private int[] events = NO_EVENTS;
    private int eventsEnd = 0;
    /**
     * Read cursor of getEventAt: offset of the next unread event and its start index, or
     * Integer.MAX_VALUE once all are consumed or when there are none.
     */
    private int nextEvent = 0;
    private int nextEventIndex = Integer.MAX_VALUE;
    /**
     * Values of the event most recently returned by getEventAt; left unchanged when NONE is
     * returned for a position with no event.
     */
    private int eventValue;
    private int secondEventValue;
    /**
     * Parsed data of HYPERLINK_IMAGE lines, created on the first one; each such event's value is
     * an index into this list.
     */
    @Nullable
    private List<MarkdownSyntax.HyperlinkImage> hyperlinkImages = null;

    final MarkdownFormatMarkers formatMarkers = new MarkdownFormatMarkers();

    /**
     * Expects tables ordered by start, because nextTable only moves forward and a table is matched
     * only when the scan stops exactly on its start. With parseMarkdown false, only tables,
     * formatting codes and line starts are tracked; the other flags switch single optional
     * syntaxes on.
     */
    MarkdownStructure(@NotNull String text, boolean parseMarkdown, @NotNull List<MarkdownTableParser.Table> tables,
                      boolean extendedBulletListMarkers, boolean numberedLists, boolean callouts) {

        // The lookahead shares text and tables, and the queries made here move forward along with
        // the scan, as its caches require.
        MarkerLookahead lookahead = new MarkerLookahead(text, tables);
        int length = text.length();
        // When true, the next examined character counts as a line start; it begins true for the
        // first character of the text.
        boolean queueNewLine = true;
        boolean headlineLine = false;
        boolean code = false;
        boolean singleLineCode = false;
        boolean plainText = false;
        boolean quote = false;
        // Counts of centered and right alignment lines, needed after the scan to decide which
        // markers open a region and which close it.
        int centeredAlignmentMarkers = 0;
        int rightAlignmentMarkers = 0;
        // Pending link: label end (or NO_LINK or LINK_LABEL_END_UNKNOWN), its target end, and the
        // events offset of its LINK_OPEN so that event can be patched or removed. While a link is
        // pending, no further '[' opens another one.
        int linkLabelEnd = NO_LINK;
        int linkTargetEnd = NO_LINK;
        int linkOpenEvent = NO_LINK;
        // Cached end of the current line, recomputed only once the scan has moved past it.
        int lineEnd = NO_LINK;
        int nextTable = 0;
        int nextTableStart = (tables.isEmpty() ? NO_LINK : tables.get(0).start());

        for (int index = 0; index < length; index++) {

            char c = text.charAt(index);
            // atLineStart is true for the first character of a line and after a whole-line construct.
            // Other characters outside INSIDE_LINE_EVENT_CHARACTERS are skipped, so '#', '>', '-',
            // '!', '^' and '|' only act at a line start.
            boolean atLineStart = queueNewLine;
            // Characters at or above the flag table's length are skipped like the other unflagged
            // ones.
            if (!atLineStart && !(c < INSIDE_LINE_EVENT_CHARACTERS.length && INSIDE_LINE_EVENT_CHARACTERS[c])) continue;
            queueNewLine = false;

            if (lineEnd < index) lineEnd = MarkdownSyntax.getLineEnd(text, index);

            // A line break ends any link whose label end was lost inside code or plain text, so
            // its LINK_OPEN is turned into NONE.
            if (c == '\n') {
                if (linkLabelEnd == LINK_LABEL_END_UNKNOWN) {
                    removeEvent(linkOpenEvent);
                    linkLabelEnd = NO_LINK;
                }
            }

            // Inside code or plain text, a table becomes ordinary text for the lookahead as well.
            // Otherwise one TABLE event, whose value is the table's list index, stands for the
            // whole table, and the scan resumes after table.end() at a line start.
            if (index == nextTableStart) {
                MarkdownTableParser.Table table = tables.get(nextTable);
                nextTable++;
                nextTableStart = ((nextTable < tables.size()) ? tables.get(nextTable).start() : NO_LINK);
                if (code || plainText) {
                    lookahead.readTableAsText(table);
                } else {
                    addEvent(index, Event.TABLE, nextTable - 1, 0);
                    index = table.end();
                    queueNewLine = true;
                    continue;
                }
            }

            // Example: for "# Title\n  \nText", the break after "Title" gets SKIPPED_LINE_BREAK
            // because the next line holds only spaces. queueNewLine stays false, so the blank
            // line's own break is what makes "Text" a line start.
            if ((c == '\n') && headlineLine) {
                headlineLine = false;
                int lineStart = index + 1;
                // Skip the line break after a headline if the next line is blank
                if (MarkdownSyntax.containsOnly(text, lineStart, MarkdownSyntax.getLineEnd(text, lineStart), MarkdownSyntax.IS_SPACE)) {
                    addEvent(index, Event.SKIPPED_LINE_BREAK, 0, 0);
                    continue;
                }
            }

            if (((c == '\u00a7') || ((c == '&') && !code)) && MarkdownSyntax.isFormattingCode(text, index)) {
                addEvent(index, Event.FORMATTING_CODE, 0, 0);
                index++;
                // Restoring atLineStart keeps a line that begins with a formatting code at line start, so
                // a following "# " still makes a headline. index++ skips the code's second
                // character.
                queueNewLine = atLineStart;
                continue;
            }

            // Without markdown parsing, nothing beyond line-start tracking is needed after the
            // steps above.
            if (!parseMarkdown) {
                if (c == '\n') queueNewLine = true;
                continue;
            }

            // False inside inline code, code blocks and plain text; the code and plain-text
            // markers below are still checked, each under its own conditions.
            boolean markdown = !code && !plainText;

            // index++ consumes the escaped character, so it is never read as markup.
            if ((c == '\\') && markdown && ((index + 1) < length)
                    && MarkdownSyntax.isEscapableMarkdownCharacter(text.charAt(index + 1))) {
                addEvent(index, Event.ESCAPE, 0, 0);
                index++;
                continue;
            }

            // Only one to three hashes followed by a space count. Example: "## Title" at 0 gives
            // HEADLINE with value 2, index becomes 2 and the loop resumes at 3, the 'T'.
            if (atLineStart && (c == '#') && markdown) {
                int hashtags = text.startsWith("# ", index) ? 1
                        : (text.startsWith("## ", index) ? 2
                        : (text.startsWith("### ", index) ? 3 : 0));
                if (hashtags > 0) {
                    addEvent(index, Event.HEADLINE, hashtags, 0);
                    headlineLine = true;
                    index += hashtags;
                    continue;
                }
            }

            if (atLineStart && markdown) {
                // Allows spaces before the item marker
                int right = index;
                while ((right < lineEnd) && (text.charAt(right) == ' ')) right++;
                int recordStart = right;
                int left = MarkdownSyntax.getListItemMarkerEnd(text, right, extendedBulletListMarkers, numberedLists);
                // Up to 19 leading spaces are accepted. The event stores the marker's start and
                // end, and the scan resumes one past the marker end.
                if ((left != NO_LINK) && ((recordStart - index) <= 19)) {
                    addEvent(index, Event.LIST_ITEM, recordStart, left);
                    index = left;
                    continue;
                }
            }

            // In markdown mode each case consumes its character; otherwise the switch is left and
            // the later checks still run.
            switch (c) {
                case '*' -> {
                    if (markdown) {
                        // Passes both the single and the paired marker kind together with the
                        // position.
                        this.formatMarkers.addPaired(MarkdownFormatMarkers.FormatMarker.ASTERISK, MarkdownFormatMarkers.FormatMarker.ASTERISK_PAIR, index);
                        continue;
                    }
                }
                case '_' -> {
                    if (markdown) {
                        // The whole run is consumed at once so its length can decide the markers;
                        // index = to - 1 lets the loop step land on the first character after the
                        // run.
                        int to = index + 1;
                        while ((to < length) && (text.charAt(to) == '_')) to++;
                        addUnderscoreMarkers(text, index, to);
                        index = to - 1;
                        continue;
                    }
                }
                case '+' -> {
                    if (markdown) {
                        // Same run handling as for underscores; only the run length two produces
                        // markers.
                        int to = index + 1;
                        while ((to < length) && (text.charAt(to) == '+')) to++;
                        addPlusMarkers(text, index, to);
                        index = to - 1;
                        continue;
                    }
                }
                case '~' -> {
                    if (markdown) {
                        this.formatMarkers.addPaired(MarkdownFormatMarkers.FormatMarker.TILDE, MarkdownFormatMarkers.FormatMarker.TILDE_PAIR, index);
                        continue;
                    }
                }
                case '%' -> {
                    if (markdown) {
                        // In markdown mode a '%' never reaches the later checks: it is a font or
                        // color suffix, skips a font prefix that ends within the line, or is
                        // passed over.
                        if (text.startsWith("%!!%", index)) {
                            this.formatMarkers.add(MarkdownFormatMarkers.FormatMarker.FONT_SUFFIX, index);
                            continue;
                        }
                        if (text.startsWith("%#%", index)) {
                            this.formatMarkers.add(MarkdownFormatMarkers.FormatMarker.COLOR_SUFFIX, index);
                            continue;
                        }
                        int afterMarker = MarkdownSyntax.getFontPrefixEnd(text, index, lineEnd);
                        if (afterMarker != NO_LINK) {
                            index = afterMarker - 1;
                        }
                        continue;
                    }
                }
            }

            // A hyperlink image must start the line with "[![" and takes the whole line; the event
            // value indexes the stored data.
            if (atLineStart && (c == '[') && markdown && text.startsWith("[![", index)) {
                MarkdownSyntax.HyperlinkImage hyperlinkImage = MarkdownSyntax.getHyperlinkImageFromLine(text.substring(index, lineEnd));
                if (hyperlinkImage != null) {
                    if (this.hyperlinkImages == null) this.hyperlinkImages = new ArrayList<>();
                    this.hyperlinkImages.add(hyperlinkImage);
                    addEvent(index, Event.HYPERLINK_IMAGE, this.hyperlinkImages.size() - 1, 0);
                    index = lineEnd;
                    queueNewLine = true;
                    continue;
                }
            }

            // The event keeps the label end and the target end, and the scan moves to the end of
            // the line.
            if (atLineStart && (c == '!') && markdown && text.startsWith("![", index)) {
                int labelEnd = MarkdownSyntax.getLinkLabelEnd(text, index + "![".length());
                int targetEnd = ((labelEnd != NO_LINK) ? MarkdownSyntax.getLinkTargetEnd(text, labelEnd + "](".length()) : NO_LINK);
                if (targetEnd != NO_LINK) {
                    addEvent(index, Event.IMAGE, labelEnd, targetEnd);
                    index = lineEnd;
                    queueNewLine = true;
                    continue;
                }
            }

            // A link opens only when both the label and the target are found ahead; the target
            // search starts after the two-character "](" at labelEnd.
            if ((c == '[') && (linkLabelEnd == NO_LINK) && markdown) {
                int labelEnd = MarkdownSyntax.getLinkLabelEnd(text, index + 1);
                int targetEnd = ((labelEnd != NO_LINK) ? MarkdownSyntax.getLinkTargetEnd(text, labelEnd + "](".length()) : NO_LINK);
                if (targetEnd != NO_LINK) {
                    // eventsEnd before the add is the offset the LINK_OPEN is about to occupy.
                    linkOpenEvent = eventsEnd;
                    linkLabelEnd = labelEnd;
                    linkTargetEnd = targetEnd;
                    addEvent(index, Event.LINK_OPEN, labelEnd, targetEnd);
                    continue;
                }
            }

            // In markdown mode, LINK_CLOSE carries the target end and the scan jumps past the
            // target. Inside code or plain text the close cannot be taken, so the state becomes
            // LINK_LABEL_END_UNKNOWN and is resolved when that span closes.
            if (index == linkLabelEnd) {
                if (markdown) {
                    // We can always close the link without checking for the link-close syntax
                    // because we only end up here if we know it exists
                    addEvent(index, Event.LINK_CLOSE, linkTargetEnd, 0);
                    index = linkTargetEnd;
                    linkLabelEnd = NO_LINK;
                    continue;
                } else {
                    linkLabelEnd = LINK_LABEL_END_UNKNOWN;
                }
            }

            // The first "> " line opens the quote. With callouts enabled and a callout type on
            // that line, it becomes instead a whole-line CALLOUT whose value is the type's
            // ordinal. Later "> " lines give QUOTE_PREFIX, and index++ plus the loop step skip the
            // "> ".
            if (atLineStart && (c == '>') && markdown) {
                if (text.startsWith("> ", index)) {
                    if (!quote) {
                        quote = true;
                        MarkdownTextFragment.CalloutType calloutType = (callouts ? MarkdownSyntax.getCalloutType(text, index + "> ".length(), lineEnd) : null);
                        if (calloutType != null) {
                            addEvent(index, Event.CALLOUT, calloutType.ordinal(), 0);
                            index = lineEnd;
                            queueNewLine = true;
                            continue;
                        } else {
                            addEvent(index, Event.QUOTE_OPEN, 0, 0);
                        }
                    } else {
                        addEvent(index, Event.QUOTE_PREFIX, 0, 0);
                    }
                    index++;
                    continue;
                } else {
                    // A '>' whose lineEnd is one past it, that is a line holding only '>',
                    // continues an open quote as an empty quote line.
                    if (quote && ((lineEnd - index) == 1)) {
                        addEvent(index, Event.QUOTE_EMPTY_LINE, 0, 0);
                        continue;
                    }
                }
            }

            // Only a whitespace-only line ends a quote; a non-blank line without "> " stays inside
            // it and adds no event. queueNewLine stays true, so the next character is again a line
            // start.
            if (atLineStart && quote && markdown && MarkdownSyntax.containsOnly(text, index, lineEnd, MarkdownSyntax.IS_TRIMMED_WHITESPACE)) {
                quote = false;
                addEvent(index, Event.QUOTE_END, 0, 0);
                queueNewLine = true;
                continue;
            }

            // The line must start with "---" and contain only separation-line characters to its
            // end.
            if (atLineStart && (c == '-') && markdown && text.startsWith("---", index)) {
                if (MarkdownSyntax.containsOnly(text, index, lineEnd, MarkdownSyntax.IS_SEPARATION_LINE_CHARACTER)) {
                    addEvent(index, Event.SEPARATION_LINE, 0, 0);
                    index = lineEnd;
                    queueNewLine = true;
                    continue;
                }
            }

            // Inline code opens on a single backtick only if another backtick follows before
            // lineEnd, so it never spans lines. It closes on the next backtick that does not start
            // "```", and a link label end lost inside it is searched again from the following
            // character.
            if ((c == '`') && !plainText) {
                if (!code && !text.startsWith("``", index) && lookahead.existsBetween(LookaheadMarker.CODE_BLOCK_SINGLE_LINE, index + 1, lineEnd)) {
                    addEvent(index, Event.CODE_OPEN, 0, 0);
                    code = true;
                    singleLineCode = true;
                    continue;
                } else {
                    if (code && singleLineCode && !text.startsWith("```", index)) {
                        addEvent(index, Event.CODE_CLOSE, 0, 0);
                        code = false;
                        if (linkLabelEnd == LINK_LABEL_END_UNKNOWN) {
                            linkLabelEnd = findLinkLabelEndAgain(text, linkOpenEvent, index + 1);
                            linkTargetEnd = events[linkOpenEvent + 3];
                        }
                        continue;
                    }
                }
            }

            // A fence opens only if no other backtick follows on its line and a closing "```" line
            // exists later. It closes on a "```" with only whitespace after it, and both cases
            // consume the whole line.
            if (atLineStart && (c == '`') && !plainText && text.startsWith("```", index)) {
                int afterMarker = index + "```".length();
                if (!code && (MarkdownSyntax.indexOfMarkerCharacter(text, '`', afterMarker, lineEnd) == NO_LINK)
                        && lookahead.existsFrom(LookaheadMarker.CODE_BLOCK_MULTI_LINE_END, lineEnd)) {
                    addEvent(index, Event.CODE_BLOCK_OPEN, 0, 0);
                    code = true;
                    singleLineCode = false;
                    index = lineEnd;
                    queueNewLine = true;
                    continue;
                } else {
                    if (code && !singleLineCode && MarkdownSyntax.containsOnly(text, afterMarker, lineEnd, MarkdownSyntax.IS_TRIMMED_WHITESPACE)) {
                        addEvent(index, Event.CODE_BLOCK_CLOSE, 0, 0);
                        code = false;
                        index = lineEnd;
                        queueNewLine = true;
                        continue;
                    }
                }
            }

            // Exactly two semicolons. Unlike inline code, the closing ";;" may lie on a later
            // line, because existsFrom has no upper bound. index++ consumes the second ';'.
            if ((c == ';') && !code && !text.startsWith(";;;", index) && text.startsWith(";;", index)) {
                if (!plainText && lookahead.existsFrom(LookaheadMarker.PLAIN_TEXT_SINGLE_LINE, index + 2)) {
                    addEvent(index, Event.PLAIN_TEXT_OPEN, 0, 0);
                    plainText = true;
                    index++;
                    continue;
                } else {
                    if (plainText) {
                        addEvent(index, Event.PLAIN_TEXT_CLOSE, 0, 0);
                        plainText = false;
                        index++;
                        if (linkLabelEnd == LINK_LABEL_END_UNKNOWN) {
                            linkLabelEnd = findLinkLabelEndAgain(text, linkOpenEvent, index + 1);
                            linkTargetEnd = events[linkOpenEvent + 3];
                        }
                        continue;
                    }
                }
            }

            // A ";;;" line opens a plain-text block only if a "\n;;;" appears after this line, and
            // closes an open one.
            if (atLineStart && (c == ';') && !code) {
                if (text.startsWith(";;;", index) && MarkdownSyntax.containsOnly(text, index + ";;;".length(), lineEnd, MarkdownSyntax.IS_TRIMMED_WHITESPACE)) {
                    if (!plainText && lookahead.existsFrom(LookaheadMarker.PLAIN_TEXT_MULTI_LINE_END, lineEnd)) {
                        addEvent(index, Event.PLAIN_TEXT_BLOCK_OPEN, 0, 0);
                        plainText = true;
                        index = lineEnd;
                        queueNewLine = true;
                        continue;
                    } else {
                        if (plainText) {
                            addEvent(index, Event.PLAIN_TEXT_BLOCK_CLOSE, 0, 0);
                            plainText = false;
                            index = lineEnd;
                            queueNewLine = true;
                            continue;
                        }
                    }
                }
            }

            // Each "^^^" or "|||" line becomes an ALIGNMENT event with the CENTERED or RIGHT
            // ordinal; whether it opens, closes or is dropped is settled after the scan, from the
            // counts.
            if (atLineStart && markdown && ((c == '^') || (c == '|'))) {
                boolean centerActive = (c == '^');
                String marker = (centerActive ? "^^^" : "|||");
                if (text.startsWith(marker, index) && MarkdownSyntax.containsOnly(text, index + marker.length(), lineEnd, MarkdownSyntax.IS_TRIMMED_WHITESPACE)) {
                    addEvent(index, Event.ALIGNMENT, (centerActive ? MarkdownRenderer.MarkdownLineAlignment.CENTERED : MarkdownRenderer.MarkdownLineAlignment.RIGHT).ordinal(), 0);
                    if (centerActive) {
                        centeredAlignmentMarkers++;
                    } else {
                        rightAlignmentMarkers++;
                    }
                    index = lineEnd;
                    queueNewLine = true;
                    continue;
                }
            }

            if (c == '\n') queueNewLine = true;

        }

        if ((centeredAlignmentMarkers > 0) || (rightAlignmentMarkers > 0)) {
            settleAlignmentMarkers(centeredAlignmentMarkers, rightAlignmentMarkers);
        }

        // A link still waiting for a lost label end when the text ends is dropped.
        if (linkLabelEnd == LINK_LABEL_END_UNKNOWN) removeEvent(linkOpenEvent);

        // Primes getEventAt with the first event's start; with no events it stays
        // Integer.MAX_VALUE, so every query returns NONE.
        if (eventsEnd > 0) nextEventIndex = events[0];

    }

    /**
     * Looks at the shown characters around a run, skipping formatting codes, to decide whether it
     * can open and/or close italics. Two or three underscores add a pair marker at the run start,
     * and one or three add a single marker at the run's last character. Example: "___x" at the
     * text start can only open, giving UNDERSCORE_PAIR_OPEN at 0 and UNDERSCORE_OPEN at 2. In
     * "a_b", an underscore between letters neither opens nor closes.
     */
    private void addUnderscoreMarkers(@NotNull String text, int recordStart, int right) {

        int count = (right - recordStart);
        // Runs longer than three underscores add no markers.
        if (count > 3) return;

        int before = getShownCharacterBefore(text, recordStart);
        int behind = getShownCharacterBehind(text, right);

        boolean spaceBefore = (before < 0) || isWhitespace(text.charAt(before));
        boolean spaceBehind = (behind >= text.length()) || isWhitespace(text.charAt(behind));

        boolean startsItalic = (!spaceBehind && (spaceBefore || !Character.isLetterOrDigit(text.charAt(before))));
        boolean endsItalic = (!spaceBefore && (spaceBehind || !Character.isLetterOrDigit(text.charAt(behind))));

        if (count >= 2) {
            if (startsItalic) formatMarkers.add(MarkdownFormatMarkers.FormatMarker.UNDERSCORE_PAIR_OPEN, recordStart);
            if (endsItalic) formatMarkers.add(MarkdownFormatMarkers.FormatMarker.UNDERSCORE_PAIR_CLOSE, recordStart);
        }

        if (count != 2) {
            if (startsItalic) formatMarkers.add(MarkdownFormatMarkers.FormatMarker.UNDERSCORE_OPEN, right - 1);
            if (endsItalic) formatMarkers.add(MarkdownFormatMarkers.FormatMarker.UNDERSCORE_CLOSE, right - 1);
        }

    }

    /**
     * The run can open when it is followed by a shown non-space character, unless that character
     * is punctuation and the one before is neither space nor punctuation; closing mirrors this.
     * Example: "a++b" both opens and closes at the run start, while "++b" at the text start only
     * opens.
     */
    private void addPlusMarkers(@NotNull String text, int recordStart, int right) {

        // Only a run of exactly two '+' counts.
        if (right - recordStart != "++".length()) return;

        int before = getShownCharacterBefore(text, recordStart);
        int behind = getShownCharacterBehind(text, right);

        boolean spaceBefore = before < 0 || isWhitespace(text.charAt(before));
        boolean spaceBehind = behind >= text.length() || isWhitespace(text.charAt(behind));
        boolean punctuationBefore = !spaceBefore && isPunctuation(text.charAt(before));
        boolean punctuationBehind = !spaceBehind && isPunctuation(text.charAt(behind));

        boolean startsUnderLine = (!spaceBehind && (!punctuationBehind || spaceBefore || punctuationBefore));
        boolean endsUnderLine = (!spaceBefore && (!punctuationBefore || spaceBehind || punctuationBehind));

        if (startsUnderLine) formatMarkers.add(MarkdownFormatMarkers.FormatMarker.PLUS_PAIR_OPEN, recordStart);
        if (endsUnderLine) formatMarkers.add(MarkdownFormatMarkers.FormatMarker.PLUS_PAIR_CLOSE, recordStart);

    }

    /**
     * Steps back over two-character formatting codes while above index 0, and can return -1, which
     * callers treat as the text start.
     */
    private static int getShownCharacterBefore(@NotNull String text, int recordStart) {
        int before = recordStart - 1;
        while ((before > 0) && MarkdownSyntax.isFormattingCodeCharacter(text, before)) before -= 2;
        return before;
    }

    /**
     * Steps forward over formatting codes and can return text.length(), which callers treat as the
     * text end.
     */
    private static int getShownCharacterBehind(@NotNull String text, int right) {
        int behind = right;
        while (((behind + 1) < text.length()) && MarkdownSyntax.isFormattingCode(text, behind)) behind += 2;
        return behind;
    }

    private static boolean isPunctuation(char c) {
        return !Character.isLetterOrDigit(c) && !isWhitespace(c);
    }

    /**
     * Also counts Unicode space separators such as the no-break space, which
     * Character.isWhitespace alone rejects.
     */
    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Walks the ALIGNMENT events in order, starting with LEFT as the current alignment. A marker
     * opens a region only when none is open and another marker of its kind follows. The next
     * marker of the open kind closes the region and is rewritten to LEFT, and any other marker is
     * removed. Example: "^^^", "|||", "^^^" with counts 2 and 1: the first opens CENTERED, "|||"
     * is removed, the last closes and becomes LEFT.
     */
    private void settleAlignmentMarkers(int centeredMarkers, int rightMarkers) {

        int left = MarkdownRenderer.MarkdownLineAlignment.LEFT.ordinal();
        int centered = MarkdownRenderer.MarkdownLineAlignment.CENTERED.ordinal();
        int alignment = left;

        for (int i = 0; i < eventsEnd; i += EVENT_SIZE) {
            if (events[i + 1] != Event.ALIGNMENT.ordinal()) continue;
            int mark = events[i + 2];
            // Decrementing first leaves the number of same-kind markers after this one.
            int laterMarkers = ((mark == centered) ? --centeredMarkers : --rightMarkers);
            if ((alignment == left) && (laterMarkers > 0)) {
                alignment = mark;
            } else if (alignment == mark) {
                alignment = left;
                events[i + 2] = alignment;
            } else {
                removeEvent(i);
            }
        }

    }

    /**
     * Runs after the code or plain text holding a link's label end has closed, and looks for a
     * fresh label and target from searchStart. On success it patches the LINK_OPEN's two values
     * and returns the new label end. Otherwise the LINK_OPEN becomes NONE and NO_LINK is returned,
     * with the old target value left in the slot.
     */
    private int findLinkLabelEndAgain(@NotNull String text, int linkOpenEvent, int searchStart) {
        int labelEnd = MarkdownSyntax.getLinkLabelEnd(text, searchStart);
        int targetEnd = ((labelEnd != NO_LINK) ? MarkdownSyntax.getLinkTargetEnd(text, labelEnd + "](".length()) : NO_LINK);
        if (targetEnd == NO_LINK) {
            removeEvent(linkOpenEvent);
            return NO_LINK;
        }
        events[linkOpenEvent + 2] = labelEnd;
        events[linkOpenEvent + 3] = targetEnd;
        return labelEnd;
    }

    /**
     * Events are only retyped to NONE, never deleted, so stored offsets such as linkOpenEvent stay
     * valid and getEventAt returns NONE there.
     */
    private void removeEvent(int event) {
        events[event + 1] = Event.NONE.ordinal();
    }

    private void addEvent(int start, @NotNull Event event, int eventValue, int secondEventValue) {
        // Grows to at least 64 ints (16 events) and doubles after that, so the first call always
        // replaces the shared empty array.
        if (eventsEnd == events.length) events = Arrays.copyOf(events, Math.max(64, events.length * 2));
        events[eventsEnd++] = start;
        events[eventsEnd++] = event.ordinal();
        events[eventsEnd++] = eventValue;
        events[eventsEnd++] = secondEventValue;
    }

    /**
     * Must be called with non-decreasing indices; below the next start it returns NONE without
     * moving. At an event's start it returns that event and stores its values. The cursor then
     * moves past every event starting at or before index, so a skipped start is lost. Example:
     * with events at 3 and 7, getEventAt(5) returns NONE, drops the event at 3 and waits for 7.
     */
    @NotNull
    Event getEventAt(int index) {
        if (index < this.nextEventIndex) return Event.NONE;
        Event e = Event.NONE;
        if (index == this.nextEventIndex) {
            e = EVENT_TYPES[this.events[this.nextEvent + 1]];
            this.eventValue = this.events[this.nextEvent + 2];
            this.secondEventValue = this.events[this.nextEvent + 3];
        }
        while ((this.nextEvent < this.eventsEnd) && (this.events[this.nextEvent] <= index)) {
            this.nextEvent += EVENT_SIZE;
        }
        this.nextEventIndex = (this.nextEvent < this.eventsEnd ? this.events[this.nextEvent] : Integer.MAX_VALUE);
        return e;
    }

    /**
     * Its meaning depends on the event kind: table index, headline level, list marker start, image
     * or link label end, link target end, callout or alignment ordinal, or hyperlink image index.
     */
    int getEventValue() {
        return this.eventValue;
    }

    /**
     * End of the list marker, or the target end for IMAGE and LINK_OPEN; zero for the other kinds.
     */
    int getSecondEventValue() {
        return this.secondEventValue;
    }

    /**
     * The index comes from a HYPERLINK_IMAGE event's value; Objects.requireNonNull throws if no
     * hyperlink image was recorded.
     */
    @NotNull
    MarkdownSyntax.HyperlinkImage getHyperlinkImage(int index) {
        return Objects.requireNonNull(this.hyperlinkImages).get(index);
    }

    @NotNull
    MarkdownFormatMarkers getFormatMarkers() {
        return this.formatMarkers;
    }

    /**
     * Ordinals are stored in events and mapped back through EVENT_TYPES; NONE also marks removed
     * events.
     */
    enum Event {

        NONE(false),
        TABLE(true),
        SKIPPED_LINE_BREAK(false),
        FORMATTING_CODE(false),
        ESCAPE(false),
        HEADLINE(false),
        LIST_ITEM(false),
        HYPERLINK_IMAGE(true),
        IMAGE(true),
        LINK_OPEN(false),
        LINK_CLOSE(false),
        QUOTE_OPEN(false),
        QUOTE_PREFIX(false),
        CALLOUT(true),
        QUOTE_EMPTY_LINE(false),
        QUOTE_END(false),
        SEPARATION_LINE(true),
        CODE_OPEN(false),
        CODE_CLOSE(false),
        CODE_BLOCK_OPEN(true),
        CODE_BLOCK_CLOSE(true),
        PLAIN_TEXT_OPEN(false),
        PLAIN_TEXT_CLOSE(false),
        PLAIN_TEXT_BLOCK_OPEN(true),
        PLAIN_TEXT_BLOCK_CLOSE(true),
        ALIGNMENT(true);

        /**
         * True exactly for the kinds whose handling in the constructor jumps to the end of their
         * line or table.
         */
        final boolean wholeLine;

        Event(boolean wholeLine) {
            this.wholeLine = wholeLine;
        }

    }

    /**
     * Closing markers that are searched ahead before an opening is accepted. When line is set, an
     * occurrence counts only if just whitespace follows it and nothing but formatting codes
     * precede it on its line.
     */
    private enum LookaheadMarker {
        CODE_BLOCK_SINGLE_LINE(String.valueOf('`'), false),
        PLAIN_TEXT_SINGLE_LINE(";;", false),
        CODE_BLOCK_MULTI_LINE_END("```", true),
        PLAIN_TEXT_MULTI_LINE_END("\n;;;", false);
        /**
         * Sizes the per-marker caches.
         */
        static final int COUNT = LookaheadMarker.values().length;
        @NotNull
        final String marker;
        final boolean line;
        LookaheadMarker(@NotNull String marker, boolean line) {
            this.marker = marker;
            this.line = line;
        }
    }

    // Implemented in order to prevent looking up the next occurrence of
    // a marker several times after the previous occurrence was found.
    // So instead of searching again, the method only checks whether the saved
    // occurrence is still valid for the fromIndex and if it's not, searches the next occurrence.
    private static final class MarkerLookahead {

        /**
         * NOT_SEARCHED is below every valid fromIndex, so the first query for a marker always
         * searches. NOT_FOUND is cached too and answers all later queries for that marker in the
         * same cache.
         */
        static final int NOT_SEARCHED = -2;
        static final int NOT_FOUND = -1;

        final @NotNull String text;
        final @NotNull List<MarkdownTableParser.Table> tables;
        /**
         * Cache for queries that start inside a table read as text, where table content counts.
         */
        final int[] nextOccurrences = new int[LookaheadMarker.COUNT];
        /**
         * Cache for all other queries, where occurrences inside tables are skipped.
         */
        final int[] nextOccurrencesOutsideTables = new int[LookaheadMarker.COUNT];
        /**
         * Per-marker cursor into tables for getTableTouchedBy; it only moves forward.
         */
        final int[] nextTables = new int[LookaheadMarker.COUNT];
        /**
         * End of the latest table read as text; -1 until one is.
         */
        int textTableEnd = -1;

        MarkerLookahead(@NotNull String text, @NotNull List<MarkdownTableParser.Table> tables) {
            this.text = text;
            this.tables = tables;
            Arrays.fill(this.nextOccurrences, NOT_SEARCHED);
            Arrays.fill(this.nextOccurrencesOutsideTables, NOT_SEARCHED);
        }

        // Marks the given table as read like normal text
        void readTableAsText(@NotNull MarkdownTableParser.Table table) {
            this.textTableEnd = table.end();
        }

        /**
         * Example: with a table read as text ending at 50, a query from 40 first searches the
         * table text. A hit at 45 is returned, while a hit at 60 or none restarts the search at 50
         * with tables skipped.
         */
        int indexOf(@NotNull LookaheadMarker marker, int fromIndex) {
            if (fromIndex < this.textTableEnd) {
                int i = indexOf(marker, fromIndex, this.nextOccurrences, false);
                if ((i != NOT_FOUND) && (i < this.textTableEnd)) return i;
                // Nothing found up to the end of the table read as text, so continue behind it
                fromIndex = this.textTableEnd;
            }
            return indexOf(marker, fromIndex, this.nextOccurrencesOutsideTables, true);
        }

        /**
         * Reuses the cached occurrence when it is NOT_FOUND or not before fromIndex, which is
         * correct only while fromIndex never decreases for the same cache. Otherwise it searches
         * with String.indexOf and moves on past hits that overlap a table (when ignoreTables is
         * set) and past hits rejected by the formatting-code or own-line checks. It then caches
         * the result.
         */
        int indexOf(@NotNull LookaheadMarker marker, int fromIndex, int[] nextOccurrences, boolean ignoreTables) {
            int nextOccurrence = nextOccurrences[marker.ordinal()];
            if ((nextOccurrence == NOT_FOUND) || (nextOccurrence >= fromIndex)) return nextOccurrence;
            nextOccurrence = this.text.indexOf(marker.marker, fromIndex);
            while (nextOccurrence != NOT_FOUND) {
                MarkdownTableParser.Table table = (ignoreTables ? getTableTouchedBy(marker, nextOccurrence) : null);
                // Continue search after table if we found something inside a table
                if (table != null) {
                    nextOccurrence = this.text.indexOf(marker.marker, table.end());
                    continue;
                }
                // Skip occurrences that are part of formatting codes or line markers not on their own line
                if (!MarkdownSyntax.isFormattingCodeCharacter(this.text, nextOccurrence) && (!marker.line || isMarkerLine(marker, nextOccurrence))) break;
                nextOccurrence = this.text.indexOf(marker.marker, nextOccurrence + 1);
            }
            nextOccurrences[marker.ordinal()] = nextOccurrence;
            return nextOccurrence;
        }

        boolean isMarkerLine(@NotNull LookaheadMarker marker, int i) {
            int length = this.text.length();
            // Look for non-whitespace until line break appears
            for (int j = (i + marker.marker.length()); j < length; j++) {
                char c = this.text.charAt(j);
                if (c == '\n') break;
                if (!MarkdownSyntax.IS_TRIMMED_WHITESPACE.test(text.charAt(j))) return false;
            }
            // Skip formatting codes in front of the marker to find the start of its line
            int lineStart = i;
            while ((lineStart >= 2) && (text.charAt(lineStart - 1) != '\n') && (text.charAt(lineStart - 2) == '\u00a7') && MarkdownSyntax.isFormattingCode(text, lineStart - 2)) {
                lineStart -= 2;
            }
            return (lineStart == 0) || (text.charAt(lineStart - 1) == '\n');
        }

        /**
         * Moves this marker's table cursor past tables ending at or before index, then returns the
         * next table if the occurrence reaches into it. Relies on tables being ordered and on
         * growing indices per marker.
         */
        @Nullable
        MarkdownTableParser.Table getTableTouchedBy(@NotNull LookaheadMarker marker, int index) {
            int startTable = this.nextTables[marker.ordinal()];
            while ((startTable < this.tables.size()) && this.tables.get(startTable).end() <= index) startTable++;
            this.nextTables[marker.ordinal()] = startTable;
            if (startTable == this.tables.size()) return null;
            MarkdownTableParser.Table table = this.tables.get(startTable);
            // Find out if the table contains our found index
            return (index + marker.marker.length()) > table.start() ? table : null;
        }

        boolean existsFrom(@NotNull LookaheadMarker marker, int fromIndex) {
            return indexOf(marker, fromIndex) != NOT_FOUND;
        }

        /**
         * toIndex is exclusive.
         */
        boolean existsBetween(@NotNull LookaheadMarker marker, int fromIndex, int toIndex) {
            int i = indexOf(marker, fromIndex);
            return (i != NOT_FOUND) && (i < toIndex);
        }

    }

}
