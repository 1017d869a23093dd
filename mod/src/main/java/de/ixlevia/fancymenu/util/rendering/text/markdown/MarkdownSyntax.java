/*
 * Holds the character-level rules the markdown parser uses, as static methods that test or search
 * a string at given indices without changing it. Most searches stay within the line holding their
 * start, found through getLineEnd, and skip characters escaped by backslashes. Methods returning
 * an index give -1 for no match; the hyperlink image and callout readers return null instead.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * The character-level rules of the markdown syntax: line ends, formatting codes, escapes, list item
 * markers, links, images, callouts and font prefixes. All methods return -1 when nothing is found.
 */
final class MarkdownSyntax {

    private static final int NOT_FOUND = -1;
    /**
     * Besides markdown punctuation, this includes the formatting code characters '&' and '§', so
     * they can be escaped too.
     */
    private static final String ESCAPABLE_CHARACTERS = "\\`*_{}[]()#+-.!|~>^;%&\u00a7";

    /**
     * CharPredicate takes a primitive char, so these tests run without boxing.
     */
    static final CharPredicate IS_SPACE = c -> c == ' ';
    /** What {@link String#trim()} removes. */
    static final CharPredicate IS_TRIMMED_WHITESPACE = c -> c <= ' ';
    /**
     * Matches dashes and whitespace, the characters a separation line is made of.
     */
    static final CharPredicate IS_SEPARATION_LINE_CHARACTER = c -> (c == '-') || (c <= ' ');

    private MarkdownSyntax() {
    }

    /**
     * @return the index of the next line break at or after index, or the text length.
     */
    static int getLineEnd(@NotNull String text, int index) {
        // The returned index points at the '\n' itself, so a substring up to it excludes the
        // break.
        int end = text.indexOf('\n', index);
        return (end == -1) ? text.length() : end;
    }

    static boolean containsOnly(@NotNull String text, int start, int end, @NotNull CharPredicate predicate) {
        // end is clamped to the text length, and an empty range returns true.
        for (int i = start; i < Math.min(end, text.length()); i++) {
            if (!predicate.test(text.charAt(i))) return false;
        }
        return true;
    }

    /**
     * A formatting code is a '§' or '&' followed by a color or format character.
     */
    static boolean isFormattingCode(@NotNull String text, int index) {
        // The bounds check makes sure a second character exists; a lone '&' at the end of the text
        // isn't a code.
        if ((index < 0) || ((index + 1) >= text.length())) return false;
        char c = text.charAt(index);
        // getByCode gives null for characters that aren't formatting codes, so an '&' before other
        // text stays plain.
        return ((c == '\u00a7') || (c == '&')) && (ChatFormatting.getByCode(text.charAt(index + 1)) != null);
    }

    /**
     * @return whether the character at index is the second character of a formatting code.
     */
    static boolean isFormattingCodeCharacter(@NotNull String text, int index) {
        return isFormattingCode(text, index - 1);
    }

    static boolean isEscapableMarkdownCharacter(char c) {
        return ESCAPABLE_CHARACTERS.indexOf(c) != -1;
    }

    /**
     * A character is escaped when an odd number of backslashes stands right before it.
     */
    static boolean isCharacterEscaped(@NotNull String text, int index) {
        int backslashes = 0;
        // Counts the run of backslashes directly before index: in \\* the two backslashes escape
        // each other and the star stays unescaped.
        for (int i = index - 1; (i >= 0) && (text.charAt(i) == '\\'); i--) backslashes++;
        return (backslashes % 2) == 1;
    }

    /**
     * @return the index of the first unescaped marker character in [start, end), or -1.
     */
    static int indexOfMarkerCharacter(@NotNull String text, char marker, int start, int end) {
        for (int i = start; i < Math.min(end, text.length()); i++) {
            if ((text.charAt(i) == marker) && !isCharacterEscaped(text, i)) return i;
        }
        return NOT_FOUND;
    }

    /**
     * List item markers are '-', with extended markers also '+', '~' and '*', and with numbered
     * lists one to nine digits followed by '.' or ')'. A space must follow the marker.
     *
     * @return the index of the space after the marker, or -1 if no marker starts at index.
     */
    static int getListItemMarkerEnd(@NotNull String text, int index, boolean extendedBulletListMarkers, boolean numberedLists) {
        if (index >= text.length()) return NOT_FOUND;
        char c = text.charAt(index);
        int end = NOT_FOUND;
        // A bullet marker is always a single character.
        if ((c == '-') || (extendedBulletListMarkers && ((c == '+') || (c == '~') || (c == '*')))) {
            end = index + 1;
        } else if (numberedLists && Character.isDigit(c)) {
            int digitsEnd = index;
            while ((digitsEnd < text.length()) && (digitsEnd - index < 10) && isAsciiDigit(text.charAt(digitsEnd))) digitsEnd++;
            // For "12. x", the digits end at the '.', so end points at the following space.
            if (((digitsEnd - index) <= 9) && (digitsEnd < text.length()) && ((text.charAt(digitsEnd) == '.') || (text.charAt(digitsEnd) == ')'))) {
                end = digitsEnd + 1;
            }
        }
        // Without a space right after the marker, as in "-x" or "1.x", no list item starts.
        return ((end != NOT_FOUND) && (end < text.length()) && (text.charAt(end) == ' ')) ? end : NOT_FOUND;
    }

