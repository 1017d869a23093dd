/*
 * Decides where wrapped text may end a line, judged only from the pair of characters around an
 * index. isBreakAt checks one index, previous and next scan backward or forward with it, and the
 * string overload checks the seam between two separate pieces of text.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import org.jetbrains.annotations.NotNull;

/**
 * Soft line break opportunities. A break at index means the line may end before the character at
 * index: after a run of whitespace, after a hyphen or slash between letters, and between two
 * ideographs. The text start and end are never break opportunities.
 */
final class MarkdownLineBreaks {

    private MarkdownLineBreaks() {
    }

    static boolean isBreakAt(@NotNull String text, int index) {
        if ((index <= 0) || (index >= text.length())) return false;
        return isAllowedBetween(text.charAt(index - 1), text.charAt(index));
    }

    /**
     * @return the last break opportunity at or before index and after min, or -1.
     */
    static int previous(@NotNull String text, int index, int min) {
        // The scan starts no later than the last character, because isBreakAt is false at
        // text.length(). It stops before min, so min itself is never returned. Example: "ab cd"
        // with index 10 and min 0 starts at 4 ('c' before 'd', no break), then tries 3 (' ' before
        // 'c') and returns 3.
        for (int i = Math.min(index, text.length() - 1); i > min; i--) {
            if (isBreakAt(text, i)) return i;
        }
        return -1;
    }

    /**
     * @return the first break opportunity at or after index and before end, or -1.
     */
    static int next(@NotNull String text, int index, int end) {
        // Index 0 is never a break, so the scan starts at 1 at the earliest.
        for (int i = Math.max(index, 1); i < Math.min(end, text.length()); i++) {
            if (isBreakAt(text, i)) return i;
        }
        return -1;
    }

    /**
     * @return whether a line may break between the end of before and the start of after.
     */
    static boolean isAllowedBetween(@NotNull String before, @NotNull String after) {
        if (before.isEmpty() || after.isEmpty()) return false;
        return isAllowedBetween(before.charAt(before.length() - 1), after.charAt(0));
    }

    private static boolean isAllowedBetween(char before, char after) {
        // A break never falls before whitespace, so a run of spaces stays at the end of the line
        // it closes and the break lands before the next visible character.
        if (Character.isWhitespace(after)) return false;
        if (Character.isWhitespace(before)) return true;
        if (((before == '-') || (before == '/')) && Character.isLetterOrDigit(after)) return true;
        return isIdeograph(before) || isIdeograph(after);
    }

    private static boolean isIdeograph(char c) {
        return Character.isIdeographic(c) || (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HIRAGANA) || (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.KATAKANA);
    }

}
