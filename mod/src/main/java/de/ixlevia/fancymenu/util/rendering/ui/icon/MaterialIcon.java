package de.ixlevia.fancymenu.util.rendering.ui.icon;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.NotNull;

/**
 * A Material Symbols icon, named like the symbol. The icon art is not shipped, so every icon draws
 * as a blank placeholder of its size.
 */
public class MaterialIcon {

    /** The symbol's name; with no icon art shipped, nothing looks it up. */
    public MaterialIcon(@NotNull String name) {
    }

    /** Draws the icon into the area, tinted with the ARGB colour. */
    public void render(@NotNull GuiGraphicsExtractor graphics, float x, float y, float width, float height, int color) {
        // The blank placeholder: a fully transparent square where the glyph would be.
        RenderingUtils.fillF(graphics, x, y, x + width, y + height, color & 0x00FFFFFF);
    }

}
