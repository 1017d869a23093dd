/*
 * Builds the renderer's fragment list in one pass over the text. MarkdownStructure supplies the
 * event that starts at each index, and MarkdownFormatMarkers the paired emphasis, color and font
 * markers. The parser keeps the current formatting in fields and the pending characters in
 * builder. Whenever that formatting changes, flush turns the pending text into a fragment stamped
 * with it through newFragment, so every fragment has one uniform style. endLine resets line-scoped
 * state at each newline and after each whole-line fragment, while quote, code, alignment and
 * formatting persist until their own closing events.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownFormatMarkers.FormatMarker;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownRenderer.MarkdownLineAlignment;
import de.ixlevia.fancymenu.util.resource.ResourceSupplier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns markdown text into {@link MarkdownTextFragment}s, by replaying the events of a
 * {@link MarkdownStructure} and its paired format markers in one forward pass.
 */
public final class MarkdownParser {

    private final MarkdownRenderer renderer;
    private final String text;
    private final boolean tableCell;
    /**
     * Indexed by the value of TABLE events.
     */
    private final List<MarkdownTableParser.Table> tables;
    private final MarkdownStructure structure;
    private final MarkdownFormatMarkers markers;
    private final List<MarkdownTextFragment> fragments = new ArrayList<>();
    private final StringBuilder builder = new StringBuilder();

    private Style formattingCodeStyle = Style.EMPTY;
    /**
     * One flag per format group, indexed by ordinal. Bold and italic each have an asterisk group
     * and an underscore group, and either one sets the fragment's flag.
     */
    private final boolean[] openGroups = new boolean[MarkdownFormatMarkers.Group.values().length];
    /**
     * These stacks hold the open color and font prefixes. Their tops are applied to new fragments,
     * and a suffix pops them. Their sizes also count how many of the later suffixes are already
     * claimed by open prefixes.
     */
    private final Deque<Integer> colors = new ArrayDeque<>();
    private final Deque<Identifier> fonts = new ArrayDeque<>();
    private MarkdownTextFragment.HeadlineType headline = MarkdownTextFragment.HeadlineType.NONE;
    private int listLevel = 0;
    private MarkdownTextFragment.ListItemMarker listItemMarker = MarkdownTextFragment.ListItemMarker.DASH;
    @Nullable
    private String listItemNumber = null;
    /**
     * Stays true only until the next fragment is created, so only an item's first fragment is
     * marked as its start.
     */
    private boolean listItemStart = false;
    @Nullable
    private MarkdownTextFragment.QuoteContext quote = null;
    @Nullable
    private MarkdownTextFragment.CodeBlockContext code = null;
    private boolean plainText = false;
    @Nullable
    private String link = null;
    private MarkdownLineAlignment alignment = MarkdownLineAlignment.LEFT;
    /**
     * Tells flush whether a blank line still needs an empty fragment.
     */
    private boolean lineHasFragment = false;
    /**
     * A cursor into the paired markers. It only moves forward, since positions are visited in
     * increasing order.
     */
    private int nextMarker = 0;

    private MarkdownParser(@NotNull MarkdownRenderer renderer, @NotNull String text, boolean tableCell, @NotNull List<MarkdownTableParser.Table> tables) {
        this.renderer = renderer;
        this.text = text;
        this.tableCell = tableCell;
        this.tables = tables;
        // The structure takes the renderer's switches; getLineAlignments builds its own with every
        // switch on.
        this.structure = new MarkdownStructure(text, renderer.parseMarkdown, tables, renderer.extendedListMarkers, renderer.numberedLists, renderer.callouts);
        this.markers = this.structure.getFormatMarkers();
        // Pairing must happen before parse, because applyFormatMarkers and applyPrefix read the
        // actions and suffix counts it produces.
        this.markers.pair(text);
    }

    /**
     * Parses the text into fragments. Table cells are parsed with tableCell set and no tables;
     * their fragments carry no line break at their end.
     */
    @NotNull
    static List<MarkdownTextFragment> parseFragments(@NotNull MarkdownRenderer renderer, @NotNull String text, boolean tableCell, @NotNull List<MarkdownTableParser.Table> tables) {
        return new MarkdownParser(renderer, text, tableCell, tables).parse();
    }

