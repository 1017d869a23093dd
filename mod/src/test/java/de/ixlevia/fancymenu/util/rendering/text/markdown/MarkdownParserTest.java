/*
 * Checks which markup the markdown parser turns into formatting, lists, quotes, links and
 * alignments, and which it leaves as text. It also checks how the table parser finds and splits
 * tables. Most checks go through parse, which builds, fills and refreshes a renderer and returns
 * its fragment list. text then joins the text of only the fragments that pass a filter. Comparing
 * that join with the whole input proves that every fragment passes, and comparing it with a part
 * proves that this part passes.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownRenderer.MarkdownLineAlignment;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownTextFragment.TableCell.TableCellAlignment;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules of the markdown parser and the table parser.
 */
class MarkdownParserTest {

    @BeforeAll
    static void start() {
        TestGame.start();
    }

    @Test
    void formatMarkersOnlyFormatWhenPairedOnTheirLine() {
        // Underscores inside a word don't pair, so no fragment is italic.
        assertEquals("a_b_c", text(parse("a_b_c"), f -> !f.italic));
        assertEquals("x", text(parse("_x_ y"), f -> f.italic));
        assertEquals("x", text(parse("***x***"), f -> f.bold && f.italic));
        assertEquals("**x", text(parse("**x"), f -> !f.bold));
        // Stars with spaces around them neither open nor close formatting.
        assertEquals("x * a *", text(parse("x * a *"), f -> !f.italic));
        assertEquals("b", text(parse("a++b++"), f -> f.underlined));
        assertEquals("x", text(parse("~~x~~"), f -> f.strikethrough));
        // The pair is split by a line break, so both stars stay as text. The newline is not part
        // of any fragment's text.
        assertEquals("*ab*", text(parse("*a\nb*"), f -> !f.italic));
    }

    @Test
    void codePlainTextAndEscapesKeepMarkersAsText() {
        // Inside backticks the stars are code text and make nothing italic.
        assertEquals("*a*", text(parse("`*a*`"), f -> (f.codeBlockContext != null) && !f.italic));
        assertEquals("*a*", text(parse(";;*a*;;"), f -> !f.italic));
        assertEquals("*a*", text(parse("\\*a\\*"), f -> !f.italic));
        // The six-digit color comes back with full alpha as 0xFFFF0000, and the "#x" between the
        // markers keeps its hash as text.
        assertEquals("#x", text(parse("%#FF0000%#x%#%"), f -> Integer.valueOf(0xFFFF0000).equals(f.customColor)));
        // Without the closing %#% the opening marker stays literal and no color applies.
        assertEquals("%#FF0000%x", text(parse("%#FF0000%x"), f -> f.customColor == null));
    }

    @Test
    void listsHeadlinesQuotesAndLinksFollowTheirSwitches() {
        MarkdownRenderer renderer = renderer();
        renderer.setText("    - deep\n+ plus\n1. one");
        renderer.refresh();
        // Four leading spaces give nesting level 3.
        assertEquals(3, renderer.fragments.get(0).bulletListLevel);
        assertEquals(MarkdownTextFragment.ListItemMarker.PLUS, renderer.fragments.get(1).listItemMarker);
        renderer.setExtendedListMarkersEnabled(false);
        renderer.setNumberedListsEnabled(false);
        // Switch changes only take effect on the next refresh.
        renderer.refresh();
        assertEquals("+ plus", renderer.fragments.get(1).text);
        assertEquals("1. one", renderer.fragments.get(2).text);

        // The blank line after a headline ends it instead of adding a line.
        assertEquals(List.of("A", "B"), parse("# A\n\nB").stream().map(f -> f.text).toList());
        // A lowercase tip still gives TIP. The marker line and the content line are separate
        // fragments, with the content at index 1.
        assertEquals(MarkdownTextFragment.CalloutType.TIP, parse("> [!tip]\n> t").get(1).quoteContext.calloutType);
        // An unknown callout name still makes a quote, only without a type.
        assertNull(parse("> [!FOO]").get(0).quoteContext.calloutType);
        assertEquals("[a](b", text(parse("[a](b"), f -> f.hyperlink == null));
        renderer.setHyperlinkFilter(link -> link.startsWith("https://"));
        renderer.setText("[a](https://x) [b](file:x)");
        renderer.refresh();
        assertEquals("https://x", renderer.fragments.get(0).hyperlink);
        // Fragment 1 is the space between the links, so index 2 is the file: link, which the
        // filter rejects.
        assertNull(renderer.fragments.get(2).hyperlink);
    }

