package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks whether images keep their size or scale in whole steps.
 */
public enum MarkdownImageScaling {
    /** The image stays at its native size. */
    NATIVE,
    /** The image is scaled in whole multiples of its base resolution. */
    WHOLE_MULTIPLE
}
