/*
 * Works out an element's anchored position: subclasses supply the origin point in screen space,
 * and this class adds the element's offset to it.
 */
package de.ixlevia.fancymenu.customization.element.anchor;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import org.jetbrains.annotations.NotNull;

/**
 * A point an element is positioned from: a corner, an edge middle or the center of the area the
 * element lives in (the screen, or the content of its container), or another element. The
 * element's position is the point plus its offset.
 */
public abstract class ElementAnchorPoint {

    @NotNull
    private final String name;

    protected ElementAnchorPoint(@NotNull String name) {
        this.name = name;
    }

    /** The name the anchor is saved under. */
    @NotNull
    public String getName() {
        // Must match the name that getAnchorPointByName looks up when loading.
        return this.name;
    }

    /** The x of the point, in screen space. */
    public abstract int getOriginX(@NotNull AbstractElement element);

    /** The y of the point, in screen space. */
    public abstract int getOriginY(@NotNull AbstractElement element);

    public int getElementPositionX(@NotNull AbstractElement element) {
        // An origin x of 160 with a posOffsetX of -20 places the element at 140.
        return this.getOriginX(element) + element.posOffsetX;
    }

    public int getElementPositionY(@NotNull AbstractElement element) {
        return this.getOriginY(element) + element.posOffsetY;
    }

}
