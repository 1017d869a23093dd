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

}
