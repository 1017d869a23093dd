/*
 * Each check trims the text and tries the matching Java parser; null or a parse failure gives
 * false.
 */
package de.ixlevia.fancymenu.util;

import org.jetbrains.annotations.Nullable;

/**
 * Checks if a text is a number of a given type.
 */
public class MathUtils {

    public static boolean isInteger(@Nullable String value) {
        if (value == null) return false;
        try {
            // Values out of int range, such as "2147483648", fail the parse and give false.
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isFloat(@Nullable String value) {
        if (value == null) return false;
        try {
            // Java's float parser also takes forms like "1e3", "NaN" and "Infinity".
            Float.parseFloat(value.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isDouble(@Nullable String value) {
        if (value == null) return false;
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

}
