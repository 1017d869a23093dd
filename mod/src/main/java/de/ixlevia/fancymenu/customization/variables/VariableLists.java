/*
 * Converts list variables between entries and text: toText writes a JSON array, parseText reads
 * one back, and fromAssignedText and split turn free text into entries. parseIndex and
 * resolveEntryIndex turn a user's index into a list position, with negative values counted from
 * the end, and indexOf finds an entry by value. All methods are static and keep no state.
 */
package de.ixlevia.fancymenu.customization.variables;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text form of list variables (a JSON array of strings), splitting texts into entries and the
 * index rules: a negative index counts from the end, so -1 is the last entry.
 */
public final class VariableLists {

    /**
     * With HTML escaping off, characters such as < and = are written as they are instead of as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private VariableLists() {
    }

    /** Writes the entries as JSON array text, e.g. {@code ["apple","banana"]}. */
    @NotNull
    public static String toText(@NotNull List<String> entries) {
        return GSON.toJson(entries);
    }

    /**
     * Reads a JSON array text. Returns {@code null} when the text is no JSON array. Entries that
     * are no strings become their JSON text, null entries become empty strings.
     */
    @Nullable
    public static List<String> parseText(@NotNull String text) {
        JsonElement json;
        try {
            json = JsonParser.parseString(text);
        } catch (RuntimeException ex) {
            // Gson reports malformed text with runtime exceptions, so any bad input ends here as
            // null.
            return null;
        }
        // A lone string or number parses fine but is no array, so it gives null too.
        if (!(json instanceof JsonArray array)) return null;
        List<String> entries = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            // Primitives give their text and objects or arrays their JSON, so [1,null,{"a":2}]
            // gives "1", "" and {"a":2}.
            entries.add(element.isJsonNull() ? "" : (element.isJsonPrimitive() ? element.getAsString() : element.toString()));
        }
        return entries;
    }

    /**
     * The entries of a text assigned to a list: a JSON array gives its entries, a blank text no
     * entry and any other text one entry.
     */
    @NotNull
    public static List<String> fromAssignedText(@NotNull String text) {
        // Blank text, spaces only included, gives no entry before any parsing is tried.
        if (text.isBlank()) return new ArrayList<>();
        List<String> entries = parseText(text);
        // Text that is no array, such as apple, becomes its single entry; both branches return a
        // mutable list.
        return (entries != null) ? entries : new ArrayList<>(List.of(text));
    }

    /**
     * Splits a text at each {@code separator}, or at line breaks when the separator is empty.
     */
    @NotNull
    public static List<String> split(@NotNull String text, @NotNull String separator, boolean trimEntries, boolean skipEmptyEntries) {
        // Limit -1 keeps trailing empty parts, so "a,b," split at "," gives a, b and "".
        // Pattern.quote makes separators such as "." or "|" match literally instead of as regex.
        String[] parts = separator.isEmpty() ? text.split("\\r\\n|\\r|\\n", -1) : text.split(Pattern.quote(separator), -1);
        List<String> entries = new ArrayList<>(parts.length);
        for (String part : parts) {
            String entry = trimEntries ? part.strip() : part;
            // The empty check runs after trimming, so with both flags "a, ,b" gives only a and b.
            if (skipEmptyEntries && entry.isEmpty()) continue;
            entries.add(entry);
        }
        return entries;
    }

    /** Reads an index, or {@code null} when the text is no whole number. */
    @Nullable
    public static Integer parseIndex(@Nullable String text) {
        if (text == null) return null;
        try {
            // Surrounding whitespace is allowed, so " 7 " gives 7; values beyond int range throw
            // and give null.
            return Integer.parseInt(text.strip());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Turns an index into a position in a list of {@code size} entries, counting negative indexes
     * from the end. Returns -1 when no entry has that index.
     */
    public static int resolveEntryIndex(int index, int size) {
        // For size 3: -1 gives 2, -3 gives 0, -4 gives -1 and 3 gives -1; on an empty list every
        // index gives -1.
        int resolved = (index < 0) ? (size + index) : index;
        return ((resolved >= 0) && (resolved < size)) ? resolved : -1;
    }

    /** The position of the first entry equal to {@code value}, or -1. */
    public static int indexOf(@NotNull List<String> entries, @NotNull String value, boolean ignoreCase) {
        for (int i = 0; i < entries.size(); i++) {
            String entry = entries.get(i);
            // The first match wins when entries repeat.
            if (ignoreCase ? entry.equalsIgnoreCase(value) : entry.equals(value)) return i;
        }
        return -1;
    }

}
