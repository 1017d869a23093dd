/*
 * Detects line breaks and flattens a text into one line capped at a set length, for showing a
 * variable's value where only one line fits.
 */
package de.ixlevia.fancymenu.customization.variables;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for showing and editing variable texts.
 */
public final class VariableTextUtils {

    private VariableTextUtils() {
    }

    /** Whether the text holds a line break ("\n" or "\r"). */
    public static boolean containsLineBreak(@NotNull String text) {
        return (text.indexOf('\n') >= 0) || (text.indexOf('\r') >= 0);
    }

    /**
     * The text on one line: each line break ("\r\n", "\r" or "\n") becomes {@code lineBreak}, and
     * the result is cut after {@code maxLength} characters.
     */
    @NotNull
    public static String toSingleLine(@NotNull String text, @NotNull String lineBreak, int maxLength) {
        // "\r\n" is folded first so it becomes one lineBreak, not two; "a\r\nb" with " / " gives
        // "a / b".
        String singleLine = text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", lineBreak);
        // The cap applies after the replacement, so inserted lineBreak text counts toward
        // maxLength; a negative maxLength makes substring throw.
        return (singleLine.length() > maxLength) ? singleLine.substring(0, maxLength) : singleLine;
    }

}