    /**
     * Reads the alignment of every line of the text, split at '\n'. Lines that are alignment block
     * markers ("^^^", "|||") get null.
     */
    @NotNull
    public static MarkdownLineAlignment[] getLineAlignments(@NotNull String text) {
        String[] lines = text.split("\n", -1);
        MarkdownLineAlignment[] alignments = new MarkdownLineAlignment[lines.length];
        // Alignment lines are found with every option on and no tables, so the result does not
        // depend on any renderer's settings.
        MarkdownStructure structure = new MarkdownStructure(text, true, Collections.emptyList(), true, true, true);
        MarkdownLineAlignment current = MarkdownLineAlignment.LEFT;
        int line = 0;
        boolean markerLine = false;
        // The loop includes text.length() so the last line, which has no trailing '\n', is still
        // recorded. split with limit -1 keeps trailing empty lines, so the array has one slot per
        // '\n' plus one. Example: "a\n<alignment line>\nb" gives LEFT, null, then that line's
        // alignment.
        for (int index = 0; index <= text.length(); index++) {
            if ((index < text.length()) && (structure.getEventAt(index) == MarkdownStructure.Event.ALIGNMENT)) {
                current = MarkdownLineAlignment.values()[structure.getEventValue()];
                markerLine = true;
            }
            if ((index == text.length()) || (text.charAt(index) == '\n')) {
                alignments[line++] = markerLine ? null : current;
                markerLine = false;
            }
        }
        return alignments;
    }

