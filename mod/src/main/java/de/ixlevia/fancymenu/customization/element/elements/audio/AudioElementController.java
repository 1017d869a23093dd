package de.ixlevia.fancymenu.customization.element.elements.audio;

/**
 * Remembers the playback states of audio elements. This build holds no audio element, so there
 * is no state to load yet.
 */
public class AudioElementController {

    /** Loads the states of the active profile again. */
    public static void reload() {
    }

}
