/*
 * Turns saved text back into values through the shared INSTANCE; text that can't be read gives the
 * caller's fallback instead of an error.
 */
package de.ixlevia.fancymenu.util;

import org.jetbrains.annotations.Nullable;

/**
 * Reads values that were saved as text.
 */
public class SerializationHelper {

    public static final SerializationHelper INSTANCE = new SerializationHelper();

    /**
     * Reads "true" or "false" (case and surrounding whitespace ignored), else returns the fallback.
     */
    public boolean deserializeBoolean(boolean fallback, @Nullable String serialized) {
        if (serialized == null) return fallback;
        String value = serialized.strip();
        // For example " TRUE " strips to "TRUE" and gives true, while "yes" or "1" fall through to
        // the fallback.
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        return fallback;
    }

}