    @NotNull
    private List<MarkdownTextFragment> parse() {
        String text = this.text;
        int length = text.length();
        int lineEnd = -1;
        for (int index = 0; index < length; index++) {
            char c = text.charAt(index);
            MarkdownStructure.Event event = this.structure.getEventAt(index);
            // Both values belong to the event just looked up, so they are read right after
            // getEventAt.
            int value = this.structure.getEventValue();
            int secondValue = this.structure.getSecondEventValue();
            // The line end is cached and recomputed only once the index has passed it. Events that
            // skip the rest of their line jump to it.
            if (lineEnd < index) lineEnd = MarkdownSyntax.getLineEnd(text, index);
            switch (event) {
                case TABLE -> {
                    MarkdownTableParser.Table table = this.tables.get(value);
                    // Pending text is flushed before each event that changes fragment state, so
                    // earlier text keeps the old state.
                    this.flush(false);
                    MarkdownTextFragment fragment = this.newFragment("");
                    fragment.tableContext = table.tableContext();
                    this.addWholeLine(fragment);
                    // Parsing resumes after table.end(), because the loop increments index.
                    index = table.end();
                    continue;
                }
                case SKIPPED_LINE_BREAK, QUOTE_EMPTY_LINE -> {
                    // These characters are dropped without a flush, so the text on both sides can
                    // join into one fragment.
                    continue;
                }
                case FORMATTING_CODE -> {
                    this.flush(false);
                    // The character after the event is the code. Unknown codes are skipped without
                    // changing the style, and known ones accumulate through applyFormats.
                    ChatFormatting format = ChatFormatting.getByCode(text.charAt(index + 1));
                    if (format != null) this.formattingCodeStyle = this.formattingCodeStyle.applyFormats(format);
                    index++;
                    continue;
                }
                case ESCAPE -> {
                    // The escaped character joins the pending text literally and is skipped, so it
                    // can never start an event, marker or prefix.
                    this.builder.append(text.charAt(index + 1));
                    index++;
                    continue;
                }
                case HEADLINE -> {
                    this.flush(false);
                    this.headline = MarkdownTextFragment.HeadlineType.ofLevel(value);
                    // Skips value characters past the event, plus one more through the loop
                    // increment. Example: level 2 at index 0 resumes at index 3.
                    index += value;
                    continue;
                }
                case LIST_ITEM -> {
                    this.flush(false);
                    // value is the index of the marker character. Any character other than + ~ * -
                    // means a numbered item, whose number is the text from value up to
                    // secondValue. Parsing resumes after secondValue.
                    char marker = text.charAt(value);
                    this.listItemMarker = switch (marker) {
                        case '+' -> MarkdownTextFragment.ListItemMarker.PLUS;
                        case '~' -> MarkdownTextFragment.ListItemMarker.TILDE;
                        case '*' -> MarkdownTextFragment.ListItemMarker.ASTERISK;
                        case '-' -> MarkdownTextFragment.ListItemMarker.DASH;
                        default -> MarkdownTextFragment.ListItemMarker.NUMBER;
                    };
                    this.listItemNumber = (this.listItemMarker == MarkdownTextFragment.ListItemMarker.NUMBER) ? text.substring(value, secondValue) : null;
                    // Two leading spaces make one nesting level.
                    this.listLevel = 1 + ((value - index) / 2);
                    this.listItemStart = true;
                    index = secondValue;
                    continue;
                }
                case HYPERLINK_IMAGE -> {
                    this.flush(false);
                    MarkdownSyntax.HyperlinkImage image = this.structure.getHyperlinkImage(value);
                    MarkdownTextFragment fragment = this.newImageFragment(image.imageSource(), image.altText());
                    // A link that the filter rejects becomes null, and the image is still shown
                    // without a link.
                    fragment.hyperlink = this.filterLink(image.link());
                    this.addWholeLine(fragment);
                    index = lineEnd;
                    continue;
                }
                case IMAGE -> {
                    this.flush(false);
                    // value and secondValue bound the image source, and the alt text lies between
                    // index + 2 and value. Anything else on the line is skipped.
                    this.addWholeLine(this.newImageFragment(text.substring(value + 2, secondValue), text.substring(index + 2, value)));
                    index = lineEnd;
                    continue;
                }
                case LINK_OPEN -> {
                    this.flush(false);
                    // Text until LINK_CLOSE carries this link. A rejected link leaves plain text,
                    // and endLine also drops the link at a newline.
                    this.link = this.filterLink(text.substring(value + 2, secondValue));
                    continue;
                }
                case LINK_CLOSE -> {
                    this.flush(false);
                    this.link = null;
                    index = value;
                    continue;
                }
                case QUOTE_OPEN -> {
                    // Each quote gets a new context instance, and MarkdownPaint groups lines by
                    // reference equality, so separate quotes stay separate blocks.
                    this.quote = new MarkdownTextFragment.QuoteContext(null);
                    index++;
                    continue;
                }
                case QUOTE_PREFIX -> {
                    index++;
                    continue;
                }
                case CALLOUT -> {
                    MarkdownTextFragment.CalloutType type = MarkdownTextFragment.CalloutType.values()[value];
                    this.quote = new MarkdownTextFragment.QuoteContext(type);
                    // The callout opens a typed quote and emits its label as a whole-line marker
                    // fragment. The rest of the header line is skipped.
                    MarkdownTextFragment fragment = this.newFragment(type.label);
                    fragment.calloutMarker = true;
                    this.addWholeLine(fragment);
                    index = lineEnd;
                    continue;
                }
                case QUOTE_END -> {
                    this.flush(false);
                    // There is no continue here, so the character at this index is still handled
                    // by the marker, prefix and newline steps below.
                    this.quote = null;
                }
                case SEPARATION_LINE -> {
                    MarkdownTextFragment fragment = this.newFragment("");
                    fragment.separationLine = true;
                    this.addWholeLine(fragment);
                    index = lineEnd;
                    continue;
                }
                case CODE_OPEN -> {
                    this.flush(false);
                    // Inline code contexts are single-line, so their fragments may still break
                    // inside (see newFragment).
                    this.code = new MarkdownTextFragment.CodeBlockContext(true);
                    continue;
                }
                case CODE_CLOSE -> {
                    this.flush(false);
                    this.code = null;
                    continue;
                }
                case CODE_BLOCK_OPEN, CODE_BLOCK_CLOSE -> {
                    this.flush(false);
                    // Each fenced block gets a new context, whose start and end add() records. The
                    // fence line itself is skipped.
                    this.code = (event == MarkdownStructure.Event.CODE_BLOCK_OPEN) ? new MarkdownTextFragment.CodeBlockContext(false) : null;
                    index = lineEnd;
                    continue;
                }
                case PLAIN_TEXT_OPEN, PLAIN_TEXT_CLOSE -> {
                    // plainText only switches off prefix recognition and does not stamp fragments,
                    // so no flush is needed.
                    this.plainText = (event == MarkdownStructure.Event.PLAIN_TEXT_OPEN);
                    index++;
                    continue;
                }
                case PLAIN_TEXT_BLOCK_OPEN, PLAIN_TEXT_BLOCK_CLOSE -> {
                    this.plainText = (event == MarkdownStructure.Event.PLAIN_TEXT_BLOCK_OPEN);
                    index = lineEnd;
                    continue;
                }
                case ALIGNMENT -> {
                    this.flush(false);
                    // The alignment stays until the next alignment line, and the marker line
                    // itself produces no text.
                    this.alignment = MarkdownLineAlignment.values()[value];
                    index = lineEnd;
                    continue;
                }
                default -> {
                }
            }

            // Markers are only checked for characters no event consumed. When several markers
            // share an index, the longest length is skipped.
            int markerLength = this.applyFormatMarkers(index);
            if (markerLength > 0) {
                index += markerLength - 1;
                continue;
            }

            // Color and font prefixes count only with markdown on and outside code and plain text.
            if ((c == '%') && this.isMarkdownActive()) {
                int prefixEnd = this.applyPrefix(index, lineEnd);
                if (prefixEnd != -1) {
                    index = prefixEnd - 1;
                    continue;
                }
            }

            if (c == '\n') {
                // Marks the line's last fragment as ending with a line break, or adds an empty one
                // for a blank line, then resets line state.
                this.flush(true);
                this.endLine();
                continue;
            }

            this.builder.append(c);
        }
        // Trailing text without a newline is flushed without a line break, so the last fragment
        // never carries one.
        this.flush(false);
        return this.fragments;
    }