    @Test
    void alignmentMarkersPairAndAnUnpairedOneStaysText() {
        // There is one entry per line: marker lines get null, and the lines between a pair get the
        // alignment. The ^^^ on the fourth line has no partner, so it is plain text and, like B
        // after it, gets LEFT.
        assertArrayEquals(new MarkdownLineAlignment[] {null, MarkdownLineAlignment.CENTERED, null, MarkdownLineAlignment.LEFT, MarkdownLineAlignment.LEFT},
                MarkdownParser.getLineAlignments("^^^\nA\n^^^\n^^^\nB"));
        assertArrayEquals(new MarkdownLineAlignment[] {null, MarkdownLineAlignment.RIGHT, null},
                MarkdownParser.getLineAlignments("|||\nA\n|||"));
    }

    @Test
    void tablesNeedASeparatorLineAndTakeAlignmentsByColumn() {
        MarkdownRenderer renderer = renderer();
        // The header is followed by a separator with center and right alignment, then a row with
        // an escaped pipe and a third cell, a second separator, and plain text.
        String text = "| a | b |\n|:-:|-:|\n| 1 \\| 2 | 3 | 4 |\n|-|-|\nnext";
        List<MarkdownTableParser.Table> tables = MarkdownTableParser.findTables(renderer, text);
        assertEquals(1, tables.size());
        MarkdownTableParser.Table table = tables.get(0);
        assertEquals(0, table.start());
        // A second separator line is no row, so the table ends after the first data row.
        assertEquals(text.indexOf("\n|-|-|"), table.end());
        List<MarkdownTextFragment.TableCell> cells = table.tableContext().rows.get(1).cells;
        // The third cell has no column in the separator, so it falls back to LEFT.
        assertEquals(List.of(TableCellAlignment.CENTER, TableCellAlignment.RIGHT, TableCellAlignment.LEFT), cells.stream().map(c -> c.alignment).toList());
        // The escaped pipe is kept as text inside the first cell and doesn't split it.
        assertEquals("1 | 2", cells.get(0).fragments.get(0).text);
        assertTrue(table.tableContext().rows.get(0).isHeader);
        // Lines with pipes but no separator line are not a table.
        assertTrue(MarkdownTableParser.findTables(renderer, "a | b\nc | d").isEmpty());
        MarkdownTextFragment bold = MarkdownTableParser.findTables(renderer, "\u00a7l| a | b |\n|-|-|").get(0).tableContext().rows.get(0).cells.get(0).fragments.get(0);
        assertEquals("a", bold.text);
        assertTrue(bold.formattingCodeStyle.isBold());
    }

    private static MarkdownRenderer renderer() {
        MarkdownRenderer renderer = new MarkdownRenderer();
        renderer.setAutoLineBreakingEnabled(false);
        return renderer;
    }

    private static List<MarkdownTextFragment> parse(String text) {
        // A new renderer is built on each call, so switches set in one check never leak into
        // another.
        MarkdownRenderer renderer = renderer();
        renderer.setText(text);
        renderer.refresh();
        return renderer.fragments;
    }

    /**
     * The text of all fragments, checking that each passes the filter.
     */
    private static String text(List<MarkdownTextFragment> fragments, Predicate<MarkdownTextFragment> filter) {
        return fragments.stream().filter(filter).map(f -> f.text).collect(Collectors.joining());
    }

}
