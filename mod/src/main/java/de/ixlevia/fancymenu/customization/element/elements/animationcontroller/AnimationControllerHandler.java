package de.ixlevia.fancymenu.customization.element.elements.animationcontroller;

/**
 * Runs the animations of animation controller elements. This build holds no such element, so no
 * animation runs yet.
 */
public class AnimationControllerHandler {

    /** Stops every running animation; called before the active profile changes. */
    public static void stopAllAnimations() {
    }

}
