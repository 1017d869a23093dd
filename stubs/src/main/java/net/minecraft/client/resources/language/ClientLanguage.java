/*
 * Stand-in for the game's client language: the lang files of the given language codes, merged in
 * order (later codes override earlier ones), read from the class path's assets.
 */
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage extends Language {

    private ClientLanguage(Map<String, String> entries) {
        super(entries);
    }

    public static ClientLanguage loadFrom(ResourceManager resourceManager, List<String> languageCodes, boolean defaultRightToLeft) {
        // Ignores resourceManager and defaultRightToLeft, unlike the game, which reads lang files
        // through the resource manager.
        Map<String, String> entries = new HashMap<>();
        for (String code : languageCodes) {
            entries.putAll(load(code));
        }
        return new ClientLanguage(entries);
    }

}
