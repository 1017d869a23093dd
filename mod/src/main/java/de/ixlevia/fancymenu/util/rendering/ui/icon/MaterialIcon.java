/*
 * Resolves an icon name to a font codepoint once, when the icon is created, and draws that glyph
 * through the smooth text renderer. The name-to-codepoint table is shared by all icons. It is
 * filled lazily on the first construction by scanning a font stylesheet for pairs of a quoted name
 * and a hex number.
 */
package de.ixlevia.fancymenu.util.rendering.ui.icon;

import de.ixlevia.fancymenu.util.rendering.text.smooth.SmoothFontManager;
import de.ixlevia.fancymenu.util.rendering.text.smooth.SmoothTextRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Material Icons icon, named like the icon. It is drawn from the icon font
 * ({@link SmoothFontManager#getIconFont()}); a name the font's codepoint list lacks draws as a
 * blank placeholder of its size.
 */
public class MaterialIcon {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The font package's list of icon names and their codepoints ({@code "name": hex,}). */
    private static final Path CODEPOINT_LIST = Path.of("/usr/share/fonts-material-design-icons-iconfont/scss/_variables.scss");
    /**
     * Group 1 is the quoted name and group 2 the hex digits; an entry written as "name": 1f, gives
     * the key name and the codepoint 0x1f, which is 31.
     */
    private static final Pattern CODEPOINT_ENTRY = Pattern.compile("\"([^\"]+)\":\\s*([0-9a-fA-F]+)");

    /**
     * Null until the first read and never null afterwards, even after a failed read, so the file
     * is read at most once.
     */
    @Nullable
    private static Map<String, Integer> codepoints;

    private final int codepoint;

    public MaterialIcon(@NotNull String name) {
        // -1 marks a name missing from the table, which render treats as nothing to draw.
        this.codepoint = getCodepoints().getOrDefault(name, -1);
    }

    /** Draws the icon into the area, tinted with the ARGB colour. */
    public void render(@NotNull GuiGraphicsExtractor graphics, float x, float y, float width, float height, int color) {
        // Without a codepoint the icon is a blank placeholder: nothing is drawn.
        if (this.codepoint >= 0) {
            SmoothTextRenderer.renderIcon(graphics, SmoothFontManager.getIconFont(), this.codepoint, x, y, width, height, color);
        }
    }

    /** The codepoints by icon name, read from the list once; empty if it can't be read. */
    @NotNull
    private static Map<String, Integer> getCodepoints() {
        if (codepoints == null) {
            codepoints = new HashMap<>();
            try {
                Matcher entry = CODEPOINT_ENTRY.matcher(Files.readString(CODEPOINT_LIST));
                while (entry.find()) {
                    // A name listed twice keeps the codepoint of its last entry, since put
                    // replaces the earlier value.
                    codepoints.put(entry.group(1), Integer.parseInt(entry.group(2), 16));
                }
            } catch (IOException ex) {
                // The map stays empty and is kept, so every icon created from then on has no
                // codepoint and draws nothing.
                LOGGER.error("[FANCYMENU] Failed to read the icon codepoints from " + CODEPOINT_LIST, ex);
            }
        }
        return codepoints;
    }

}
