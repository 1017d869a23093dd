/*
 * Stand-in for the game's translation helper: the text of the translatable component of the key
 * and the arguments.
 */
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public class I18n {

    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

}
