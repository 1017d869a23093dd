/*
 * Extracts named string values from a placeholder's text into a map, but only for the names the
 * caller lists. parseValues finds the first comma after the identifier's closing quote, and
 * readValues walks forward from there. matchValueStart recognises a quoted known name, then a
 * colon, then an opening quote, and findContentEnd finds the quote that closes the value. A quote
 * closes a value only when isValueEnd finds another known value or the end of the placeholder
 * after it, so quotes inside a value stay part of it. matchValueStart records the matched name in
 * shared state, which readValues must read before anything calls that method again.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PlaceholderValueParser {

    private static final char OPEN_BRACE = '{';
    private static final char CLOSE_BRACE = '}';
    private static final char QUOTE = '"';
    private static final char COLON = ':';
    private static final char COMMA = ',';

    private final String placeholder;
    private final int length;
    private final List<String> valueNames;
    /**
     * Created lazily, and only once a value contains an unescaped opening brace.
     */
    private @Nullable PlaceholderScanner blockScanner;
    /**
     * Set by matchValueStart on success. isValueEnd calls matchValueStart again and overwrites
     * this, so readValues copies it before calling findContentEnd.
     */
    private @Nullable String matchedName;

    private PlaceholderValueParser(@NotNull String placeholder, @NotNull List<String> valueNames) {

        this.placeholder = placeholder;
        this.length = placeholder.length();
        this.valueNames = valueNames;

    }

    /**
     * A negative identifierStart skips the identifier step and searches for the comma from index
     * 0. Otherwise the first quote at or after identifierStart is taken as the identifier's end. A
     * missing quote, a missing comma or an empty name list yields an empty map.
     */
    static @NotNull HashMap<String, String> parseValues(@NotNull String placeholder, int identifierStart, @NotNull List<String> valueNames) {

        HashMap<String, String> values = new HashMap<>();
        if (valueNames.isEmpty()) return values;

        int searchFrom = 0;
        if (identifierStart >= 0) {
            int identifierEnd = placeholder.indexOf(QUOTE, identifierStart);
            if (identifierEnd < 0) return values;
            searchFrom = identifierEnd + 1;
        }

        int commaIndex = placeholder.indexOf(COMMA, searchFrom);
        if (commaIndex < 0) return values;

        new PlaceholderValueParser(placeholder, valueNames).readValues(commaIndex + 1, values);
        return values;

    }

    private void readValues(int from, @NotNull HashMap<String, String> values) {

        int index = from;
        while (index < this.length) {
            int quoteIndex = this.placeholder.indexOf(QUOTE, index);
            if (quoteIndex < 0) return;
            int contentStart = matchValueStart(quoteIndex);
            // A quote that doesn't open a known value is stepped over by one character, and the
            // search continues.
            if (contentStart < 0) {
                index = quoteIndex + 1;
                continue;
            }
            String name = this.matchedName;
            int contentEnd = findContentEnd(contentStart);
            // An unterminated value stops parsing, but values found before it stay in the map.
            if (contentEnd < 0) return;
            // If a name appears twice, the later value overwrites the earlier one.
            values.put(name, this.placeholder.substring(contentStart, contentEnd));
            index = contentEnd + 1;
        }

    }

    private int matchValueStart(int quoteIndex) {

        int nameStart = quoteIndex + 1;
        for (String name : this.valueNames) {
            int nameEnd = nameStart + name.length();
            // Checking for the quote right after the name rejects prefixes. For example, the name
            // "name" fails against "names" because 's' follows. When several names could match,
            // the first one in valueNames order wins.
            if ((nameEnd >= this.length) || (this.placeholder.charAt(nameEnd) != QUOTE) || !this.placeholder.startsWith(name, nameStart)) continue;

            int index = PlaceholderScanner.skipStructuralWhitespace(this.placeholder, nameEnd + 1);
            if ((index >= this.length) || (this.placeholder.charAt(index) != COLON)) continue;

            index = PlaceholderScanner.skipStructuralWhitespace(this.placeholder, index + 1);
            if ((index < this.length) && (this.placeholder.charAt(index) == QUOTE)) {
                this.matchedName = name;
                // Returns the index just past the value's opening quote; for "index": "3", that is
                // the position of 3.
                return index + 1;
            }
        }
        return -1;

    }

    private int findContentEnd(int contentStart) {

        for (int i = contentStart; i < this.length; i++) {
            char c = this.placeholder.charAt(i);
            if (c == QUOTE) {
                if (PlaceholderScanner.isEscaped(this.placeholder, i)) continue;
                if (isValueEnd(i)) return i;
                continue;
            }
            // Skip over nested blocks so their quotes don't end the value
            if ((c == OPEN_BRACE) && !PlaceholderScanner.isEscaped(this.placeholder, i)) {
                // A negative result leaves i unchanged, so the brace is read as plain text.
                // Otherwise the loop resumes just after the block's end.
                int blockEnd = getBlockScanner().findEnd(i);
                if (blockEnd >= 0) i = blockEnd;
            }
        }
        return -1;

    }

    /**
     * A quote ends a value only if it is followed by the next known value or by the end of the placeholder.
     */
    private boolean isValueEnd(int quoteIndex) {

        int index = PlaceholderScanner.skipStructuralWhitespace(this.placeholder, quoteIndex + 1);
        // A quote with nothing after it does not close a value, because the closing braces are
        // required.
        if (index >= this.length) return false;

        char c = this.placeholder.charAt(index);
        if (c == COMMA) {
            index = PlaceholderScanner.skipStructuralWhitespace(this.placeholder, index + 1);
            return (index < this.length)
                    && (this.placeholder.charAt(index) == QUOTE)
                    && (matchValueStart(index) >= 0);
        }

        // The last value ends only at a quote followed by two closing braces and nothing else, as
        // in "..."}} .
        if (c == CLOSE_BRACE) {
            index = PlaceholderScanner.skipStructuralWhitespace(this.placeholder, index + 1);
            if ((index >= this.length) || (this.placeholder.charAt(index) != CLOSE_BRACE)) return false;
            index = PlaceholderScanner.skipStructuralWhitespace(this.placeholder, index + 1);
            return index >= this.length;
        }

        return false;

    }

    private @NotNull PlaceholderScanner getBlockScanner() {

        if (this.blockScanner == null) this.blockScanner = new PlaceholderScanner(this.placeholder);
        return this.blockScanner;

    }

}
