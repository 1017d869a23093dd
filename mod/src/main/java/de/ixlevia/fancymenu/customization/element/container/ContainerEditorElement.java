/*
 * Describes what the layout editor asks of a container's editor element during a drag: whether an
 * element may join, which slot it would take, a marker for that slot, edge scrolling, and the
 * screen area that drops land in. The index from getDropIndex is what getDropMarker takes. The
 * marker array must hold at least four ints, because x, y, width and height are written into it.
 */
package de.ixlevia.fancymenu.customization.element.container;

import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The editor element of an {@link ElementContainer}: it knows the editor elements of its children,
 * takes dragged elements in and shows where they would land.
 */
public interface ContainerEditorElement {

    /** Replaces the editor elements of the container's children, in layer order. */
    void setChildEditorElements(@NotNull List<AbstractEditorElement<?, ?>> children);

    /**
     * Gives the read side of setChildEditorElements; the list is in layer order.
     */
    @NotNull
    List<AbstractEditorElement<?, ?>> getChildEditorElements();

    /**
     * The slot among the children (the dragged ones not counted) the dragged elements would be
     * inserted at, or -1 if the container places its children freely.
     */
    int getDropIndex(int mouseX, int mouseY, @NotNull List<AbstractEditorElement<?, ?>> dragged);

    /**
     * Writes the marker of the drop slot (x, y, width, height) into the array.
     * @return false when there is no marker to draw
     */
    boolean getDropMarker(int dropIndex, @NotNull List<AbstractEditorElement<?, ?>> dragged, int @NotNull [] marker);

    /** Whether the element may become a child of the container. */
    boolean canHoldChild(@NotNull AbstractEditorElement<?, ?> element);

    /** Scrolls the container while elements are dragged over it near its edges. */
    void scrollWhileDraggedOver(int mouseX, int mouseY);

    /** The area dropped elements land in, on screen. */
    int getDropAreaX();

    int getDropAreaY();

    int getDropAreaWidth();

    int getDropAreaHeight();

}
