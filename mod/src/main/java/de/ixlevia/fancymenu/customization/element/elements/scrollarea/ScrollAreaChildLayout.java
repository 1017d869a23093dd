package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerLink;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaArrangement;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaArranger;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollDirection;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollGeometry;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Manages the arranged bounding boxes of a scroll area's children.
 * <p>
 * The layout only recomputes when the layout settings or a child's shape changed (natural
 * size, managed box state) - otherwise the boxes written on the previous pass stay valid.
 */
public final class ScrollAreaChildLayout {

    private final ScrollAreaArrangement arrangement = new ScrollAreaArrangement();
    private final List<AbstractElement> arranged = new ArrayList<>();
    private long signature = 0L;
    private boolean hasArrangement = false;
    private boolean childrenHaveBoxes = false;

    /**
     * Arranges the children.
     *
     * @param area The scroll area - used for the layout properties.
     * @param arranger The arranger placing the boxes. Identity is part of the invalidation signature.
     * @param children The current children of the scroll viewport.
     * @param geometry The current scroll geometry and the viewport extent used for arranging.
     */
    public void arrange(@NotNull ScrollAreaElement area, @NotNull ScrollAreaArranger arranger, @NotNull List<AbstractElement> children, @NotNull ScrollGeometry geometry) {

        // Children left out of the arrangement lose their box, so no box from an earlier pass
        // stays on them.
        this.arranged.clear();
        for (int i = 0; i < children.size(); i++) {
            AbstractElement child = children.get(i);
            if (area.takesPartInArrangement(child)) {
                this.arranged.add(child);
            } else if (child.getContainerLink() != null) {
                child.getContainerLink().clearManagedBox();
            }
        }

        ScrollAreaArrangement state = this.arrangement;
        int count = this.arranged.size();
        int viewportWidth = geometry.getViewportWidth();
        int viewportHeight = geometry.getViewportHeight();
        boolean horizontal = area.getScrollDirection() == ScrollDirection.HORIZONTAL;
        // Settings are clamped: padding and spacing never negative, grid lines and minimum cell
        // size at least 1.
        int padding = Math.max(0, area.contentPadding.getInteger());
        int spacing = Math.max(0, area.childSpacing.getInteger());
        int gridLines = Math.max(1, area.gridLines.getInteger());
        boolean gridAutoFit = area.gridAutoFit.getBoolean();
        int gridMinCellSize = Math.max(1, area.gridMinCellSize.getInteger());

        // Signature covers arranger identity, every setting, and per child its identity, natural
        // size and managed box state. If it matches the last pass, the boxes written then are
        // reused.
        long signature = System.identityHashCode(arranger);
        signature = 31L * signature + count;
        signature = 31L * signature + viewportWidth;
        signature = 31L * signature + viewportHeight;
        signature = 31L * signature + (horizontal ? 1 : 0);
        signature = 31L * signature + padding;
        signature = 31L * signature + spacing;
        signature = 31L * signature + area.getChildAlignment().ordinal();
        signature = 31L * signature + gridLines;
        signature = 31L * signature + (gridAutoFit ? 1 : 0);
        signature = 31L * signature + gridMinCellSize;

        // Only re-prepare the arrangement arrays when the child count changed
        boolean sameCount = this.hasArrangement && state.count == count;
        // Arrays are prepared only when the count changes. Natural sizes are rewritten below on
        // every pass anyway.
        if (!sameCount) {
            state.prepare(count);
        }
        for (int i = 0; i < count; i++) {
            AbstractElement child = this.arranged.get(i);
            int naturalWidth = child.getNaturalWidth();
            int naturalHeight = child.getNaturalHeight();
            state.naturalWidth[i] = naturalWidth;
            state.naturalHeight[i] = naturalHeight;
            signature = 31L * signature + System.identityHashCode(child);
            signature = 31L * signature + naturalWidth;
            signature = 31L * signature + naturalHeight;
            ElementContainerLink cl = child.getContainerLink();
            // Adds 1 for a child without a managed box, so a box cleared elsewhere forces a new
            // arrangement.
            signature += (cl == null || !cl.hasManagedBox()) ? 1L : 0L;
        }

        // Early return keeps the boxes the children got on the last full pass.
        if (this.hasArrangement && (signature == this.signature)) {
            return;
        }

        state.viewportWidth = viewportWidth;
        state.viewportHeight = viewportHeight;
        state.horizontal = horizontal;
        state.padding = padding;
        state.spacing = spacing;
        state.alignment = area.getChildAlignment();
        state.gridLines = gridLines;
        state.gridAutoFit = gridAutoFit;
        state.gridMinCellSize = gridMinCellSize;

        arranger.arrange(state);

        // Only write boxes of children that take part in the arrangement
        for (int i = 0; i < count; i++) {
            ElementContainerLink cl = this.arranged.get(i).getContainerLink();
            if (cl != null) {
                cl.setManagedBox(state.x[i], state.y[i], state.width[i], state.height[i]);
            }
        }

        // Stored only after the boxes are written, so the next identical call can return early.
        this.signature = signature;
        this.hasArrangement = true;
        this.childrenHaveBoxes = true;

    }

    /**
     * Clears the managed boxes of all children and invalidates the cached arrangement.
     */
    public void clear(@NotNull List<AbstractElement> children) {
        this.hasArrangement = false;
        // No boxes written since the last clear, so skip the loop.
        if (!this.childrenHaveBoxes) {
            return;
        }
        this.childrenHaveBoxes = false;
        for (int i = 0; i < children.size(); i++) {
            ElementContainerLink cl = children.get(i).getContainerLink();
            if (cl != null) {
                cl.clearManagedBox();
            }
        }
    }

    /**
     * Invalidates the cached arrangement, so the next call to arrange recomputes it.
     */
    public void invalidate() {
        this.hasArrangement = false;
    }

    public int getContentWidth() {
        // -1 while no arrangement exists, after clear or invalidate.
        return this.hasArrangement ? this.arrangement.contentWidth : -1;
    }

    public int getContentHeight() {
        return this.hasArrangement ? this.arrangement.contentHeight : -1;
    }

}
