/*
 * Picks a random line from a file read through FileTextPlaceholder.readLines and keeps showing it,
 * remembering one pick per path. A pick is renewed when the interval runs out or when the
 * remembered line is gone from the file.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.other;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced.FileTextPlaceholder;
import de.ixlevia.fancymenu.util.LocalizationUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves to a random line of the text file at "path", picked anew every "interval" seconds.
 */
public class RandomTextPlaceholder extends Placeholder {

    /**
     * Keyed by the path as written, before stripping, so " a.txt" and "a.txt" keep separate picks
     * of the same file.
     */
    private static final Map<String, PickedLine> PICKS = new ConcurrentHashMap<>();

    public RandomTextPlaceholder() {
        super("random_text");
    }

    /** Forgets all picked lines, e.g. after the active profile changed. */
    public static void clearCache() {
        PICKS.clear();
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        String path = dps.values.get("path");
        List<String> lines = (path != null) ? FileTextPlaceholder.readLines(path.strip()) : null;
        // An unreadable or empty file yields an empty text, which also keeps nextInt from getting
        // a bound of 0.
        if ((lines == null) || lines.isEmpty()) return "";
        long intervalMs;
        try {
            // The interval is in seconds and may be fractional: "2.5" gives 2500 ms, and a missing
            // value means 10 seconds.
            intervalMs = (long) (Double.parseDouble(dps.values.getOrDefault("interval", "10").strip()) * 1000);
        } catch (NumberFormatException ex) {
            // A value that isn't a number also falls back to 10 seconds.
            intervalMs = 10_000;
        }
        long now = System.currentTimeMillis();
        PickedLine picked = PICKS.get(path);
        // With an interval of 0 or below, any call at or after the last pick's time renews the
        // pick.
        if ((picked == null) || ((now - picked.pickedAt()) >= intervalMs) || !lines.contains(picked.line())) {
            // Every line is equally likely, including the one picked before.
            picked = new PickedLine(lines.get(ThreadLocalRandom.current().nextInt(lines.size())), now);
            PICKS.put(path, picked);
        }
        return picked.line();
    }

    @Override
    public @Nullable List<String> getValueNames() {
        return List.of("path", "interval");
    }

    @Override
    public @NotNull String getDisplayName() {
        return I18n.get("fancymenu.placeholders.random_text");
    }

    @Override
    public @Nullable List<String> getDescription() {
        return List.of(LocalizationUtils.splitLocalizedStringLines("fancymenu.placeholders.random_text.desc"));
    }

    @Override
    public String getCategory() {
        return I18n.get("fancymenu.requirements.categories.other");
    }

    @Override
    public @NotNull DeserializedPlaceholderString getDefaultPlaceholderString() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("path", "config/fancymenu/assets/some_text.txt");
        values.put("interval", "10");
        return new DeserializedPlaceholderString(this.getIdentifier(), values, "");
    }

    private record PickedLine(@NotNull String line, long pickedAt) {
    }

}
