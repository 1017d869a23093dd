/*
 * Holds the mod's built-in color background builder as a constant and registers it. registerAll
 * has to run before getBuilder can find the color type.
 */
package de.ixlevia.fancymenu.customization.background.backgrounds;

import de.ixlevia.fancymenu.customization.background.MenuBackgroundRegistry;
import de.ixlevia.fancymenu.customization.background.backgrounds.color.ColorMenuBackgroundBuilder;

/**
 * The menu background types of the mod.
 */
public class MenuBackgrounds {

    public static final ColorMenuBackgroundBuilder COLOR = new ColorMenuBackgroundBuilder();

    public static void registerAll() {
        MenuBackgroundRegistry.register(COLOR);
    }

}
