/*
 * Draws and drives a drag handle at the far end of a scroll area's content, so the editor can drag
 * that end to change the content width or height along one axis. render() checks isShown(),
 * applies any active drag through dragTo(), and then draws a line at the content end. When the
 * size is not locked and the cross axis is at least 34 pixels long, it also draws a rounded
 * grabber and sets the hover state. A left press on the hovered grabber records the grab point,
 * and each later render resizes the content until a left release or until the handle is hidden.
 * The first real movement of each grab saves one undo snapshot, and dragging into a viewport edge
 * zone auto-scrolls.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.customization.element.scrolling.ContentScroller;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollGeometry;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.cursor.CursorHandler;

import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_364;

import org.jetbrains.annotations.NotNull;

/**
 * The end-grab-marker of a scroll-area element that resizes
 * {@link ScrollAreaElement#contentWidth}/{@link ScrollAreaElement#contentHeight} along a scrollable axis.
 */
public class ScrollAreaContentEndGrabber implements class_364 {

    /**
     * Grabber size: the length runs along the cross axis, the thickness along the drag axis, and
     * the inset is the gap between the grabber and the end line.
     */
    private static final int GRABBER_LENGTH = 26;
    private static final int GRABBER_THICKNESS = 6;
    private static final int GRABBER_INSET = 5;
    /**
     * Extra pixels around the grabber that still count as hovering it.
     */
    private static final int GRAB_MARGIN = 2;
    /**
     * Pixels inside each viewport edge where dragging starts auto-scrolling. Speed is
     * AUTO_SCROLL_SPEED pixels per second for each pixel of depth into the zone, capped at
     * AUTO_SCROLL_MAX_SPEED.
     */
    private static final int AUTO_SCROLL_ZONE = 10;
    private static final double AUTO_SCROLL_SPEED = 14.0;
    private static final double AUTO_SCROLL_MAX_SPEED = 900.0;

    @NotNull
    protected final ScrollAreaEditorElement editorElement;
    protected final boolean horizontal;

    protected boolean hovered = false;
    protected boolean grabbed = false;
    /**
     * Content end minus mouse position at press, so the end keeps its distance from the cursor
     * instead of jumping to it.
     */
    protected int grabOffset = 0;
    /**
     * Mouse coordinate along the axis at press; it detects the first movement and sets which
     * auto-scroll direction is allowed.
     */
    protected int grabMouse = 0;
    /**
     * Set once the undo snapshot for the current grab has been saved.
     */
    protected boolean moved = false;

    public ScrollAreaContentEndGrabber(@NotNull ScrollAreaEditorElement editorElement, boolean horizontal) {
        this.editorElement = editorElement;
        this.horizontal = horizontal;
    }

    public void render(@NotNull class_332 graphics, int mouseX, int mouseY, float partial) {
        // Releasing here stops a hidden handle from resuming a stale drag when it is shown again.
        if (!this.isShown()) {
            this.hovered = false;
            if (this.grabbed) this.release();
            return;
        }

        ScrollAreaElement element = this.editorElement.element;

        // The drag is applied before the geometry is read, so the line and grabber show the new
        // size in the same frame.
        if (this.grabbed) {
            this.dragTo(this.horizontal ? mouseX : mouseY);
        }

        ScrollGeometry geometry = element.getScrollGeometry();
        int end = this.getEndOnScreen(geometry);
        int viewportStart = this.horizontal ? geometry.getViewportX() : geometry.getViewportY();
        int viewportEnd = viewportStart + (this.horizontal ? geometry.getViewportWidth() : geometry.getViewportHeight());

        // While grabbed the end is clamped to the viewport; otherwise it is only drawn when visible
        if (this.grabbed) {
            end = Math.max(viewportStart, Math.min(viewportEnd, end));
        } else if ((end < viewportStart) || (end > viewportEnd)) {
            this.hovered = false;
            return;
        }

        // The line along the content end always shows (fainter when the size is locked)
        int crossStart = this.horizontal ? geometry.getViewportY() : geometry.getViewportX();
        int crossLength = this.horizontal ? geometry.getViewportHeight() : geometry.getViewportWidth();

        boolean locked = this.isLocked();
        int color = UIBase.getUITheme().layout_editor_element_border_color_selected.getColorInt();
        int lineColor = RenderingUtils.replaceAlphaInColor(color, locked ? 90 : 200);
        if (this.horizontal) {
            graphics.method_25294(end - 1, crossStart, end, crossStart + crossLength, lineColor);
        } else {
            graphics.method_25294(crossStart, end - 1, crossStart + crossLength, end, lineColor);
        }

        if (!locked && (crossLength >= 34)) {
            int grabberX = this.getGrabberX(geometry, end);
            int grabberY = this.getGrabberY(geometry, end);
            int grabberWidth = this.horizontal ? GRABBER_THICKNESS : GRABBER_LENGTH;
            int grabberHeight = this.horizontal ? GRABBER_LENGTH : GRABBER_THICKNESS;

            // The hit box is the grabber grown by GRAB_MARGIN. For example, a 6x26 grabber at
            // (100,50) is hovered for x 98..107 and y 48..77.
            this.hovered = (mouseX >= (grabberX - GRAB_MARGIN))
                    && (mouseX < (grabberX + grabberWidth + GRAB_MARGIN))
                    && (mouseY >= (grabberY - GRAB_MARGIN))
                    && (mouseY < (grabberY + grabberHeight + GRAB_MARGIN));

            boolean active = this.hovered || this.grabbed;
            float radius = Math.min(UIBase.getInterfaceCornerRoundingRadius(), 3.0F);
            UIBase.renderRoundedRect(graphics, grabberX, grabberY, grabberWidth, grabberHeight, radius, radius, radius, radius, RenderingUtils.replaceAlphaInColor(color, active ? 255 : 200));
            RenderingUtils.resetShaderColor(graphics);

            if (active) {
                // The cursor is set per client tick, so it has to be re-requested every frame
                // while active.
                CursorHandler.setClientTickCursor(this.horizontal ? CursorHandler.CURSOR_RESIZE_HORIZONTAL : CursorHandler.CURSOR_RESIZE_VERTICAL);
            }
        } else {
            // Locked, or too small for a visible grabber — the end can't be grabbed
            this.hovered = false;
            RenderingUtils.resetShaderColor(graphics);
        }
    }

