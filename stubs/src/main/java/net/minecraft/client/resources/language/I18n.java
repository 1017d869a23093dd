/*
 * Stand-in for the game's translation helper: looks a key up in Language and formats it with
 * the arguments.
 */
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {

    private I18n() {
    }

    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        if (args.length == 0) return format;
        try {
            return String.format(format, args);
        } catch (RuntimeException ex) {
            return "Format error: " + format;
        }
    }

}
