package de.ixlevia.fancymenu.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Settings kept in a plain "key = value" text file, one setting a line, grouped under "##[category]"
 * lines (which the profiles read to carry personal categories over). A setting that the file
 * doesn't hold, or holds in a form that can't be read, has its default value.
 */
public abstract class AbstractOptions {

    private static final Logger LOGGER = LogManager.getLogger();

    private final File file;
    private final Map<String, String> stored = new LinkedHashMap<>();
    private final List<Option<?>> options = new ArrayList<>();

    protected AbstractOptions(@NotNull File file) {
        this.file = file;
        if (file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    int separator = line.indexOf('=');
                    if (separator > 0) {
                        this.stored.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                    }
                }
            } catch (IOException ex) {
                LOGGER.error("[FANCYMENU] Failed to read options file: " + file, ex);
            }
        }
    }

    protected <T> Option<T> option(@NotNull String key, @NotNull T defaultValue, @NotNull String category) {
        Option<T> option = new Option<>(this, key, defaultValue, category);
        String value = this.stored.get(key);
        if (value != null) {
            option.value = parse(value, defaultValue);
        }
        this.options.add(option);
        return option;
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(@NotNull String value, @NotNull T defaultValue) {
        try {
            if (defaultValue instanceof Boolean) return (T) Boolean.valueOf(value);
            if (defaultValue instanceof Integer) return (T) Integer.valueOf(value);
            if (defaultValue instanceof Float) return (T) Float.valueOf(value);
            if (defaultValue instanceof Double) return (T) Double.valueOf(value);
            if (defaultValue instanceof Long) return (T) Long.valueOf(value);
            return (T) value;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** Writes every setting to the file, the settings of each category under a "##[category]" line. */
    public void save() {
        Map<String, StringBuilder> categories = new LinkedHashMap<>();
        for (Option<?> option : this.options) {
            categories.computeIfAbsent(option.getCategory(), category -> new StringBuilder("##[" + category + "]\n"))
                    .append(option.getKey()).append(" = ").append(option.getValue()).append('\n');
        }
        StringBuilder builder = new StringBuilder();
        categories.values().forEach(builder::append);
        try {
            File parent = this.file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.writeString(this.file.toPath(), builder.toString(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Failed to write options file: " + this.file, ex);
        }
    }

    public static class Option<T> {

        private final AbstractOptions parent;
        private final String key;
        private final T defaultValue;
        private final String category;
        private T value;

        protected Option(@NotNull AbstractOptions parent, @NotNull String key, @NotNull T defaultValue, @NotNull String category) {
            this.parent = parent;
            this.key = key;
            this.defaultValue = defaultValue;
            this.category = category;
            this.value = defaultValue;
        }

        public T getValue() {
            return this.value;
        }

        /** Sets the value and saves the settings file. */
        public Option<T> setValue(T value) {
            this.value = Objects.requireNonNullElse(value, this.defaultValue);
            this.parent.save();
            return this;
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
