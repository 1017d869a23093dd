/*
 * Stand-in for the game's language table: the "en_us" lang files of the game and of all mods on
 * the class path (assets/<namespace>/lang/en_us.json, the namespace a mod's id), merged, with the
 * entries a mod injects on top.
 */
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import modloader.ModLoader;

public class Language {

    public static final String DEFAULT = "en_us";

    private static Language instance;

    private final Map<String, String> entries;
    private Map<String, String> injected = Map.of();

    protected Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(load(DEFAULT));
        }
        return instance;
    }

    protected static Map<String, String> load(String code) {
        Map<String, String> entries = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            for (String namespace : Stream.concat(Stream.of("minecraft"), ModLoader.getMods().stream().map(ModLoader.ModInfo::id)).toList()) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/" + code + ".json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        // Values are kept as written here, unlike the game, which rewrites %d and
                        // %f specifiers in them to %s.
                        json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException ex) {
            // One unreadable file fails the whole load here, unlike the game, which logs the file
            // it can't read and goes on.
            throw new IllegalStateException("Failed to read the language files", ex);
        }
        return entries;
    }

    /** Makes the given language the current one (the game does this when the language changes). */
    public static synchronized void inject(Language language) {
        instance = language;
    }

    /** Replaces the entries injected before; they add to or override the lang files' entries. */
    public void inject(Map<String, String> entries) {
        this.injected = Map.copyOf(entries);
    }

    public String getOrDefault(String key) {
        return this.getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return this.injected.getOrDefault(key, this.entries.getOrDefault(key, fallback));
    }

    public boolean has(String key) {
        return this.injected.containsKey(key) || this.entries.containsKey(key);
    }

}
