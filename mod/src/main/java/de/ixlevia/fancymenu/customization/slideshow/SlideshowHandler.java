/*
 * Only declares the slideshow folder path, inside the mod directory.
 */
package de.ixlevia.fancymenu.customization.slideshow;

import de.ixlevia.fancymenu.FancyMenu;

import java.io.File;

/**
 * Slideshows of the active profile, each a folder in {@link #SLIDESHOW_DIR}.
 */
public class SlideshowHandler {

    public static final File SLIDESHOW_DIR = new File(FancyMenu.MOD_DIR, "slideshows");

}
