/*
 * Points to the panoramas folder under the mod directory, one subfolder per panorama.
 */
package de.ixlevia.fancymenu.customization.panorama;

import de.ixlevia.fancymenu.FancyMenu;

import java.io.File;

/**
 * Panoramas of the active profile, each a folder in {@link #PANORAMA_DIR}.
 */
public class PanoramaHandler {

    public static final File PANORAMA_DIR = new File(FancyMenu.MOD_DIR, "panoramas");

}
