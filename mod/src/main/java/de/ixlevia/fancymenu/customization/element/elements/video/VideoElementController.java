package de.ixlevia.fancymenu.customization.element.elements.video;

/**
 * Remembers the playback states of video elements. This build holds no video element, so there
 * is no state to load yet.
 */
public class VideoElementController {

    /** Loads the states of the active profile again. */
    public static void reload() {
    }

}
