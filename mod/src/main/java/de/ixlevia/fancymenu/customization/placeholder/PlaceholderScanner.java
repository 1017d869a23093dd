/*
 * Scanning shared by the parser and the template compiler. findIdentifierStart checks that a brace
 * opens the exact placeholder prefix, and findEnd pairs braces by depth from there. Both consult
 * isEscaped, so escaped braces never open, close or count.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import org.jetbrains.annotations.NotNull;

/**
 * Finds placeholder occurrences in a text: an unescaped {@code {} followed by
 * {@code "placeholder":"}, up to its matching unescaped {@code }}. A brace or quote after an odd
 * number of backslashes is escaped.
 */
final class PlaceholderScanner {

    private static final String PLACEHOLDER_KEY = "\"placeholder\"";

    @NotNull
    private final String text;

    PlaceholderScanner(@NotNull String text) {
        this.text = text;
    }

    /**
     * Returns the index of the brace that closes the block opened at {@code openBraceIndex}, or -1
     * when the block is never closed.
     */
    int findEnd(int openBraceIndex) {
        int depth = 0;
        for (int i = openBraceIndex; i < this.text.length(); i++) {
            char c = this.text.charAt(i);
            // Only unescaped braces change the depth, and braces inside quoted values count too.
            if (((c != '{') && (c != '}')) || isEscaped(this.text, i)) continue;
            depth += (c == '{') ? 1 : -1;
            // From "{a{b}c}" at 0 the depth goes 1, 2, 1, 0, and index 6 is returned.
            if (depth == 0) return i;
        }
        return -1;
    }

    /**
     * Returns true as soon as one brace opens the prefix, even if that block is never closed.
     */
    static boolean containsPlaceholderStart(@NotNull String text) {
        int index = text.indexOf('{');
        while (index >= 0) {
            if (findIdentifierStart(text, index) >= 0) return true;
            index = text.indexOf('{', index + 1);
        }
        return false;
    }

    /**
     * Returns the index of the identifier's first character when a placeholder starts at
     * {@code braceIndex}, else -1.
     */
    static int findIdentifierStart(@NotNull String text, int braceIndex) {
        if ((text.charAt(braceIndex) != '{') || isEscaped(text, braceIndex)) return -1;
        int index = skipStructuralWhitespace(text, braceIndex + 1);
        // The key is matched exactly and case-sensitively, but spaces, tabs and line breaks may
        // stand around it and the colon, as in { "placeholder" : "x"}.
        if (!text.startsWith(PLACEHOLDER_KEY, index)) return -1;
        index = skipStructuralWhitespace(text, index + PLACEHOLDER_KEY.length());
        if ((index >= text.length()) || (text.charAt(index) != ':')) return -1;
        index = skipStructuralWhitespace(text, index + 1);
        if ((index >= text.length()) || (text.charAt(index) != '"')) return -1;
        // The returned index may equal the text length when the text ends right after the opening
        // quote.
        return index + 1;
    }

    /** Skips spaces, tabs and line breaks from {@code index} on. */
    static int skipStructuralWhitespace(@NotNull String text, int index) {
        while (index < text.length()) {
            char c = text.charAt(index);
            if ((c != ' ') && (c != '\t') && (c != '\n') && (c != '\r')) break;
            index++;
        }
        return index;
    }

    /** Whether the character at {@code index} follows an odd number of backslashes. */
    static boolean isEscaped(@NotNull String text, int index) {
        int backslashes = 0;
        // Only the unbroken run of backslashes right before the index counts, so two backslashes
        // before a brace escape each other and the brace stays active.
        for (int i = index - 1; (i >= 0) && (text.charAt(i) == '\\'); i--) {
            backslashes++;
        }
        return (backslashes % 2) == 1;
    }

}
