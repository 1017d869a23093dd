/*
 * Computes Markdown formatting edits for a text editor. apply clamps and orders the selection,
 * then takes one of two paths. It either toggles an inline marker pair (bold, italic, underline)
 * around the selection or caret, or toggles a line alignment by rewriting the block marker lines
 * around the selected lines. No state is kept between calls: each path returns an Edit holding the
 * whole new text and the selection to restore, or null when nothing should change. Inline toggling
 * narrows the selection with getInlineFormatRange and then counts marker runs via findMarkerRows
 * and InlineFormat.isMarkerRow. Alignment uses MarkdownParser.getLineAlignments to tell content
 * lines from marker lines.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor;

import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownParser;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownRenderer.MarkdownLineAlignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextEditorMarkdownFormatting {

    private static final char NEWLINE_CHAR = '\n';
    private static final String NEWLINE = "\n";
    /**
     * Matches the structural prefix of a line: any number of "> " quote markers, then optionally a
     * list bullet (-, +, *, ~) or 1 to 9 digits with "." or ")" after optional spaces, or one to
     * three '#'. Each option ends in a space. Everything is optional, so lookingAt always
     * succeeds, possibly with length 0.
     */
    private static final Pattern LINE_PREFIX = Pattern.compile(
            "(?:> )*(?: *(?:[-+*~]|[0-9]{1,9}[.)]) |#{1,3} )?"
    );
    /**
     * A whole line that is "^^^", "|||" or ";;;" with trailing whitespace, or any line starting
     * with three backticks; such lines are never wrapped in inline markers.
     */
    private static final Pattern BLOCK_MARKER_LINE = Pattern.compile("(?:\\^\\^\\^|\\|\\|\\||;;;)\\s*|```.*");
    private static final String CENTERED_BLOCK_MARKER = "^^^";
    private static final String RIGHT_BLOCK_MARKER = "|||";

    private TextEditorMarkdownFormatting() {
    }

    @Nullable
    public static Edit apply(@NotNull Shortcut shortcut, @NotNull String text, int selectionStart, int selectionEnd) {
        // Orders the two offsets and clamps them into the text, so callers may pass a reversed
        // selection.
        int selection1 = Math.max(0, Math.min(selectionStart, selectionEnd));
        int selection2 = Math.min(text.length(), Math.max(selectionStart, selectionEnd));
        return switch (shortcut) {
            case BOLD -> toggleInlineFormat(InlineFormat.BOLD, text, selection1, selection2);
            case ITALIC -> toggleInlineFormat(InlineFormat.ITALIC, text, selection1, selection2);
            case UNDERLINE -> toggleInlineFormat(InlineFormat.UNDERLINE, text, selection1, selection2);
            case ALIGN_LEFT -> align(text, selection1, selection2, MarkdownLineAlignment.LEFT);
            case ALIGN_CENTER -> align(text, selection1, selection2, MarkdownLineAlignment.CENTERED);
            case ALIGN_RIGHT -> align(text, selection1, selection2, MarkdownLineAlignment.RIGHT);
        };
    }

    @Nullable
    private static Edit toggleInlineFormat(@NotNull InlineFormat format, @NotNull String text, int selectionStart, int selectionEnd) {
        String marker = format.marker;
        int markerLength = marker.length();
        char character = format.character;
        // With no selection, a caret sitting between two qualifying marker runs removes one marker
        // from each side. Example: bold on "a**|**b" finds runs of 2 and 2 and yields "a|b" with
        // the caret at 1.
        if (selectionStart == selectionEnd) {
            if (format.isMarkerRow(countRowBefore(text, selectionStart, character, 0)) && format.isMarkerRow(countRowFrom(text, selectionStart, character, text.length()))) {
                return new Edit(
                        text.substring(0, selectionStart - markerLength) + text.substring(selectionStart + markerLength),
                        selectionStart - markerLength,
                        selectionStart - markerLength
                );
            }
            // Otherwise an empty pair is inserted with the caret between. Example: bold at offset
            // 1 of "ab" gives "a****b" with the caret at 3.
            return new Edit(
                    text.substring(0, selectionStart) + marker + marker + text.substring(selectionStart),
                    selectionStart + markerLength,
                    selectionStart + markerLength
            );
        }

        // The range is the selection trimmed of whitespace, block marker lines and line prefixes,
        // then widened over marker runs it cuts into; null means nothing formattable remains.
        int[] range = getInlineFormatRange(text, selectionStart, selectionEnd, character);
        if (range == null) {
            return null;
        }
        int formatStart = range[0];
        int formatEnd = range[1];

        List<int[]> markerRows = findMarkerRows(format, text, formatStart, formatEnd);
        // The range is exactly wrapped by two marker runs, so unwrap it. Example: bold on "x
        // **bold** y" with range 2..10 finds runs [2,4] and [8,10] and yields "x bold y" with
        // selection 2..6. Longer runs lose only markerLength characters, so "***a***" becomes
        // "*a*".
        if ((markerRows.size() == 2) && (markerRows.get(0)[0] == formatStart) && (markerRows.get(1)[1] == formatEnd)) {
            return new Edit(
                    text.substring(0, formatStart) + text.substring(formatStart + markerLength, formatEnd - markerLength) + text.substring(formatEnd),
                    formatStart,
                    formatEnd - (2 * markerLength)
            );
        }
        // Markers sit just outside the range, for example "bold" selected inside "**bold**". They
        // are removed, giving "bold" with selection 0..4.
        if (markerRows.isEmpty() && format.isMarkerRow(countRowBefore(text, formatStart, character, 0)) && format.isMarkerRow(countRowFrom(text, formatEnd, character, text.length()))) {
            return new Edit(
                    text.substring(0, formatStart - markerLength) + text.substring(formatStart, formatEnd) + text.substring(formatEnd + markerLength),
                    formatStart - markerLength,
                    formatEnd - markerLength
            );
        }
        // An odd number of inner runs cannot be split into pairs, so the toggle is refused.
        if ((markerRows.size() % 2) != 0) {
            return null;
        }

        // Wraps the range in one marker pair. Example: bold on "a bold b" with "bold" selected
        // gives "a **bold** b" with selection 4..8. The capacity is only an initial size hint.
        StringBuilder formatted = new StringBuilder(text.length() + (2 * markerLength)).append(text, 0, formatStart).append(marker);
        int copiedUntil = formatStart;
        for (int[] row : markerRows) {
            // Drops the first markerLength characters of each inner run so nested markers of the
            // same format are removed rather than doubled.
            formatted.append(text, copiedUntil, row[0]).append(text, row[0] + markerLength, row[1]);
            copiedUntil = row[1];
        }
        formatted.append(text, copiedUntil, formatEnd);
        int formattedEnd = formatted.length();
        formatted.append(marker).append(text, formatEnd, text.length());
        return new Edit(formatted.toString(), formatStart + markerLength, formattedEnd);
    }

    @Nullable
    private static int[] getInlineFormatRange(@NotNull String text, int selectionStart, int selectionEnd, char markerCharacter) {
        int formatStart = selectionStart;
        int formatEnd = selectionEnd;
        boolean changed = true;
        // Each adjustment can expose new whitespace or a new marker line at an end, so passes
        // repeat until a pass changes neither bound.
        while (changed && (formatStart < formatEnd)) {
            changed = false;
            int previousFormatStart = formatStart;
            int previousFormatEnd = formatEnd;
            while ((formatStart < formatEnd) && Character.isWhitespace(text.charAt(formatStart))) {
                formatStart++;
            }
            while ((formatEnd > formatStart) && Character.isWhitespace(text.charAt(formatEnd - 1))) {
                formatEnd--;
            }
            if (formatStart == formatEnd) {
                return null;
            }

            int lineStart = getLineStart(text, formatStart);
            int lineEnd = getLineEnd(text, formatStart);
            if (BLOCK_MARKER_LINE.matcher(text).region(lineStart, lineEnd).matches()) {
                // lineEnd + 1 is the start of the next line; the min keeps start from passing end.
                formatStart = Math.min(formatEnd, lineEnd + 1);
                changed = true;
            } else {
                int markerStart = lineStart + getLinePrefixLength(text, lineStart, lineEnd);
                if (markerStart > formatStart) {
                    formatStart = markerStart;
                    changed = true;
                }
            }
            if (formatStart >= formatEnd) {
                return null;
            }

            lineStart = getLineStart(text, formatEnd - 1);
            lineEnd = getLineEnd(text, formatEnd - 1);
            // The end is only pulled back when its line differs from the start's line; lineStart -
            // 1 is the newline ending the previous line.
            if (lineStart > formatStart) {
                boolean fullBlockMarker = BLOCK_MARKER_LINE.matcher(text).region(lineStart, lineEnd).matches();
                if (fullBlockMarker || (formatEnd <= (lineStart + getLinePrefixLength(text, lineStart, lineEnd)))) {
                    formatEnd = lineStart - 1;
                    changed = true;
                }
            }
            if ((formatStart != previousFormatStart) || (formatEnd != previousFormatEnd)) {
                changed = true;
            }
        }
        if (formatStart >= formatEnd) {
            return null;
        }

        // If the range begins or ends inside a run of marker characters, it grows to cover the
        // whole run. Example: range starting at index 1 of "**bold**" moves to 0.
        while ((formatStart > 0) && (text.charAt(formatStart) == markerCharacter) && (text.charAt(formatStart - 1) == markerCharacter)) {
            formatStart--;
        }
        while ((formatEnd < text.length()) && (text.charAt(formatEnd - 1) == markerCharacter) && (text.charAt(formatEnd) == markerCharacter)) {
            formatEnd++;
        }
        return new int[]{formatStart, formatEnd};
    }

    @NotNull
    private static List<int[]> findMarkerRows(@NotNull InlineFormat format, @NotNull String text, int start, int end) {
        List<int[]> rows = new ArrayList<>();
        int index = start;
        while (index < end) {
            char c = text.charAt(index);
            if ((c == '\\') && ((index + 1) < end)) {
                index += 2;
                continue;
            }
            if (c != format.character) {
                index++;
                continue;
            }
            int rowEnd = index + 1;
            while ((rowEnd < end) && (text.charAt(rowEnd) == format.character)) {
                rowEnd++;
            }
            if (format.isMarkerRow(rowEnd - index)) {
                rows.add(new int[]{index, rowEnd});
            }
            index = rowEnd;
        }
        return rows;
    }

    /**
     * Toggles {@code alignment} for all non-marker lines overlapped by the text selection.
     */
    @Nullable
    private static Edit align(@NotNull String text, int selectionStart, int selectionEnd, @NotNull MarkdownLineAlignment alignment) {
        // split with limit -1 keeps trailing empty lines, so line indexes match getLineIndex and
        // alignments is indexed by the same line numbers. A null alignment is handled as a marker
        // line: it is dropped and regenerated during the rebuild.
        String[] lines = text.split(NEWLINE, -1);
        MarkdownLineAlignment[] alignments = MarkdownParser.getLineAlignments(text);
        int firstSelectedLine = getLineIndex(text, selectionStart);
        int selectionEndLine = getLineIndex(text, selectionEnd);
        int lastSelectedLine = selectionEndLine;
        if ((selectionEnd > selectionStart) && (lastSelectedLine > firstSelectedLine) && (selectionEnd == getLineStart(text, selectionEnd))) {
            lastSelectedLine--;
        }

        int firstContentLine = -1;
        int lastContentLine = -1;
        for (int i = firstSelectedLine; i <= lastSelectedLine; i++) {
            if (alignments[i] != null) {
                if (firstContentLine == -1) {
                    firstContentLine = i;
                }
                lastContentLine = i;
            }
        }
        if (firstContentLine == -1) {
            return null;
        }

        // Toggle behaviour: if every selected content line already has the requested centered or
        // right alignment, the lines revert to left. Left itself is never toggled.
        if (alignment != MarkdownLineAlignment.LEFT) {
            boolean allAligned = true;
            for (int i = firstContentLine; i <= lastContentLine; i++) {
                if ((alignments[i] != null) && (alignments[i] != alignment)) {
                    allAligned = false;
                }
            }
            if (allAligned) {
                alignment = MarkdownLineAlignment.LEFT;
            }
        }

        int rebuildStart = firstContentLine;
        if (alignments[firstContentLine] != MarkdownLineAlignment.LEFT) {
            rebuildStart = findMarkerLineAbove(alignments, firstContentLine);
        } else if ((firstContentLine > 0) && (alignments[firstContentLine - 1] == null)) {
            rebuildStart = findMarkerLineAbove(alignments, firstContentLine - 1);
        }
        int rebuildEnd = lastContentLine;
        if (alignments[lastContentLine] != MarkdownLineAlignment.LEFT) {
            rebuildEnd = findMarkerLineBelow(alignments, lastContentLine);
        } else if (((lastContentLine + 1) < lines.length) && (alignments[lastContentLine + 1] == null)) {
            rebuildEnd = findMarkerLineBelow(alignments, lastContentLine + 1);
        }
        // Lines outside the rebuild range are copied as they are; newLineIndexes maps each old
        // line to its new index and stays -1 for dropped marker lines.
        List<String> newLines = new ArrayList<>(lines.length + 4);
        int[] newLineIndexes = new int[lines.length];
        Arrays.fill(newLineIndexes, -1);
        for (int i = 0; i < rebuildStart; i++) {
            newLineIndexes[i] = newLines.size();
            newLines.add(lines[i]);
        }

        // Inside the rebuild range all old marker lines are skipped and markers are emitted only
        // where the alignment changes, so adjacent lines with the same alignment share one block.
        // Example: centering "b" in "a\nb" gives "a\n^^^\nb\n^^^".
        MarkdownLineAlignment openBlock = MarkdownLineAlignment.LEFT;
        for (int i = rebuildStart; i <= rebuildEnd; i++) {
            if (alignments[i] == null) {
                continue;
            }
            MarkdownLineAlignment lineAlignment = ((i >= firstContentLine) && (i <= lastContentLine)) ? alignment : alignments[i];
            if (lineAlignment != openBlock) {
                if (openBlock != MarkdownLineAlignment.LEFT) {
                    newLines.add(getBlockMarker(openBlock));
                }
                if (lineAlignment != MarkdownLineAlignment.LEFT) {
                    newLines.add(getBlockMarker(lineAlignment));
                }
                openBlock = lineAlignment;
            }
            newLineIndexes[i] = newLines.size();
            newLines.add(lines[i]);
        }
        // Closes a block still open at the end of the rebuild range; the same marker string opens
        // and closes a block.
        if (openBlock != MarkdownLineAlignment.LEFT) {
            newLines.add(getBlockMarker(openBlock));
        }
        for (int i = rebuildEnd + 1; i < lines.length; i++) {
            newLineIndexes[i] = newLines.size();
            newLines.add(lines[i]);
        }

        String newText = String.join(NEWLINE, newLines);
        // Returns null when the rebuild reproduces the text, so the caller can treat it as no
        // change.
        if (newText.equals(text)) {
            return null;
        }

        int[] newLineStarts = getLineStarts(newLines);
        // A selection end on a content line keeps its column on that line's new position. An end
        // on a marker line, which may be gone, snaps to the start of the first or the end of the
        // last content line, and the max keeps the end from falling before the start.
        int newStart = (alignments[firstSelectedLine] != null)
                ? (newLineStarts[newLineIndexes[firstSelectedLine]] + (selectionStart - getLineStart(text, selectionStart)))
                : newLineStarts[newLineIndexes[firstContentLine]];
        int newEnd = (alignments[selectionEndLine] != null)
                ? (newLineStarts[newLineIndexes[selectionEndLine]] + (selectionEnd - getLineStart(text, selectionEnd)))
                : (newLineStarts[newLineIndexes[lastContentLine]] + lines[lastContentLine].length());
        return new Edit(newText, newStart, Math.max(newStart, newEnd));
    }

    @NotNull
    private static String getBlockMarker(@NotNull MarkdownLineAlignment alignment) {
        return (alignment == MarkdownLineAlignment.CENTERED) ? CENTERED_BLOCK_MARKER : RIGHT_BLOCK_MARKER;
    }

    /**
     * Returns the nearest null entry above line, or 0 if there is none, so the rebuild then starts
     * at the first line.
     */
    private static int findMarkerLineAbove(@NotNull MarkdownLineAlignment[] alignments, int line) {
        for (int i = line - 1; i >= 0; i--) {
            if (alignments[i] == null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the nearest null entry below line, or the last index if there is none.
     */
    private static int findMarkerLineBelow(@NotNull MarkdownLineAlignment[] alignments, int line) {
        for (int i = line + 1; i < alignments.length; i++) {
            if (alignments[i] == null) {
                return i;
            }
        }
        return alignments.length - 1;
    }

    /**
     * Length of the run of character ending just before offset, scanning back no further than
     * limit.
     */
    private static int countRowBefore(@NotNull String text, int offset, char character, int limit) {
        int index = offset;
        while ((index > limit) && (text.charAt(index - 1) == character)) {
            index--;
        }
        return offset - index;
    }

    /**
     * Length of the run of character starting at offset, scanning forward up to limit (exclusive).
     */
    private static int countRowFrom(@NotNull String text, int offset, char character, int limit) {
        int index = offset;
        while ((index < limit) && (text.charAt(index) == character)) {
            index++;
        }
        return index - offset;
    }

    /**
     * Prefix length measured from lineStart; the region keeps the match from running into the next
     * line.
     */
    private static int getLinePrefixLength(@NotNull String text, int lineStart, int lineEnd) {
        Matcher matcher = LINE_PREFIX.matcher(text).region(lineStart, lineEnd);
        return matcher.lookingAt() ? (matcher.end() - lineStart) : 0;
    }

    /**
     * Offset just after the previous newline; at offset 0 lastIndexOf(-1) yields -1, giving 0. An
     * offset on a newline belongs to the line that newline ends.
     */
    private static int getLineStart(@NotNull String text, int offset) {
        return text.lastIndexOf(NEWLINE_CHAR, offset - 1) + 1;
    }

    private static int getLineEnd(@NotNull String text, int offset) {
        int lineEnd = text.indexOf(NEWLINE_CHAR, offset);
        return (lineEnd != -1) ? lineEnd : text.length();
    }

    /**
     * Counts newlines before offset, so an offset right after a newline is on the next line.
     */
    private static int getLineIndex(@NotNull String text, int offset) {
        int line = 0;
        for (int i = 0; i < offset; i++) {
            if (text.charAt(i) == NEWLINE_CHAR) {
                line++;
            }
        }
        return line;
    }

    @NotNull
    private static int[] getLineStarts(@NotNull List<String> lines) {
        int[] starts = new int[lines.size()];
        int offset = 0;
        for (int i = 0; i < lines.size(); i++) {
            starts[i] = offset;
            offset += lines.get(i).length() + 1;
        }
        return starts;
    }

    /**
     * Editor shortcuts, each tied to a one-letter key name that byKeyName resolves.
     */
    public enum Shortcut {

        BOLD("b"),
        ITALIC("i"),
        UNDERLINE("u"),
        ALIGN_LEFT("l"),
        ALIGN_CENTER("e"),
        ALIGN_RIGHT("r");

        @NotNull
        private final String keyName;

        Shortcut(@NotNull String keyName) {
            this.keyName = keyName;
        }

        @NotNull
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Returns null for an unknown or null key name, since equals on a null argument is false.
         */
        @Nullable
        public static Shortcut byKeyName(@Nullable String keyName) {
            for (Shortcut shortcut : values()) {
                if (shortcut.keyName.equals(keyName)) {
                    return shortcut;
                }
            }
            return null;
        }

    }

    /**
     * Result of a formatting action: the full replacement text and the selection to set on it,
     * built with start not after end.
     */
    public record Edit(@NotNull String text, int selectionStart, int selectionEnd) {

        @NotNull
        public String text() {
            return this.text;
        }

    }

    /**
     * Inline marker kinds; BOLD and ITALIC share '*' and are told apart only by which run lengths
     * isMarkerRow accepts.
     */
    private enum InlineFormat {

        BOLD("**", '*') {
            @Override
            boolean isMarkerRow(int rowLength) {
                // Any run of two or more counts, so "***" also closes bold.
                return rowLength >= 2;
            }
        },
        ITALIC("*", '*') {
            @Override
            boolean isMarkerRow(int rowLength) {
                // Odd runs count, so a single '*' and the combined "***" both act as italic
                // markers.
                return (rowLength % 2) == 1;
            }
        },
        UNDERLINE("++", '+') {
            @Override
            boolean isMarkerRow(int rowLength) {
                // Only an exact "++" counts as an underline marker.
                return rowLength == 2;
            }
        };

        @NotNull
        final String marker;
        final char character;

        InlineFormat(@NotNull String marker, char character) {
            this.marker = marker;
            this.character = character;
        }

        abstract boolean isMarkerRow(int rowLength);

    }

}
