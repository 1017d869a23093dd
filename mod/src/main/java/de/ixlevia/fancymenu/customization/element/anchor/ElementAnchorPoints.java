/*
 * Holds the fixed set of anchor points: nine area anchors, each built from a column and a row,
 * plus the element anchor and the vanilla anchor, along with a lookup by saved name. Area anchors
 * halve the area's width and height, so columns and rows 0, 1 and 2 give the start, the middle and
 * the end.
 */
package de.ixlevia.fancymenu.customization.element.anchor;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The anchor points elements can use.
 */
public class ElementAnchorPoints {

    public static final ElementAnchorPoint TOP_LEFT = new AreaAnchor("top-left", 0, 0);
    public static final ElementAnchorPoint MID_LEFT = new AreaAnchor("mid-left", 0, 1);
    public static final ElementAnchorPoint BOTTOM_LEFT = new AreaAnchor("bottom-left", 0, 2);
    public static final ElementAnchorPoint TOP_CENTERED = new AreaAnchor("top-centered", 1, 0);
    public static final ElementAnchorPoint MID_CENTERED = new AreaAnchor("mid-centered", 1, 1);
    public static final ElementAnchorPoint BOTTOM_CENTERED = new AreaAnchor("bottom-centered", 1, 2);
    public static final ElementAnchorPoint TOP_RIGHT = new AreaAnchor("top-right", 2, 0);
    public static final ElementAnchorPoint MID_RIGHT = new AreaAnchor("mid-right", 2, 1);
    public static final ElementAnchorPoint BOTTOM_RIGHT = new AreaAnchor("bottom-right", 2, 2);
    /** Anchored to the top-left corner of another element. */
    public static final ElementAnchorPoint ELEMENT = new ElementAnchorPoint("element") {
        @Override
        public int getOriginX(@NotNull AbstractElement element) {
            AbstractElement anchor = element.getElementAnchorPointParent();
            // If the anchor element is missing or cannot be found, the origin falls back to the
            // start of the element's own area.
            return (anchor != null) ? anchor.getAbsoluteX() : element.getAreaX();
        }
        @Override
        public int getOriginY(@NotNull AbstractElement element) {
            AbstractElement anchor = element.getElementAnchorPointParent();
            return (anchor != null) ? anchor.getAbsoluteY() : element.getAreaY();
        }
    };
    /** Keeps the original position of a vanilla widget, which is saved as the offset. */
    public static final ElementAnchorPoint VANILLA = new AreaAnchor("vanilla", 0, 0);

    /**
     * Only the points listed here can be loaded by name.
     */
    private static final List<ElementAnchorPoint> ANCHOR_POINTS = List.of(TOP_LEFT, MID_LEFT, BOTTOM_LEFT, TOP_CENTERED, MID_CENTERED, BOTTOM_CENTERED,
            TOP_RIGHT, MID_RIGHT, BOTTOM_RIGHT, ELEMENT, VANILLA);

    @Nullable
    public static ElementAnchorPoint getAnchorPointByName(@Nullable String name) {
        for (ElementAnchorPoint point : ANCHOR_POINTS) {
            // A null name matches nothing, so the lookup returns null.
            if (point.getName().equals(name)) return point;
        }
        return null;
    }

    /** A point of the element's area: 0, 1 or 2 for start, middle or end on each axis. */
    private static class AreaAnchor extends ElementAnchorPoint {

        private final int column;
        private final int row;

        private AreaAnchor(@NotNull String name, int column, int row) {
            super(name);
            this.column = column;
            this.row = row;
        }

        @Override
        public int getOriginX(@NotNull AbstractElement element) {
            // An area at x 0 that is 321 wide gives 0, 160 and 321 for columns 0, 1 and 2, because
            // the integer halving rounds down.
            return element.getAreaX() + (element.getAreaWidth() * this.column / 2);
        }

        @Override
        public int getOriginY(@NotNull AbstractElement element) {
            // Same on the y axis, using the row.
            return element.getAreaY() + (element.getAreaHeight() * this.row / 2);
        }

    }

}
