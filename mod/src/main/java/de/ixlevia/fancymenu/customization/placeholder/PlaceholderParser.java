/*
 * Turns texts into their resolved form by handing them to PlaceholderEvaluator with a fresh
 * parsing context, and lists the placeholder occurrences a text holds. findPlaceholders walks the
 * text brace by brace with PlaceholderScanner and keeps each outermost occurrence as a
 * ParsedPlaceholder, reusing objects from the caller's map. A ParsedPlaceholder reads its
 * identifier and values only when asked, looking the identifier up in PlaceholderRegistry at that
 * moment.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces placeholders ({@code {"placeholder":"identifier","values":{...}}}) and {@code $$name}
 * variable references in texts. The work is done by the {@link PlaceholderEvaluator}.
 */
public class PlaceholderParser {

    /** The id of the processor that turns {@code &} formatting codes into {@code §} codes. */
    public static final long FORMATTING_CODE_PROCESSOR_ID = 1L;
    /** Texts longer than this are not parsed. */
    public static final int MAX_TEXT_LENGTH = 100_000;

    /**
     * Replaces all placeholders, nested ones included, and turns {@code &} formatting codes into
     * {@code §} codes.
     */
    @NotNull
    public static String replacePlaceholders(@NotNull String in) {
        // Differs from the preserving variant only in the first flag given to
        // createParsingContext.
        return PlaceholderEvaluator.replacePlaceholders(in, null, false, PlaceholderEvaluator.createParsingContext(false, true), null);
    }

    /**
     * Replaces all placeholders, nested ones included, and keeps formatting codes as written.
     * Results are never cached.
     */
    @NotNull
    public static String replacePlaceholdersPreservingFormattingCodes(@NotNull String in) {
        return PlaceholderEvaluator.replacePlaceholders(in, null, false, PlaceholderEvaluator.createParsingContext(true, true), null);
    }

    public static boolean containsPlaceholders(@Nullable String in) {
        return PlaceholderEvaluator.containsPlaceholders(in);
    }

    /**
     * The length counts UTF-16 chars, and a text of exactly MAX_TEXT_LENGTH chars still counts as
     * parseable.
     */
    public static boolean isTooLongToParse(@NotNull String in) {
        return in.length() > MAX_TEXT_LENGTH;
    }

    @NotNull
    public static String getTextTooLongMessage() {
        // The limit is passed as a translation argument so the message can show it.
        return Component.translatable("fancymenu.placeholders.error.text_too_long", MAX_TEXT_LENGTH).getString();
    }

    /**
     * Lists the outermost placeholder occurrences of a text, unknown ones included, in their
     * order. Equal occurrences share one {@link ParsedPlaceholder}, taken from or put into
     * {@code parsed}.
     */
    @NotNull
    public static List<ParsedPlaceholder> findPlaceholders(@NotNull String in, @NotNull Map<String, ParsedPlaceholder> parsed) {
        List<ParsedPlaceholder> placeholders = new ArrayList<>();
        PlaceholderScanner scanner = new PlaceholderScanner(in);
        int index = in.indexOf('{');
        while (index >= 0) {
            int identifierStart = PlaceholderScanner.findIdentifierStart(in, index);
            // findEnd is only tried at braces that open the placeholder prefix, and -1 marks both
            // a plain brace and a block that is never closed.
            int end = (identifierStart >= 0) ? scanner.findEnd(index) : -1;
            if (end < 0) {
                // Resuming at the next brace after this one, rather than skipping ahead, means a
                // placeholder inside a plain brace pair is still found, as in {x
                // {"placeholder":"a"}}.
                index = in.indexOf('{', index + 1);
                continue;
            }
            // The offset is kept relative to the occurrence: in ab{"placeholder":"x"} the brace is
            // at 2 and the identifier at 18, giving 16, which points at x inside the cut-out text.
            int relativeIdentifierStart = identifierStart - index;
            placeholders.add(parsed.computeIfAbsent(in.substring(index, end + 1), occurrence -> new ParsedPlaceholder(occurrence, relativeIdentifierStart)));
            // Jumping past the closing brace keeps nested occurrences from being listed on their
            // own.
            index = in.indexOf('{', end + 1);
        }
        return placeholders;
    }

    /**
     * One placeholder occurrence as written.
     */
    public static class ParsedPlaceholder {

        @NotNull
        public final String placeholderString;
        private final int identifierStart;

        ParsedPlaceholder(@NotNull String placeholderString, int identifierStart) {
            this.placeholderString = placeholderString;
            this.identifierStart = identifierStart;
        }

        /** The identifier, or {@code null} when its closing quote is missing. */
        @Nullable
        public String getIdentifier() {
            // The first quote after the start ends the identifier, so offset 16 in
            // {"placeholder":"x"} gives x.
            int end = this.placeholderString.indexOf('"', this.identifierStart);
            return (end >= 0) ? this.placeholderString.substring(this.identifierStart, end) : null;
        }

        /**
         * The values the placeholder reads, or {@code null} when the identifier can't be read or
         * no such placeholder is registered.
         */
        @Nullable
        public HashMap<String, String> getValues() {
            String identifier = this.getIdentifier();
            Placeholder placeholder = (identifier != null) ? PlaceholderRegistry.getPlaceholder(identifier) : null;
            if (placeholder == null) return null;
            List<String> valueNames = placeholder.getValueNames();
            // A placeholder that declares no value names is parsed with an empty list.
            return PlaceholderValueParser.parseValues(this.placeholderString, this.identifierStart, (valueNames != null) ? valueNames : List.of());
        }

    }

}
