/*
 * Parses the text line by line as a small state machine: nothing is read until the type line
 * creates the set, then a line ending in "{" opens a container, entry lines fill it, and "}" adds
 * it to the set. deserializeSetFromFile feeds a UTF-8 file to that parser; when reading fails it
 * logs the error and returns null.
 */
package de.ixlevia.fancymenu.util.properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a {@link PropertyContainerSet} from text:
 * <pre>
 * type = SET_TYPE
 *
 * CONTAINER_TYPE {
 *   key = value
 * }
 * </pre>
 * Backslashes and line breaks in values are written as {@code \\} and {@code \n}.
 */
public class PropertiesParser {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Reads a set; null if the text has no type line. Lines that are no entry are skipped. */
    @Nullable
    private static PropertyContainerSet deserializeSet(@NotNull String text) {
        PropertyContainerSet set = null;
        PropertyContainer container = null;
        // Splitting on "\n" leaves the "\r" of Windows line ends, which trim() removes.
        for (String rawLine : text.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            // Lines before the type line are ignored, and only the first type line counts.
            if ((set == null) && line.startsWith("type") && line.contains("=")) {
                set = new PropertyContainerSet(line.substring(line.indexOf('=') + 1).trim());
            } else if ((set != null) && (container == null) && line.endsWith("{")) {
                container = new PropertyContainer(line.substring(0, line.length() - 1).trim());
            } else if ((container != null) && line.equals("}")) {
                set.putContainer(container);
                container = null;
            } else if ((container != null) && line.contains("=")) {
                // Entry lines outside a container are skipped, and a container still open when the
                // text ends is never added to the set.
                int split = line.indexOf('=');
                // The key ends at the first "=", so "url = a=b" gives the key "url" and the value
                // "a=b".
                container.putProperty(line.substring(0, split).trim(), unescape(line.substring(split + 1).trim()));
            }
        }
        return set;
    }

    @Nullable
    public static PropertyContainerSet deserializeSetFromFile(@NotNull File file) {
        try {
            return deserializeSet(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Failed to read the properties file: " + file.getAbsolutePath(), ex);
            return null;
        }
    }

    @NotNull
    private static String unescape(@NotNull String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c == '\\') && (i + 1 < value.length())) {
                // The stored text C:\\dir\nx unescapes to C:\dir, a line break, then x; any other
                // escaped character stands for itself, and a lone backslash at the end is kept.
                char next = value.charAt(++i);
                out.append((next == 'n') ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

}
