/*
 * Sets the contract between a container element and the code that positions, clips and renders its
 * children. Child positions live in content space, measured from getContentScreenX and
 * getContentScreenY, so a child's screen point is the content origin plus its content position.
 * When arrangesChildren is true, refreshChildBoxes hands out managed boxes. Hit tests and drawing
 * of children go through isScreenPointVisible and clipToShownArea, which both work in screen
 * coordinates.
 */
package de.ixlevia.fancymenu.customization.element.container;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import net.minecraft.client.gui.components.events.GuiEventListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * An element that holds child elements in a content area of its own. The children are linked to
 * it by their {@link ElementContainerLink} and are rendered by the container, not by the layer.
 */
public interface ElementContainer {

    /** The element that is this container. */
    @NotNull
    AbstractElement getContainerElement();

    /** Replaces the children of the container, in render order. */
    void setContainerChildren(@NotNull List<? extends AbstractElement> children);

    /**
     * Gives the size of the content area that the content-space boxes of the children are laid out
     * in.
     */
    int getContentWidth();

    int getContentHeight();

    /** Where the content's left edge is on screen. */
    int getContentScreenX();

    /** Where the content's top edge is on screen. */
    int getContentScreenY();

    /** Whether the container places its children itself (the children get managed boxes). */
    boolean arrangesChildren();

    /** Recomputes the boxes of the children. */
    void refreshChildBoxes();

    /** Whether a screen point is in the part of the container that shows children. */
    boolean isScreenPointVisible(double screenX, double screenY);

    /**
     * Narrows the area (left, top, right, bottom) in place to the part the container shows.
     * @return false when nothing of the area is shown
     */
    boolean clipToShownArea(int @NotNull [] area);

    /** Whether the container showed its children in the last frame. */
    boolean isShowingChildren();

    /** The opacity the children are rendered with. */
    float getChildOpacity();

    /**
     * Holds the layer-list state, read and written as a pair with the setter below; nothing in the
     * child geometry uses it.
     */
    boolean isCollapsedInLayerList();

    void setCollapsedInLayerList(boolean collapsed);

    /** The direct child that owns the widget, or null. */
    @Nullable
    AbstractElement findChildOwning(@NotNull GuiEventListener widget);

}
