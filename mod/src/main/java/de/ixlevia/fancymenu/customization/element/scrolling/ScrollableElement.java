/*
 * Joins a scrolling element to the shared scroll parts. The implementer supplies its settings, its
 * state objects, its up-to-date geometry and the hooks that only it can answer, such as snap
 * points, visible points and content presses. The default methods build on those: they reach the
 * scroller through the scroll state, map screen points through the element's own transform and
 * read the live pointer. Code that drives scrolling, such as the layer that forwards the wheel to
 * getScrollInput, can therefore ask the content first before it moves the view.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.style.ScrollBarTrackBackground;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar.ScrollBar;
import de.ixlevia.konkrete.input.MouseInput;
import org.jetbrains.annotations.NotNull;

/**
 * An element whose content scrolls: it holds the scroll state ({@link ElementScrolling}), the
 * bars and the input, and tells them about its content.
 */
public interface ScrollableElement {

    /** The element that scrolls. */
    @NotNull
    AbstractElement getScrollElement();

    @NotNull
    ScrollSettings getScrollSettings();

    @NotNull
    ElementScrolling getScrolling();

    @NotNull
    ElementScrollBars getScrollBars();

    @NotNull
    ElementScrollInput getScrollInput();

    /** The viewport and content boxes, up to date. */
    @NotNull
    ScrollGeometry getScrollGeometry();

    @NotNull
    ScrollDirection getScrollDirection();

    /** Whether the content was shown in the last frame. */
    boolean isShowingScrollContent();

    boolean isInEditor();

    /** The distance between the viewport and the scroll bars. */
    int getScrollBarDistance();

    @NotNull
    ScrollBarTrackBackground getScrollBarBackground();

    /** Styles the grabbers of both bars. */
    void applyScrollGrabberLooks(@NotNull ScrollBar vertical, @NotNull ScrollBar horizontal, float opacity);

    /** Adds the snap positions of the content on the axis, for the snap modes that follow the content. */
    void addSnapPoints(@NotNull ScrollSnapPoints points, boolean horizontal);

    /** Whether the screen point is over the shown part of the content. */
    boolean isScrollPointVisible(double screenX, double screenY);

    /** Scrolls the element inside the content into view. */
    void scrollToElement(@NotNull AbstractElement element, boolean animate);

    /** Offers the wheel to the content first; true if the content took it. */
    boolean scrollContentByWheel(double mouseX, double mouseY, double deltaX, double deltaY);

    /** Whether the content takes a press at the screen point itself. */
    boolean takesContentPressAt(double screenX, double screenY);

    @NotNull
    default ContentScroller getScroller() {
        // Delegates to the scroll state, so the scroller is owned by ElementScrolling and is not
        // held by the implementer.
        return this.getScrolling().getScroller();
    }

    /** Maps a screen point into the space the scroll bars and the content live in. */
    default double toScrollSpaceX(double screenX, double screenY) {
        // Goes through the element's untransformMouseX, which undoes the element's own transform.
        // Both screen coordinates are passed because the mapping takes the whole point.
        return this.getScrollElement().untransformMouseX(screenX, screenY);
    }

    default double toScrollSpaceY(double screenX, double screenY) {
        return this.getScrollElement().untransformMouseY(screenX, screenY);
    }

    /** The pointer's x in GUI coordinates. */
    default int getPointerX() {
        // Read from MouseInput rather than from an event, so it gives the current pointer even
        // outside input callbacks.
        return MouseInput.getMouseX();
    }

    default int getPointerY() {
        return MouseInput.getMouseY();
    }

    /** Whether the element scrolls by keys at all. */
    default boolean takesScrollKeys() {
        // Defaults to true; an implementer overrides this to turn key scrolling off.
        return true;
    }

    /** Whether the pointer is over the shown part of the content. */
    default boolean isPointerOverContent() {
        // Combines the live pointer with isScrollPointVisible, so the answer follows the
        // implementer's own idea of the shown content.
        return this.isScrollPointVisible(this.getPointerX(), this.getPointerY());
    }

}
