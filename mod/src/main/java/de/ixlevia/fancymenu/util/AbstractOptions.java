/*
 * The constructor reads the whole file once into a map of raw text by key; subclasses then call
 * option for each setting, which parses that text by the default's type into a fixed Option.
 * Category lines and the category of each Option are kept only for readers of the file.
 */
package de.ixlevia.fancymenu.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings read from a plain "key = value" text file, one setting a line, grouped under "##[category]"
 * lines (which the profiles read to carry personal categories over). A setting that the file
 * doesn't hold, or holds in a form that can't be read, has its default value.
 */
public abstract class AbstractOptions {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Raw values by key, in file order; a later line with the same key replaces an earlier one.
     */
    private final Map<String, String> stored = new LinkedHashMap<>();

    protected AbstractOptions(@NotNull File file) {
        // A missing file, or a folder, leaves the map empty, so every option gets its default.
        if (file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    // Only the first '=' splits, so "a = b=c" gives key "a" and value "b=c";
                    // category lines have no '=' and are skipped.
                    int separator = line.indexOf('=');
                    // A line starting with '=' would have an empty key and is skipped too.
                    if (separator > 0) {
                        this.stored.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                    }
                }
            } catch (IOException ex) {
                // All lines are read before any is stored, so a failed read leaves every setting
                // at its default.
                LOGGER.error("[FANCYMENU] Failed to read options file: " + file, ex);
            }
        }
    }

    protected <T> Option<T> option(@NotNull String key, @NotNull T defaultValue, @NotNull String category) {
        String value = this.stored.get(key);
        // The default's type decides how the stored text is read.
        return new Option<>(key, defaultValue, (value != null) ? parse(value, defaultValue) : defaultValue, category);
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(@NotNull String value, @NotNull T defaultValue) {
        try {
            // Boolean.valueOf never throws: "true" in any case gives true, any other text false.
            if (defaultValue instanceof Boolean) return (T) Boolean.valueOf(value);
            // Text that isn't a long, such as "12a", gives the default through the catch below.
            if (defaultValue instanceof Long) return (T) Long.valueOf(value);
            return (T) value;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static class Option<T> {

        private final String key;
        private final T defaultValue;
        /**
         * Fixed at construction; a later change to the file doesn't reach it.
         */
        private final T value;
        private final String category;

        protected Option(@NotNull String key, @NotNull T defaultValue, @NotNull T value, @NotNull String category) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.value = value;
            this.category = category;
        }

        public T getValue() {
            return this.value;
        }

        public T getDefaultValue() {
            return this.defaultValue;
        }

        public String getKey() {
            return this.key;
        }

        public String getCategory() {
            return this.category;
        }

    }

}
