package de.ixlevia.fancymenu.customization.element.elements.animationcontroller;

/**
 * Remembers the states of animation controllers. This build holds no such element, so there is
 * no state to load yet.
 */
public class AnimationControllerStateController {

    /** Loads the states of the active profile again. */
    public static void reload() {
    }

}
