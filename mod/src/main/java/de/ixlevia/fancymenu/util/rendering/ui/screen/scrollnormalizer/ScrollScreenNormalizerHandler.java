package de.ixlevia.fancymenu.util.rendering.ui.screen.scrollnormalizer;

/**
 * The screens whose scroll lists get normalized, kept in the active profile's
 * "scroll_screen_normalizer.txt". No screen in the build normalizes its scroll lists, so the file
 * is not read.
 */
public class ScrollScreenNormalizerHandler {

    /** Called when the active profile changed; there is nothing to read again. */
    public static void reload() {
    }

}