    /**
     * A first call with the mouse still at grabMouse changes nothing. The first differing call
     * saves the snapshot before any size change, so undo restores the size from before the drag.
     */
    protected void dragTo(int mouse) {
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
        double scrollStep = 0.0D;
        // Auto-scroll only starts once the mouse has moved past the grab point toward that edge,
        // so a grab that begins inside a zone does not scroll at once. For example, with
        // viewportEnd 300, mouse 295 and a 0.05 s frame, the depth is 5, the speed is 70, and the
        // step is 3.5.
        if ((mouse > (viewportEnd - AUTO_SCROLL_ZONE)) && (mouse > this.grabMouse)) {
            scrollStep = Math.min(AUTO_SCROLL_MAX_SPEED, ((mouse - (viewportEnd - AUTO_SCROLL_ZONE)) * AUTO_SCROLL_SPEED)) * deltaSeconds;
        } else if ((mouse < (viewportStart + AUTO_SCROLL_ZONE)) && (mouse < this.grabMouse)) {
            scrollStep = -Math.min(AUTO_SCROLL_MAX_SPEED, (((viewportStart + AUTO_SCROLL_ZONE) - mouse) * AUTO_SCROLL_SPEED)) * deltaSeconds;
        }

        // The mouse is clamped to the viewport before the offset is added. contentStart is where
        // content position 0 sits on screen: with viewportStart 100 and scroll position 40 it is
        // 60, so a target of 290 gives a size of 230 plus the step.
        int target = (Math.max(viewportStart, Math.min(viewportEnd, mouse)) + this.grabOffset);
        double contentStart = viewportStart - axis.getPosition();
        int size = (int) Math.round((target - contentStart) + scrollStep);
        // The content is never made shorter than the viewport.
        this.getSizeProperty().set(Math.max(viewportEnd - viewportStart, size));
        // Scrolling by the same step that was added to the size keeps the end near the cursor
        // while the content moves.
        if (scrollStep != 0.0D) axis.drift(scrollStep);
    }

    /**
     * Only the grabbed flag is cleared; the grab point and moved flag are reset by the next press.
     */
    protected void release() {
        this.grabbed = false;
    }

    /**
     * Shown only for a single selected element whose layer is visible, that has a user-set content
     * size and that scrolls along this axis.
     */
    protected boolean isShown() {
        ScrollAreaElement element = this.editorElement.element;
        if (!this.editorElement.isSelected() || this.editorElement.isMultiSelected() || element.layerHiddenInEditor) return false;
        // Only axes with a user-set content size can be resized here
        if (!element.hasUserContentSize()) return false;
        return this.horizontal ? element.getScrollDirection().scrollsX() : element.getScrollDirection().scrollsY();
    }

    /**
     * A locked size dims the line and removes the grabber, and presses are refused.
     */
    protected boolean isLocked() {
        return ScrollAreaElement.isAdvancedSize(this.getSizeProperty());
    }

    @NotNull
    protected Property.IntegerProperty getSizeProperty() {
        ScrollAreaElement element = this.editorElement.element;
        return this.horizontal ? element.contentWidth : element.contentHeight;
    }

    /**
     * The screen position of the content end along the grabber's axis.
     */
    protected int getEndOnScreen(@NotNull ScrollGeometry geometry) {
        if (this.horizontal) {
            return geometry.getContentScreenX() + geometry.getContentWidth();
        } else {
            return geometry.getContentScreenY() + geometry.getContentHeight();
        }
    }

    /**
     * On the horizontal axis the grabber's right edge sits GRABBER_INSET pixels before the end
     * line; on the vertical axis it is centred across the viewport width.
     */
    protected int getGrabberX(@NotNull ScrollGeometry geometry, int end) {
        if (this.horizontal) {
            return end - GRABBER_INSET - GRABBER_THICKNESS;
        }
        return geometry.getViewportX() + ((geometry.getViewportWidth() - GRABBER_LENGTH) / 2);
    }

    protected int getGrabberY(@NotNull ScrollGeometry geometry, int end) {
        if (this.horizontal) {
            return geometry.getViewportY() + ((geometry.getViewportHeight() - GRABBER_LENGTH) / 2);
        }
        return end - GRABBER_INSET - GRABBER_THICKNESS;
    }

    @Override
    public boolean method_25402(@NotNull class_11909 event, boolean isDoubleClick) {
        // hovered comes from the last render, so a press only hits where the grabber was just
        // drawn; returning true consumes the press.
        if ((event.method_74245() == 0) && this.hovered && this.isShown() && !this.isLocked()) {
            ScrollGeometry geometry = this.editorElement.element.getScrollGeometry();
            this.grabbed = true;
            this.moved = false;
            this.grabMouse = (int) (this.horizontal ? event.comp_4798() : event.comp_4799());
            this.grabOffset = this.getEndOnScreen(geometry) - this.grabMouse;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(@NotNull class_11909 event) {
        // Returns false so other listeners still receive the release.
        if (event.method_74245() == 0) this.release();
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Returns false for every position; hovering is tracked by render instead.
        return false;
    }

    @Override
    public void method_25365(boolean focused) {
    }

    @Override
    public boolean method_25370() {
        return false;
    }

}
