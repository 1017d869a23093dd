/*
 * Implementations read sizes and settings from the shared state and write every box and the
 * content size back into it.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout;

import org.jetbrains.annotations.NotNull;

/**
 * Places the children of a scroll area: writes a box per child and the content size into the
 * {@link ScrollAreaArrangement}.
 */
@FunctionalInterface
public interface ScrollAreaArranger {

    void arrange(@NotNull ScrollAreaArrangement state);

}
