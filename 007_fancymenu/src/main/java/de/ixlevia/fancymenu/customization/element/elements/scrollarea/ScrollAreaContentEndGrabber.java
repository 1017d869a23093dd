package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.customization.element.scrolling.ContentScroller;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollGeometry;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.gui.GuiGraphics;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.cursor.CursorHandler;

import net.minecraft.class_364;

import org.jetbrains.annotations.NotNull;

/**
 * The grabber drawn at the scroll area's content end in the layout editor. Dragging it sets
 * the scroll area's content width or height to the dragged position.
 *
 * <p>Advanced content sizes are shown as a dimmed line without a grabber and can't be dragged.</p>
 */
public class ScrollAreaContentEndGrabber implements class_364 {

    private static final int GRABBER_LENGTH = 26;
    private static final int GRABBER_THICKNESS = 6;
    private static final int GRABBER_INSET = 5;
    private static final int GRAB_MARGIN = 2;
    private static final int AUTO_SCROLL_ZONE = 10;
    /**
     * Pixels per second for each pixel the mouse is inside the edge zone.
     */
    private static final double AUTO_SCROLL_SPEED = 14.0;
    private static final double AUTO_SCROLL_MAX_SPEED = 900.0;

    @NotNull protected final ScrollAreaEditorElement editorElement;
    protected final boolean horizontal;

    protected boolean hovered = false;
    protected boolean grabbed = false;
    /** The content-end offset from the mouse position, captured when the drag begins. */
    protected int grabOffset = 0;
    /** The mouse coordinate along the drag axis at grab time. */
    protected int grabMouse = 0;
    protected boolean moved = false;

