/*
 * Draws one fill over the whole screen, coloured by the property it adds next to the inherited
 * show_background property.
 */
package de.ixlevia.fancymenu.customization.background.backgrounds.color;

import de.ixlevia.fancymenu.customization.background.MenuBackground;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundBuilder;
import de.ixlevia.fancymenu.util.properties.Property;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.NotNull;

/**
 * A background of one color that fills the screen.
 */
public class ColorMenuBackground extends MenuBackground<ColorMenuBackground> {

    /**
     * Defaults to black ("#000000") and is registered under the key "color", after the inherited
     * show_background.
     */
    public final Property.ColorProperty color = this.putProperty(Property.hexColorProperty("color", "#000000", true, "fancymenu.backgrounds.color.color"));

    public ColorMenuBackground(@NotNull MenuBackgroundBuilder<ColorMenuBackground> builder) {
        super(builder);
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Covers 0,0 up to the GUI's width and height and reads the color again on every call, so
        // a changed property shows on the next frame.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), this.color.getDrawable().getColorInt());
    }

}