    /**
     * Applies the paired format markers at index.
     *
     * @return the number of characters the markers take, 0 if none applies.
     */
    private int applyFormatMarkers(int index) {
        MarkdownFormatMarkers markers = this.markers;
        while ((this.nextMarker < markers.size()) && (markers.position(this.nextMarker) < index)) this.nextMarker++;
        int length = 0;
        for (; (this.nextMarker < markers.size()) && (markers.position(this.nextMarker) == index); this.nextMarker++) {
            FormatMarker marker = markers.marker(this.nextMarker);
            int action = markers.action(this.nextMarker);
            // The stack a suffix marker closes, or null for every other marker.
            Deque<?> suffixStack = (marker == FormatMarker.FONT_SUFFIX) ? this.fonts : ((marker == FormatMarker.COLOR_SUFFIX) ? this.colors : null);
            // A grouped marker with an action other than -1 toggles its group. A marker that
            // neither toggles a group nor closes an open prefix adds no length, so its characters
            // stay text.
            if ((marker.group != null) && (action != -1)) {
                this.flush(false);
                this.openGroups[marker.group.ordinal()] = (action == MarkdownFormatMarkers.OPEN);
            } else if ((suffixStack != null) && !suffixStack.isEmpty()) {
                this.flush(false);
                suffixStack.pop();
            } else {
                continue;
            }
            // The largest length among the applied markers is returned, so markers starting at the
            // same index are consumed together.
            length = Math.max(length, marker.length);
        }
        return length;
    }

    /**
     * Opens a color prefix ("%#RRGGBB%") or font prefix ("%!!font%") at index when a suffix that is
     * not yet taken by an open prefix follows it.
     *
     * @return the index after the prefix, or -1.
     */
    private int applyPrefix(int index, int lineEnd) {
        int end = MarkdownSyntax.getColorPrefixEnd(this.text, index);
        // A prefix opens only when more color suffixes follow it than color prefixes are already
        // open, so every open prefix has a suffix left to close it. Otherwise the '%' stays text.
        if ((end != -1) && (this.markers.countFrom(FormatMarker.COLOR_SUFFIX, end) > this.colors.size())) {
            this.flush(false);
            String hex = this.text.substring(index + 2, end - 1);
            // The hex is parsed as a long and then cast, so eight digits with a high alpha keep
            // their bits. Six digits get full opacity: "FF0000" becomes 0xFFFF0000.
            int color = (int) Long.parseLong(hex, 16);
            this.colors.push((hex.length() == 6) ? (0xFF000000 | color) : color);
            return end;
        }
        end = MarkdownSyntax.getFontPrefixEnd(this.text, index, lineEnd);
        // A font id that Identifier.tryParse rejects leaves the prefix as plain text.
        Identifier font = (end != -1) ? Identifier.tryParse(this.text.substring(index + 3, end - 1)) : null;
        if ((font != null) && (this.markers.countFrom(FormatMarker.FONT_SUFFIX, end) > this.fonts.size())) {
            this.flush(false);
            this.fonts.push(font);
            return end;
        }
        return -1;
    }

    private boolean isMarkdownActive() {
        return this.renderer.parseMarkdown && (this.code == null) && !this.plainText;
    }

    @Nullable
    private String filterLink(@NotNull String link) {
        return this.renderer.hyperlinkFilter.test(link) ? link : null;
    }

