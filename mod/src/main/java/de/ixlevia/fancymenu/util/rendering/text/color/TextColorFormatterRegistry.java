/*
 * Keeps a concurrent map from code character to formatter, so registration and lookup need no
 * outside locking.
 */
package de.ixlevia.fancymenu.util.rendering.text.color;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The colour formatting codes beyond the game's own, by code character. */
public final class TextColorFormatterRegistry {

    private static final Map<Character, TextColorFormatter> FORMATTERS = new ConcurrentHashMap<>();

    private TextColorFormatterRegistry() {
    }

    public static void register(@NotNull TextColorFormatter formatter) {
        // A second formatter with the same code replaces the first.
        FORMATTERS.put(formatter.getCode(), formatter);
    }

    @Nullable
    public static TextColorFormatter getByCode(char code) {
        // Null for a code nobody registered.
        return FORMATTERS.get(code);
    }

}