    private static boolean isAsciiDigit(char c) {
        return (c >= '0') && (c <= '9');
    }

    /**
     * Searches the end of a link label that starts at start, on the same line.
     *
     * @return the index of the ']' that is directly followed by '(', or -1.
     */
    static int getLinkLabelEnd(@NotNull String text, int start) {
        int lineEnd = getLineEnd(text, start);
        // Only the first unescaped ']' on the line counts: if no '(' follows it, the label ends
        // nowhere even when a later "](" exists.
        int end = indexOfMarkerCharacter(text, ']', start, lineEnd);
        return ((end != NOT_FOUND) && text.startsWith("](", end)) ? end : NOT_FOUND;
    }

    /**
     * Searches the end of a link target that starts at start, on the same line. The target must not
     * be empty.
     *
     * @return the index of the closing ')', or -1.
     */
    static int getLinkTargetEnd(@NotNull String text, int start) {
        int end = indexOfMarkerCharacter(text, ')', start, getLineEnd(text, start));
        // Requiring end to be past start rejects an empty target like "()".
        return (end > start) ? end : NOT_FOUND;
    }

    /**
     * Reads a line of the form {@code [![alt](image)](link)}, with only whitespace after it.
     */
    @Nullable
    static HyperlinkImage getHyperlinkImageFromLine(@NotNull String line) {
        if (!line.startsWith("[![")) return null;
        // For "[![a](b.png)](c)", altEnd is 4, imageEnd is 11 and linkEnd is 15, giving alt "a",
        // image "b.png" and link "c".
        int altEnd = getLinkLabelEnd(line, 3);
        if (altEnd == NOT_FOUND) return null;
        int imageEnd = getLinkTargetEnd(line, altEnd + 2);
        if ((imageEnd == NOT_FOUND) || !line.startsWith("](", imageEnd + 1)) return null;
        int linkEnd = getLinkTargetEnd(line, imageEnd + 3);
        // Anything but whitespace after the link means the line is more than a hyperlink image.
        if ((linkEnd == NOT_FOUND) || !containsOnly(line, linkEnd + 1, line.length(), IS_TRIMMED_WHITESPACE)) return null;
        return new HyperlinkImage(line.substring(3, altEnd), line.substring(altEnd + 2, imageEnd), line.substring(imageEnd + 3, linkEnd));
    }

    /**
     * Reads a callout marker like {@code [!NOTE]} at start, followed by nothing but whitespace up to
     * lineEnd. The type name is not case-sensitive.
     */
    @Nullable
    static MarkdownTextFragment.CalloutType getCalloutType(@NotNull String text, int start, int lineEnd) {
        if (!text.startsWith("[!", start)) return null;
        // The ']' is searched beyond lineEnd and rejected afterward, and escapes aren't considered
        // here.
        int end = text.indexOf(']', start);
        if ((end == NOT_FOUND) || (end > lineEnd) || !containsOnly(text, end + 1, lineEnd, IS_TRIMMED_WHITESPACE)) return null;
        // Upper-casing with Locale.ROOT makes "[!note]" match the same type as "[!NOTE]" under any
        // default locale.
        String name = text.substring(start + 2, end).toUpperCase(Locale.ROOT);
        for (MarkdownTextFragment.CalloutType type : MarkdownTextFragment.CalloutType.values()) {
            if (type.name().equals(name)) return type;
        }
        return null;
    }

    /**
     * A font prefix is {@code %!!font%} with a resource location as font.
     *
     * @return the index after the closing '%', or -1.
     */
    static int getFontPrefixEnd(@NotNull String text, int index, int lineEnd) {
        if (!text.startsWith("%!!", index)) return NOT_FOUND;
        int end = text.indexOf('%', index + 3);
        // An empty name, as in "%!!%", or a closing '%' beyond lineEnd, gives no prefix.
        if ((end <= (index + 3)) || (end > lineEnd)) return NOT_FOUND;
        for (int i = index + 3; i < end; i++) {
            char c = text.charAt(i);
            // Only lowercase letters, ASCII digits and "_-.:/" are allowed, so "%!!a:b%" at index
            // 0 returns 7.
            if (!(((c >= 'a') && (c <= 'z')) || isAsciiDigit(c) || ("_-.:/".indexOf(c) != -1))) return NOT_FOUND;
        }
        return end + 1;
    }

    /**
     * A color prefix is {@code %#RRGGBB%} or {@code %#AARRGGBB%}.
     *
     * @return the index after the closing '%', or -1.
     */
    static int getColorPrefixEnd(@NotNull String text, int index) {
        if (!text.startsWith("%#", index)) return NOT_FOUND;
        int end = text.indexOf('%', index + 2);
        // When no closing '%' exists, end is -1, so digits is negative and the check below rejects
        // it; "%#FF0000%" has 6 digits and returns 9.
        int digits = end - (index + 2);
        if ((digits != 6) && (digits != 8)) return NOT_FOUND;
        for (int i = index + 2; i < end; i++) {
            // Character.digit accepts both upper and lower case hex letters.
            if (Character.digit(text.charAt(i), 16) == -1) return NOT_FOUND;
        }
        return end + 1;
    }

    @FunctionalInterface
    interface CharPredicate {
        boolean test(char c);
    }

    /**
     * An image that is also a hyperlink, written as {@code [![alt](image)](link)}.
     */
    record HyperlinkImage(@NotNull String altText, @NotNull String imageSource, @NotNull String link) {
    }

}
