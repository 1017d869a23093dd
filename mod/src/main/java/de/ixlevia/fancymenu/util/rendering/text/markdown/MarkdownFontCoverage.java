/*
 * Answers whether a font can draw a code point or a whole string, from a set built once per font
 * identifier by parsing its definition JSON. of() caches through computeIfAbsent. A reload
 * listener, registered when the class loads, empties the cache once a reload finishes, so the next
 * lookup reads the file again.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.ixlevia.fancymenu.util.MinecraftResourceReloadObserver;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Which code points a font can render, read from the font's definition file
 * ({@code assets/<namespace>/font/<path>.json}): the characters of its bitmap providers and the
 * advances of its space providers. A font with a TrueType or reference provider counts as covering
 * everything; a font without a definition covers nothing. Coverages are cached until resources are
 * reloaded.
 */
final class MarkdownFontCoverage {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Map<Identifier, MarkdownFontCoverage> CACHE = new ConcurrentHashMap<>();

    static {
        MinecraftResourceReloadObserver.addReloadListener(action -> {
            if (action == MinecraftResourceReloadObserver.ReloadAction.FINISHED) CACHE.clear();
        });
    }

    private final IntOpenHashSet codePoints = new IntOpenHashSet();
    private boolean coversAll = false;

    private MarkdownFontCoverage() {
    }

    @NotNull
    static MarkdownFontCoverage of(@NotNull Identifier font) {
        return CACHE.computeIfAbsent(font, MarkdownFontCoverage::read);
    }

    boolean has(int codePoint) {
        // coversAll short-circuits the set lookup for fonts with a TrueType or reference provider.
        return this.coversAll || this.codePoints.contains(codePoint);
    }

    boolean hasAll(@NotNull String text) {
        // An empty string is always covered, since allMatch over no code points is true.
        return this.coversAll || text.codePoints().allMatch(this.codePoints::contains);
    }

    @NotNull
    private static MarkdownFontCoverage read(@NotNull Identifier font) {
        MarkdownFontCoverage coverage = new MarkdownFontCoverage();
        // Class.getResourceAsStream with a leading slash resolves the path from the classpath root
        // rather than from this class's package.
        String path = "/assets/" + font.getNamespace() + "/font/" + font.getPath() + ".json";
        try (InputStream in = MarkdownFontCoverage.class.getResourceAsStream(path)) {
            // A missing file gives an empty coverage, which is cached like any other.
            if (in == null) return coverage;
            JsonObject definition = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : definition.getAsJsonArray("providers")) {
                JsonObject provider = element.getAsJsonObject();
                String type = provider.has("type") ? provider.get("type").getAsString() : "";
                if (type.equals("bitmap") && provider.has("chars")) {
                    for (JsonElement row : provider.getAsJsonArray("chars")) {
                        // Each chars row is a string of glyphs; code point 0 is dropped, so it is
                        // never reported as covered.
                        row.getAsString().codePoints().filter(c -> c != 0).forEach(coverage.codePoints::add);
                    }
                } else if (type.equals("space") && provider.has("advances")) {
                    // Every key of the advances object is a string whose code points all count as
                    // covered.
                    provider.getAsJsonObject("advances").keySet().forEach(key -> key.codePoints().forEach(coverage.codePoints::add));
                } else if (type.equals("ttf") || type.equals("reference")) {
                    coverage.coversAll = true;
                }
            }
        } catch (Exception ex) {
            // After a parse error, the providers read so far stay in the coverage, and that
            // partial result is cached until the next reload.
            LOGGER.error("[FANCYMENU] Failed to read the definition of font: " + font, ex);
        }
        return coverage;
    }

}
