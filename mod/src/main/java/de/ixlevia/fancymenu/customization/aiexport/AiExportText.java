package de.ixlevia.fancymenu.customization.aiexport;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for turning components, localization keys etc. into the plain text used in exports.
 */
public final class AiExportText {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Matches String.format positional placeholders like {@code %s} / {@code %1$s}. */
    private static final Pattern FORMAT_ARGUMENT_PATTERN = Pattern.compile("%(\\d+\\$)?s");

    private AiExportText() {
    }

    /**
     * Resolves and strips the given component to plain text, without any formatting information.
     *
     * @return An empty string if the component is null.
     */
    public static @NotNull String plain(@Nullable Component component) {
        if (component == null) return "";
        return plain(component.getString());
    }

    /**
     * Strips the given text of formatting information and surrounding whitespace.
     *
     * @return An empty string if the text is null.
     */
    public static @NotNull String plain(@Nullable String text) {
        if (text == null) return "";
        String stripped = ChatFormatting.stripFormatting(text);
        // A null result from stripFormatting is treated as empty text.
        return (stripped != null) ? stripped.strip() : "";
    }

    /**
     * Resolves the components to plain lines, joined by newlines.
     */
    public static @NotNull String plainLines(@Nullable Collection<? extends Component> components) {
        if (components == null) return "";
        StringBuilder builder = new StringBuilder();
        for (Component component : components) {
            // A newline goes only between entries. Empty entries still leave blank lines, and the
            // final strip only trims them at the start and end.
            if (!builder.isEmpty()) builder.append('\n');
            builder.append(plain(component));
        }
        return builder.toString().strip();
    }

    /**
     * Resolves the components to plain lines, joined by newlines.
     */
    public static @NotNull String plainLines(@Nullable Component[] components) {
        if (components == null) return "";
        return plainLines(Arrays.asList(components));
    }

    /**
     * Strips the given lines of formatting information, joined by newlines.
     */
    public static @NotNull String plainStringLines(@Nullable Collection<String> lines) {
        if (lines == null) return "";
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            if (!builder.isEmpty()) builder.append('\n');
            // Each line is stripped of formatting and of surrounding whitespace.
            builder.append(plain(line));
        }
        return builder.toString().strip();
    }

    /**
     * Calls the given supplier and returns its result, or the given fallback if the supplier
     * returns null or throws.
     */
    public static @NotNull String safe(@NotNull Supplier<String> supplier, @NotNull String fallback) {
        // Catches Exception but not Error. Every failure is logged before the fallback is
        // returned, while a null result falls back without logging.
        try {
            String result = supplier.get();
            return (result != null) ? result : fallback;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to get text for an AI export!", ex);
            return fallback;
        }
    }

    /**
     * Resolves a plain text for the given localization key in the current locale, with
     * formatting information stripped off.
     *
     * @return An empty string if the key does not exist in the current locale, so a missing
     *         translation never shows up as its raw key inside an export.
     */
    public static @NotNull String localized(@NotNull String localizationKey) {
        Language language = Language.getInstance();
        if (!language.has(localizationKey)) return "";
        // Collapses blank lines in one pass: "a\n\nb" becomes "a\nb", but "\n\n\n" becomes "\n\n".
        return plain(language.getOrDefault(localizationKey)).replace("\n\n", "\n");
    }

    /**
     * Resolves a short label for the given localization key in the current locale: the first
     * line of the text, with formatting information, format argument placeholders (like
     * {@code %s}) and a trailing ":" or dash ("Name:" becomes "Name", "Name -" becomes "Name")
     * stripped off.
     *
     * @return {@code null} if the key is blank, does not exist in the current locale, or the
     *         remaining label is empty.
     */
    public static @Nullable String labelOfLocalizationKey(@Nullable String localizationKey) {
        if ((localizationKey == null) || localizationKey.isBlank()) return null;
        Language language = Language.getInstance();
        if (!language.has(localizationKey)) return null;
        // Format placeholders are removed before the text is cut to its first line. "Name: %s"
        // becomes "Name:" and then "Name".
        String label = plain(FORMAT_ARGUMENT_PATTERN.matcher(language.getOrDefault(localizationKey)).replaceAll(""));
        int lineBreak = label.indexOf('\n');
        if (lineBreak >= 0) label = label.substring(0, lineBreak);
        label = label.strip();
        // Loops, so stacked endings go too: "Name - :" becomes "Name". A label made only of these
        // characters becomes empty and yields null.
        while (label.endsWith(":") || label.endsWith("-")) {
            label = label.substring(0, label.length() - 1).strip();
        }
        return label.isEmpty() ? null : label;
    }

    public static @NotNull String path(@NotNull File file) {
        // Relative files are resolved against the working directory, and "." and ".." segments are
        // removed. Links are not followed.
        return file.toPath().toAbsolutePath().normalize().toString();
    }

    public static @NotNull String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

}
