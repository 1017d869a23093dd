/*
 * Holds a set of accepted characters and either tests a single character or strips all others from
 * a text; buildUrlFilter fills the set with ASCII letters, digits and URL punctuation.
 */
package de.ixlevia.fancymenu.util.input;

import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.Set;

/**
 * The characters a text input accepts.
 */
public class CharacterFilter {

    @NotNull
    private final Set<Character> allowedChars = new HashSet<>();

    /** The characters a URL may hold: letters, digits and the URL punctuation. */
    @NotNull
    public static CharacterFilter buildUrlFilter() {
        CharacterFilter filter = new CharacterFilter();
        for (char c = 'a'; c <= 'z'; c++) filter.allowedChars.add(c);
        for (char c = 'A'; c <= 'Z'; c++) filter.allowedChars.add(c);
        for (char c = '0'; c <= '9'; c++) filter.allowedChars.add(c);
        // Space is not among these, and neither are letters outside ASCII such as "é".
        for (char c : "-._~:/?#[]@!$&'()*+,;=%".toCharArray()) filter.allowedChars.add(c);
        return filter;
    }

    public boolean isAllowedChar(char c) {
        return this.allowedChars.contains(c);
    }

    /** The text without the characters the filter doesn't accept. */
    @NotNull
    public String filterForAllowedChars(@NotNull String text) {
        // With the URL filter, "my site.com/ä" becomes "mysite.com/", and a text with no accepted
        // character gives "".
        StringBuilder filtered = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (this.isAllowedChar(c)) filtered.append(c);
        }
        return filtered.toString();
    }

}
