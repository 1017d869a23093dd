/*
 * Finds pipe-delimited tables in raw markdown text and turns them into TableContext objects whose
 * cells hold parsed fragments. findTables walks the text line by line and keeps a running
 * character offset, so each Table record carries the start and end positions of its lines in the
 * original string. A table starts at a pipe row directly followed by a dash separator line, whose
 * colons set the column alignments, and continues through each following pipe row. A pipe only
 * counts as a cell separator when it is unescaped and not part of a formatting code. Two-character
 * formatting codes that lead a line are set aside while the line's structure is checked.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownTextFragment.TableCell;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownTextFragment.TableContext;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownTextFragment.TableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class MarkdownTableParser {

    /**
     * start and end are character positions in the text passed to findTables.
     */
    record Table(int start, int end, @NotNull MarkdownTextFragment.TableContext tableContext) {
    }

    private MarkdownTableParser() {
    }

    @NotNull
    static List<Table> findTables(@NotNull MarkdownRenderer renderer, @NotNull String markdownText) {
        // Quick exit, since text without a pipe cannot hold a table.
        if (markdownText.indexOf('|') == -1) {
            return Collections.emptyList();
        }
        List<Table> tables = new ArrayList<>();
        String[] lines = markdownText.split("\n");
        // Offset of the current line's first character; each line adds its length plus one for the
        // newline that split removed.
        int index = 0;
        for (int i = 0; i < lines.length; i++) {
            String currentLine = lines[i];
            String nextLine = (i + 1 < lines.length) ? lines[i + 1] : null;
            // A header needs a separator line right after it, so a lone pipe row, or a row on the
            // last line, is not a table.
            if (isTableRow(currentLine) && (nextLine != null && isTableSeparatorLine(nextLine))) {
                int tableStart = index;
                MarkdownTextFragment.TableContext tableContext = new MarkdownTextFragment.TableContext();
                List<TableCell.TableCellAlignment> alignments = parseTableAlignments(nextLine);
                TableRow headerRow = new TableRow(renderer);
                headerRow.isHeader = true;
                // Every table found here has a header row, because the separator line is required.
                tableContext.hasHeader = true;
                addTableCells(renderer, tableContext, headerRow, currentLine, alignments);
                tableContext.rows.add(headerRow);
                // Skips the header and separator plus their two newlines. Example: for
                // "a|b\n-|-\nc|d\n" starting at 0, index becomes 8 here and 12 after the data row,
                // so the table spans 0 to 11, ending at the newline after its last row.
                index += currentLine.length() + nextLine.length() + 2;
                i += 2;
                while (i < lines.length && isTableRow(lines[i])) {
                    TableRow dataRow = new TableRow(renderer);
                    addTableCells(renderer, tableContext, dataRow, lines[i], alignments);
                    tableContext.rows.add(dataRow);
                    index += lines[i].length() + 1;
                    i++;
                }
                tables.add(new Table(tableStart, index - 1, tableContext));
                // The inner loop stopped on a non-row line or past the end, and the outer i++
                // would skip that line. Stepping back lets the else branch add its length so later
                // offsets stay correct.
                i--;
            } else {
                index += currentLine.length() + 1;
            }
        }
        return tables;
    }

    /**
     * Alignments are matched to cells by position, so cells beyond the separator's column count
     * keep TableCell's default alignment. Each parsed fragment is linked to the shared
     * tableContext.
     */
    private static void addTableCells(@NotNull MarkdownRenderer renderer, @NotNull TableContext tableContext,
            @NotNull TableRow row, @NotNull String line, @NotNull List<TableCell.TableCellAlignment> alignments) {
        List<String> cells = parseTableRow(line);
        for (int j = 0; j < cells.size(); j++) {
            TableCell cell = new TableCell();
            if (j < alignments.size()) {
                cell.alignment = alignments.get(j);
            }
            List<MarkdownTextFragment> cellFragments = parseTableCell(renderer, cells.get(j));
            for (MarkdownTextFragment frag : cellFragments) {
                frag.tableContext = tableContext;
            }
            cell.fragments.addAll(cellFragments);
            row.cells.add(cell);
        }
    }

    @NotNull
    private static List<MarkdownTextFragment> parseTableCell(@NotNull MarkdownRenderer renderer,
            @NotNull String cellText) {
        return MarkdownParser.parseFragments(renderer, cellText, true, Collections.emptyList());
    }

    /**
     * Checks structure only after stripping leading formatting codes, and rejects separator lines
     * so they are never read as data rows.
     */
    private static boolean isTableRow(@NotNull String line) {
        if (line.indexOf('|') == -1) {
            return false;
        }
        String structuralLine = splitLeadingFormattingTokens(line.trim()).content.trim();
        return containsUnescapedPipe(structuralLine) && !isTableSeparatorLine(line);
    }

    private static boolean isTableSeparatorLine(@NotNull String line) {
        if (line.indexOf('|') == -1) {
            return false;
        }
        String structuralLine = splitLeadingFormattingTokens(line.trim()).content.trim();
        if (!containsUnescapedPipe(structuralLine)) {
            return false;
        }
        return hasOnlyTableSeparatorCells(structuralLine);
    }

    /**
     * Accepts an optional leading pipe, then cells made of an optional colon, at least one dash
     * and an optional colon. Cells are separated by pipes with optional whitespace, and a trailing
     * pipe is allowed. Example: "| :-- | --: |" passes, while "| - | x |" and "|::|" fail because
     * a cell has no dash.
     */
    private static boolean hasOnlyTableSeparatorCells(@NotNull String line) {
        int index = 0;
        int length = line.length();
        index = skipWhitespace(line, index);
        if (index < length && line.charAt(index) == '|') {
            index = skipWhitespace(line, index + 1);
        }
        while (true) {
            if (index < length && line.charAt(index) == ':') {
                index++;
            }
            int dashesStart = index;
            while (index < length && line.charAt(index) == '-') {
                index++;
            }
            if (index == dashesStart) {
                return false;
            }
            if (index < length && line.charAt(index) == ':') {
                index++;
            }
            index = skipWhitespace(line, index);
            if (index == length) {
                return true;
            }
            if (line.charAt(index) != '|') {
                return false;
            }
            index = skipWhitespace(line, index + 1);
            if (index == length) {
                return true;
            }
        }
    }

    private static int skipWhitespace(@NotNull String text, int index) {
        while (index < text.length()) {
            char c = text.charAt(index);
            // Whitespace here means the space plus the control characters from tab through
            // carriage return.
            if (c != ' ' && (c < '\t' || c > '\r')) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Strips one outer pipe on each side, the trailing one only if it is unescaped and not part of
     * a formatting code. It then splits and trims the cells and puts the leading formatting codes
     * back onto the first cell so they still style its text.
     */
    @NotNull
    private static List<String> parseTableRow(@NotNull String line) {
        List<String> cells = new ArrayList<>();
        LeadingFormattingTokens leadingFormatting = splitLeadingFormattingTokens(line.trim());
        String trimmed = leadingFormatting.content.trim();
        if (trimmed.startsWith("|")) {
            trimmed = trimmed.substring(1);
        }
        if (!trimmed.isEmpty() && isCellSeparator(trimmed, trimmed.length() - 1)) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        List<String> parts = splitByUnescapedPipes(trimmed);
        parts.forEach(part -> cells.add(part.trim()));
        if (!leadingFormatting.tokens.isEmpty() && !cells.isEmpty()) {
            cells.set(0, leadingFormatting.tokens + cells.get(0));
        }
        return cells;
    }

    @NotNull
    private static List<TableCell.TableCellAlignment> parseTableAlignments(@NotNull String separatorLine) {
        List<TableCell.TableCellAlignment> alignments = new ArrayList<>();
        String trimmed = splitLeadingFormattingTokens(separatorLine.trim()).content.trim();
        if (trimmed.startsWith("|")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.endsWith("|")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // A cell is centered with colons on both sides, right-aligned with only a trailing colon,
        // and left-aligned otherwise, including when it has only a leading colon.
        List<String> parts = splitByUnescapedPipes(trimmed);
        for (String part : parts) {
            String cell = part.trim();
            if (cell.startsWith(":") && cell.endsWith(":")) {
                alignments.add(TableCell.TableCellAlignment.CENTER);
            } else if (cell.endsWith(":")) {
                alignments.add(TableCell.TableCellAlignment.RIGHT);
            } else {
                alignments.add(TableCell.TableCellAlignment.LEFT);
            }
        }
        return alignments;
    }

    @NotNull
    private static LeadingFormattingTokens splitLeadingFormattingTokens(@NotNull String line) {
        int index = 0;
        // Consumes consecutive two-character formatting codes from the start; a lone final
        // character is never tested, since a code needs two.
        while (index + 1 < line.length() && MarkdownSyntax.isFormattingCode(line, index)) {
            index += 2;
        }
        return new LeadingFormattingTokens(line.substring(0, index), line.substring(index));
    }

    private record LeadingFormattingTokens(@NotNull String tokens, @NotNull String content) {
    }

    private static boolean isCellSeparator(@NotNull String line, int index) {
        return line.charAt(index) == '|'
                && !MarkdownSyntax.isCharacterEscaped(line, index)
                && !MarkdownSyntax.isFormattingCodeCharacter(line, index);
    }

    private static boolean containsUnescapedPipe(@NotNull String line) {
        int length = line.length();
        for (int i = 0; i < length; i++) {
            if (isCellSeparator(line, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escape characters are kept in the parts, and n separators give n + 1 parts. An empty line
     * therefore yields one empty part, and a leading or trailing separator yields an empty part at
     * that end.
     */
    @NotNull
    private static List<String> splitByUnescapedPipes(@NotNull String line) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int length = line.length();
        for (int i = 0; i < length; i++) {
            char c = line.charAt(i);
            if (isCellSeparator(line, i)) {
                parts.add(current.toString());
                current = new StringBuilder();
                continue;
            }
            current.append(c);
        }
        parts.add(current.toString());
        return parts;
    }

}
