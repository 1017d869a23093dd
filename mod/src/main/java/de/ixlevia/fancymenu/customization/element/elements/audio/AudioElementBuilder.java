package de.ixlevia.fancymenu.customization.element.elements.audio;

/**
 * Builds audio elements. This build holds no audio element, so no audio plays yet.
 */
public class AudioElementBuilder {

    /** Stops every playing audio; called before the active profile changes. */
    public static void stopAllActiveAudios() {
    }

}