    public ScrollAreaContentEndGrabber(@NotNull ScrollAreaEditorElement editorElement, boolean horizontal) {
        this.editorElement = editorElement;
        this.horizontal = horizontal;
    }

    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partial) {

        if (!this.isShown()) {
            this.hovered = false;
            // Ending the drag here keeps it from resuming when the grabber is shown again.
            if (this.grabbed) this.release();
            return;
        }

        ScrollAreaElement element = this.editorElement.element;
        // The drag is applied before the geometry is read, so the marker drawn this frame matches
        // the new size.
        if (this.grabbed) this.dragTo(this.horizontal ? mouseX : mouseY);
        ScrollGeometry geometry = element.getScrollGeometry();
        int end = this.getEndOnScreen(geometry);
        int viewportStart = this.horizontal ? geometry.getViewportX() : geometry.getViewportY();
        int viewportEnd = viewportStart + (this.horizontal ? geometry.getViewportWidth() : geometry.getViewportHeight());

        // While dragging (and auto-scrolling) the end can leave the viewport; draw it clamped so it
        // stays visible as a marker. Otherwise it only shows while its end is inside the viewport.
        if (this.grabbed) {
            end = Math.max(viewportStart, Math.min(viewportEnd, end));
        } else if ((end < viewportStart) || (end > viewportEnd)) {
            this.hovered = false;
            return;
        }

        int crossStart = this.horizontal ? geometry.getViewportY() : geometry.getViewportX();
        int crossLength = this.horizontal ? geometry.getViewportHeight() : geometry.getViewportWidth();
        boolean locked = this.isLocked();
        // The same color the selected element's border uses.
        int color = UIBase.getUITheme().layout_editor_element_border_color_selected.getColorInt();

        // The marker line, a 1px line at the content end, dimmed when locked.
        int lineColor = RenderingUtils.replaceAlphaInColor(color, locked ? 90 : 200);
        if (this.horizontal) {
            graphics.fill(end - 1, crossStart, end, crossStart + crossLength, lineColor);
        } else {
            graphics.fill(crossStart, end - 1, crossStart + crossLength, end, lineColor);
        }

        // When the viewport is less than 34px across, only the line is drawn.
        if (!locked && (crossLength >= 34)) {

            int grabberX = this.getGrabberX(geometry, end);
            int grabberY = this.getGrabberY(geometry, end);
            int grabberWidth = this.horizontal ? GRABBER_THICKNESS : GRABBER_LENGTH;
            int grabberHeight = this.horizontal ? GRABBER_LENGTH : GRABBER_THICKNESS;

            // The hit area extends 2px beyond each side of the grabber, so the 6px-thick grabber
            // is 10px wide to the mouse.
            this.hovered = (mouseX >= grabberX - GRAB_MARGIN) && (mouseX < grabberX + grabberWidth + GRAB_MARGIN)
                    && (mouseY >= grabberY - GRAB_MARGIN) && (mouseY < grabberY + grabberHeight + GRAB_MARGIN);
            boolean active = this.hovered || this.grabbed;

            float cornerRadius = Math.min(UIBase.getInterfaceCornerRoundingRadius(), 3.0F);
            UIBase.renderRoundedRect(graphics, grabberX, grabberY, grabberWidth, grabberHeight,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius, RenderingUtils.replaceAlphaInColor(color, active ? 255 : 200));
            RenderingUtils.resetShaderColor(graphics);

            if (active) CursorHandler.setClientTickCursor(this.horizontal ? CursorHandler.CURSOR_RESIZE_HORIZONTAL : CursorHandler.CURSOR_RESIZE_VERTICAL);

        } else {
            this.hovered = false;
            RenderingUtils.resetShaderColor(graphics);
        }

    }

    protected void dragTo(int mouse) {

        // The undo snapshot is saved once per drag, on the first frame the mouse has left its grab
        // coordinate. A click without movement therefore adds no history entry.
        if (!this.moved) {
            if (mouse == this.grabMouse) return;
            this.moved = true;
            this.editorElement.editor.history.saveSnapshot();
        }

        ScrollAreaElement element = this.editorElement.element;
        ScrollGeometry geometry = element.getScrollGeometry();
        ContentScroller.Axis axis = element.getScroller().axis(this.horizontal);
        int viewportStart = this.horizontal ? geometry.getViewportX() : geometry.getViewportY();
        int viewportEnd = viewportStart + (this.horizontal ? geometry.getViewportWidth() : geometry.getViewportHeight());
        double deltaSeconds = element.getScrolling().getFrameDeltaSeconds();

        // Auto-scroll while the mouse is dragged into the zone near the viewport edges.
        double frameSpeed = 0.0;
        // Auto-scroll only starts when the mouse has also moved past its grab point in that
        // direction. Grabbing an end that already sits inside the edge zone does not scroll right
        // away.
        if ((mouse > viewportEnd - AUTO_SCROLL_ZONE) && (mouse > this.grabMouse)) {
            // The speed is pixels per second: 14 for each pixel into the zone, capped at 900, then
            // scaled by frame time. For example, 5px into the zone gives 70/s, about 1.2px per
            // frame at 60 frames per second.
            frameSpeed = Math.min(AUTO_SCROLL_MAX_SPEED, ((mouse - (viewportEnd - AUTO_SCROLL_ZONE)) * AUTO_SCROLL_SPEED)) * deltaSeconds;
        } else if ((mouse < viewportStart + AUTO_SCROLL_ZONE) && (mouse < this.grabMouse)) {
            frameSpeed = -Math.min(AUTO_SCROLL_MAX_SPEED, ((viewportStart + AUTO_SCROLL_ZONE - mouse) * AUTO_SCROLL_SPEED)) * deltaSeconds;
        }

        // The mouse is clamped to the viewport, so the size grows past the viewport only through
        // auto-scroll.
        int clampedMouse = Math.max(viewportStart, Math.min(viewportEnd, mouse));
        // The new size is the distance from the content start to the dragged end, plus this frame's
        // auto-scroll step; it never gets smaller than the viewport.
        int target = clampedMouse + this.grabOffset;
        // This is the screen coordinate of the content start. With the viewport at 100 and a
        // scroll position of 40, it is 60, so a target of 250 gives a size of 190.
        double scrollStart = viewportStart - axis.getPosition();
        int rounded = (int) Math.round(target - scrollStart + frameSpeed);
        this.getSizeProperty().set(Math.max(viewportEnd - viewportStart, rounded));

        // The size above already includes this step. Drifting by the same amount keeps the content
        // end at the same screen position while the view scrolls.
        if (frameSpeed != 0.0) axis.drift(frameSpeed);

    }

    protected void release() {
        this.grabbed = false;
    }

    /** The grabber only shows on a single-selected, visible scroll area with a user content size. */
    protected boolean isShown() {
        ScrollAreaElement element = this.editorElement.element;
        if (!this.editorElement.isSelected()) return false;
        if (this.editorElement.isMultiSelected()) return false;
        if (element.layerHiddenInEditor) return false;
        if (!element.hasUserContentSize()) return false;
        return this.horizontal ? element.getScrollDirection().scrollsX() : element.getScrollDirection().scrollsY();
    }

    /** Advanced content sizes can't be set by dragging. */
    protected boolean isLocked() {
        return ScrollAreaElement.isAdvancedSize(this.getSizeProperty());
    }

    @NotNull
    protected Property.IntegerProperty getSizeProperty() {
        ScrollAreaElement element = this.editorElement.element;
        return this.horizontal ? element.contentWidth : element.contentHeight;
    }

    /** The content end along the drag axis in screen space. */
    protected int getEndOnScreen(@NotNull ScrollGeometry geometry) {
        if (this.horizontal) return geometry.getContentScreenX() + geometry.getContentWidth();
        return geometry.getContentScreenY() + geometry.getContentHeight();
    }

    protected int getGrabberX(@NotNull ScrollGeometry geometry, int end) {
        // The grabber sits inside the content end. With the end at 300, it spans x 289 to 295.
        if (this.horizontal) return end - GRABBER_INSET - GRABBER_THICKNESS;
        return geometry.getViewportX() + (geometry.getViewportWidth() - GRABBER_LENGTH) / 2;
    }

    protected int getGrabberY(@NotNull ScrollGeometry geometry, int end) {
        if (this.horizontal) return geometry.getViewportY() + (geometry.getViewportHeight() - GRABBER_LENGTH) / 2;
        return end - GRABBER_INSET - GRABBER_THICKNESS;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The hovered flag comes from the last render, so a press only counts if the grabber was
        // drawn there.
        if ((button == 0) && this.hovered && this.isShown() && !this.isLocked()) {
            ScrollGeometry geometry = this.editorElement.element.getScrollGeometry();
            this.grabbed = true;
            this.moved = false;
            this.grabMouse = (int) (this.horizontal ? mouseX : mouseY);
            // This keeps the end from snapping to the mouse. Grabbing 3px before the end keeps the
            // end 3px ahead of the mouse for the whole drag.
            this.grabOffset = this.getEndOnScreen(geometry) - this.grabMouse;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) this.release();
        // Returns false so other listeners also receive the release.
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Always false; hover state comes only from the hovered flag set in render.
        return false;
    }

}
