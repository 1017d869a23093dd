/*
 * Fetches a lang entry through I18n with its placeholders filled in and splits it into lines, as
 * strings or as literal components.
 */
package de.ixlevia.fancymenu.util;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the lang file: localized texts split into their lines.
 */
public class LocalizationUtils {

    /** The localized text of the key, one component per line. */
    @NotNull
    public static MutableComponent[] splitLocalizedLines(@NotNull String localizationKey, Object... placeholders) {
        String[] lines = splitLocalizedStringLines(localizationKey, placeholders);
        MutableComponent[] components = new MutableComponent[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Each line becomes a literal component, so it isn't looked up again.
            components[i] = Component.literal(lines[i]);
        }
        return components;
    }

    /** The localized text of the key, one string per line. */
    @NotNull
    public static String[] splitLocalizedStringLines(@NotNull String localizationKey, Object... placeholders) {
        // Carriage returns are dropped so CRLF text splits the same; the -1 limit keeps empty
        // trailing lines, e.g. "a\n\nb\n" gives "a", "", "b", "".
        return I18n.get(localizationKey, placeholders).replace("\r", "").split("\n", -1);
    }

    /** If the lang file has the key. */
    public static boolean isLocalizationKey(@NotNull String key) {
        // Looks only at the currently loaded language.
        return Language.getInstance().has(key);
    }

}