    /**
     * Ends the pending text as a fragment. At a line break, a line without any fragment still gets
     * an empty one, so blank lines and empty list items keep their line.
     */
    private void flush(boolean lineBreak) {
        // With nothing pending, a call without a line break does nothing. A line break instead
        // marks the line's existing last fragment, and only a line without fragments gets a new
        // empty one.
        if (this.builder.isEmpty()) {
            if (!lineBreak) return;
            if (this.lineHasFragment) {
                this.fragments.get(this.fragments.size() - 1).naturalLineBreakAfter = true;
                return;
            }
        }
        MarkdownTextFragment fragment = this.newFragment(this.builder.toString());
        this.builder.setLength(0);
        fragment.naturalLineBreakAfter = lineBreak;
        this.add(fragment);
    }

    private void endLine() {
        // Only line-scoped state is cleared. The list marker and number persist, but level 0 marks
        // later fragments as outside a list.
        this.headline = MarkdownTextFragment.HeadlineType.NONE;
        this.listLevel = 0;
        this.listItemStart = false;
        this.link = null;
        this.lineHasFragment = false;
    }

    /**
     * Adds a fragment that takes its whole line, like a table, an image, a callout header or a
     * separator.
     */
    private void addWholeLine(@NotNull MarkdownTextFragment fragment) {
        // Whole-line fragments never wrap inside. They end their line, so following text starts on
        // a new line.
        fragment.breaksInside = false;
        fragment.naturalLineBreakAfter = true;
        this.add(fragment);
        this.endLine();
    }

    private void add(@NotNull MarkdownTextFragment fragment) {
        MarkdownTextFragment.CodeBlockContext code = fragment.codeBlockContext;
        if (code != null) {
            // The first fragment added to a code context becomes its start, and each one added
            // becomes its end, so end is the last one once the pass is done.
            if (code.start == null) code.start = fragment;
            code.end = fragment;
        }
        // The width is computed after every field is set, since the fields determine how the text
        // renders.
        fragment.updateWidth();
        this.fragments.add(fragment);
        this.lineHasFragment = true;
    }

    @NotNull
    private MarkdownTextFragment newImageFragment(@NotNull String source, @NotNull String altText) {
        MarkdownTextFragment fragment = this.newFragment("");
        // Every occurrence is recorded in parsedImages. Suppliers are cached by trimmed source, so
        // repeated images share one supplier.
        this.renderer.parsedImages.add(source.trim());
        fragment.imageSupplier = this.renderer.images.computeIfAbsent(source.trim(), ResourceSupplier::image);
        fragment.imageAltText = altText;
        return fragment;
    }

    @NotNull
    private MarkdownTextFragment newFragment(@NotNull String text) {
        MarkdownTextFragment fragment = new MarkdownTextFragment(this.renderer, text);
        boolean[] groups = this.openGroups;
        fragment.formattingCodeStyle = this.formattingCodeStyle;
        fragment.bold = groups[MarkdownFormatMarkers.Group.BOLD_ASTERISK.ordinal()] || groups[MarkdownFormatMarkers.Group.BOLD_UNDERSCORE.ordinal()];
        fragment.italic = groups[MarkdownFormatMarkers.Group.ITALIC_ASTERISK.ordinal()] || groups[MarkdownFormatMarkers.Group.ITALIC_UNDERSCORE.ordinal()];
        fragment.strikethrough = groups[MarkdownFormatMarkers.Group.STRIKETHROUGH.ordinal()];
        fragment.underlined = groups[MarkdownFormatMarkers.Group.UNDERLINE.ordinal()];
        // An empty stack peeks as null, which means no custom color or font.
        fragment.customColor = this.colors.peek();
        fragment.customFont = this.fonts.peek();
        fragment.headlineType = this.headline;
        fragment.alignment = this.alignment;
        fragment.bulletListLevel = this.listLevel;
        fragment.listItemMarker = this.listItemMarker;
        fragment.listItemNumber = this.listItemNumber;
        fragment.bulletListItemStart = this.listItemStart;
        // Consumed here, so the item start is marked only on the first fragment.
        this.listItemStart = false;
        fragment.quoteContext = this.quote;
        fragment.codeBlockContext = this.code;
        fragment.hyperlink = this.link;
        fragment.inTableCell = this.tableCell;
        fragment.endOfWord = MarkdownTextFragment.isWhitespaceEnd(text);
        // Fragments outside code, and those in inline code, may break inside; fragments of fenced
        // blocks may not.
        fragment.breaksInside = (this.code == null) || this.code.singleLine;
        return fragment;
    }

}
