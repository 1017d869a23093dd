/*
 * Computes the pixel height of a text value as its line count times the current font's line
 * height. countLines counts line breaks of four kinds: LF, CR, CRLF counted once, the two
 * characters backslash and 'n', and the token "%n%". getReplacementFor multiplies that count by
 * the supplied line height. The line height is read on each call, through a supplier that can be
 * swapped out by the package-private constructor.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.other;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.util.LocalizationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextHeightPlaceholder extends Placeholder {

    /**
     * Line-break token that countLines counts besides real newlines and the backslash-n escape.
     */
    private static final String NEWLINE_PERCENT = "%n%";

    @NotNull
    private final IntSupplier lineHeightSupplier;

    public TextHeightPlaceholder() {
        // The font is read on every call, not at construction. Objects.requireNonNull throws a
        // NullPointerException if the Minecraft font is not set yet.
        this(() -> Objects.requireNonNull(Minecraft.getInstance().font).lineHeight);
    }

    TextHeightPlaceholder(@NotNull IntSupplier lineHeightSupplier) {
        super("text_height");
        this.lineHeightSupplier = Objects.requireNonNull(lineHeightSupplier);
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString deserializedPlaceholder) {
        String text = deserializedPlaceholder.values.get("text");
        if (text != null) {
            // With a line height of 9, the default example text (one "%n%", so 2 lines) gives
            // "18".
            return "" + (countLines(text) * this.lineHeightSupplier.getAsInt());
        }
        // null is returned when no "text" value is present, unlike the "0" result for empty text.
        return null;
    }

    public static int countLines(@NotNull String text) {
        int length = text.length();
        // Empty text counts as zero lines, so its height is 0.
        if (length == 0) {
            return 0;
        }
        // Any non-empty text has at least one line, and each break found adds one. So "a\n" counts
        // as 2 lines, because a trailing break opens a line.
        int lines = 1;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines++;
            } else if (c == '\r') {
                // For CRLF the LF is skipped, so the pair adds one line, not two.
                if (((i + 1) < length) && (text.charAt(i + 1) == '\n')) {
                    i++;
                }
                lines++;
            } else if ((c == '\\') && ((i + 1) < length) && (text.charAt(i + 1) == 'n')) {
                lines++;
                i++;
            } else if ((c == '%') && text.startsWith(NEWLINE_PERCENT, i)) {
                lines++;
                // i jumps to the token's last '%', and the loop's i++ moves past it. For "a%n%b":
                // the match is at i=1, lines becomes 2, i becomes 3, and the next character read
                // is 'b'.
                i += NEWLINE_PERCENT.length() - 1;
            }
        }
        return lines;
    }

    @Override
    @Nullable
    public List<String> getValueNames() {
        List<String> valueNames = new ArrayList<>();
        valueNames.add("text");
        return valueNames;
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return I18n.get("fancymenu.placeholders.text_height");
    }

    @Override
    public List<String> getDescription() {
        return Arrays.asList(LocalizationUtils.splitLocalizedStringLines("fancymenu.placeholders.text_height.desc"));
    }

    @Override
    public String getCategory() {
        return I18n.get("fancymenu.requirements.categories.other");
    }

    @Override
    @NotNull
    public DeserializedPlaceholderString getDefaultPlaceholderString() {
        DeserializedPlaceholderString dps = new DeserializedPlaceholderString();
        dps.placeholderIdentifier = this.getIdentifier();
        dps.values.put("text", "This is an example text.%n%And this is its second line.");
        return dps;
    }
}
