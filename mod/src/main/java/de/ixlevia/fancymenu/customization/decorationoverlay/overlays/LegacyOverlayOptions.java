package de.ixlevia.fancymenu.customization.decorationoverlay.overlays;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads option values stored under legacy keys, possibly containing placeholders. */
public final class LegacyOverlayOptions {

    private LegacyOverlayOptions() {}

    /** The value stored under the legacy key resolved to a float, or null when it is absent or not a number. */
    @Nullable
    public static Float readFloat(@NotNull PropertyContainer from, @NotNull String legacyKey) {

        String raw = from.getValue(legacyKey);
        if (raw == null) return null;

        Float value = parseFloat(raw);
        // Placeholders are resolved only when the plain text fails to parse and contains "{". A
        // stored "1.5" never goes through the parser, while something like "{...}" is resolved and
        // then parsed again.
        if ((value == null) && raw.contains("{")) value = parseFloat(PlaceholderParser.replacePlaceholders(raw));

        return value;

    }

    @Nullable
    private static Float parseFloat(@NotNull String text) {
        try {
            float value = Float.parseFloat(text.trim());
            // Float.parseFloat accepts "NaN" and "Infinity", so non-finite results are rejected
            // here and callers only ever get a finite value or null.
            return Float.isFinite(value) ? value : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** True when no value is stored under the given key. */
    public static boolean isMissing(@NotNull PropertyContainer from, @NotNull String key) {
        return from.getValue(key) == null;
    }

    /** Fills "amount" from the legacy multiplier - only when it was never stored before. */
    public static void migrateAmount(@NotNull PropertyContainer from, @NotNull DecorationOverlayOptions.Amount amount, @NotNull String legacyKey) {
        // An "amount" value that is already stored wins. The legacy key is read only on the first
        // load after the new key was introduced.
        if (!isMissing(from, amount.property.getKey())) return;
        Float legacy = readFloat(from, legacyKey);
        if (legacy != null) amount.property.set(toAmountPercent(legacy));
    }

    /** Fills "size" from the legacy scale - only when it was never stored before. */
    public static void migrateSize(@NotNull PropertyContainer from, @NotNull DecorationOverlayOptions.Size size, @NotNull String legacyKey) {
        if (!isMissing(from, size.property.getKey())) return;
        Float legacy = readFloat(from, legacyKey);
        if (legacy != null) size.property.set(toSize(legacy));
    }

    /** Maps the legacy multiplier onto the amount percent, clamped to 25..300. */
    public static int toAmountPercent(float multiplier) {
        // 1.5 becomes 150. 0.1 becomes 10, which clamps up to 25. 5.0 becomes 500, which clamps
        // down to 300. A huge multiplier saturates Math.round at Integer.MAX_VALUE and still ends
        // up at 300.
        int percent = Math.round(multiplier * 100f);
        return Math.max(25, Math.min(300, percent));
    }

    /** Maps the legacy scale onto the size stage, clamped to 1..3. */
    public static int toSize(float scale) {
        // Math.round rounds half up, so 1.49 becomes 1, 2.5 becomes 3, and 0.4 becomes 0, which
        // clamps up to 1.
        int size = Math.round(scale);
        return Math.max(1, Math.min(3, size));
    }

}
