/*
 * Replaces each "$$" reference in text using a ReferenceLookup supplied by the caller, which
 * reports the name's length after the prefix and its replacement. findLongestName helps such
 * lookups choose the candidate with the longest name matching at a position. The builder is
 * created only at the first replacement, so text with nothing replaced is returned as the same
 * instance.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ShortReferenceResolver {

    public static final String PREFIX = "$$";

    private ShortReferenceResolver() {
    }

    public static @NotNull String resolve(@NotNull String text, @NotNull ReferenceLookup lookup) {

        int prefixIndex = text.indexOf(PREFIX);

        StringBuilder resolved = null;
        int copiedUntil = 0;
        while (prefixIndex >= 0) {
            int nameStart = prefixIndex + PREFIX.length();
            Reference reference = lookup.find(text, nameStart);
            if (reference == null) {
                // With no reference found, the search retries one character later, so in "$$$a"
                // the prefix starting at index 1 is also tried.
                prefixIndex = text.indexOf(PREFIX, prefixIndex + 1);
                continue;
            }

            int nameEnd = nameStart + reference.nameLength();
            // A reference with a null replacement is left in the text as written, but scanning
            // still resumes after its name.
            if (reference.replacement() != null) {
                if (resolved == null) resolved = new StringBuilder(text.length() + 16);
                resolved.append(text, copiedUntil, prefixIndex).append(reference.replacement());
                copiedUntil = nameEnd;
            }

            prefixIndex = text.indexOf(PREFIX, nameEnd);
        }

        if (resolved == null) return text;
        return resolved.append(text, copiedUntil, text.length()).toString();

    }

    public static <T> @Nullable T findLongestName(@NotNull String text, int nameStart, @NotNull Iterable<T> candidates, @NotNull Function<T, String> nameGetter) {

        T longest = null;
        int longestLength = 0;
        for (T candidate : candidates) {
            String name = nameGetter.apply(candidate);
            // The comparison is strictly greater, so among names of equal length the first in
            // iteration order wins. An empty name never matches.
            if ((name.length() > longestLength) && text.startsWith(name, nameStart)) {
                longest = candidate;
                longestLength = name.length();
            }
        }
        return longest;

    }

    @FunctionalInterface
    public interface NameLookup {
        int findLongestNameLength(@NotNull String text, int nameStart);
    }

    @FunctionalInterface
    public interface ReferenceLookup {
        @Nullable Reference find(@NotNull String text, int nameStart);
    }

    /**
     * nameLength counts only the name after the prefix, not the prefix itself.
     */
    public record Reference(int nameLength, @Nullable String replacement) {
    }

}
