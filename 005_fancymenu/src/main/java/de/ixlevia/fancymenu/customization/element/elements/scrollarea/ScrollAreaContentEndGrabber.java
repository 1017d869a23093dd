package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.customization.element.scrolling.ContentScroller;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollGeometry;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.cursor.CursorHandler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The drag handle shown at the item-layer end of a {@link ScrollAreaEditorElement} - visible only
 * when the Scroll Area is the only selected element, has a user-set content size and scrolls on that axis.
 * Advanced sizes only show the end line, without a grabber.
 *
 * <p>Dragging it resizes the Scroll Area's content width (horizontal axis) or height (vertical axis),
 * and scrolls the item layer automatically when the grabber is pushed against the viewport edge so the
 * content can be grown past its current end. One editor history snapshot is saved per drag, on the
 * first actual move.</p>
 */
public class ScrollAreaContentEndGrabber implements GuiEventListener  {

    /** Length of the grabber along the end line. */
    private static final int GRABBER_LENGTH = 26;
    /** Thickness of the grabber across the end line. */
    private static final int GRABBER_THICKNESS = 6;
    /** Inset of the grabber from the end line. */
    private static final int GRABBER_INSET = 5;
    /** Extra hit-box margin around the grabber. */
    private static final int GRAB_MARGIN = 2;
    /** Depth of the auto-scroll zone inset from the viewport edge. */
    private static final int AUTO_SCROLL_ZONE = 10;
    /**
     * Scroll speed in pixels per second for each pixel the pointer is past the start of the
     * auto-scroll zone. For example, 5 px deep gives 70 px/s, or about 1.2 px per frame at 60 fps.
     */
    private static final double AUTO_SCROLL_SPEED = 14.0;
    /**
     * Cap on the auto-scroll speed, reached at about 64 px of depth. The pointer is not clamped
     * here, so it can go that far outside the viewport.
     */
    private static final double AUTO_SCROLL_MAX_SPEED = 900.0;

    @NotNull
    protected final ScrollAreaEditorElement editorElement;
    protected final boolean horizontal;

    protected boolean hovered = false;
    protected boolean grabbed = false;
    /**
     * Offset from the pointer to the dragged side at grab time, so the side does not
     * jump under the pointer when the grabbing starts away from the side itself.
     */
    protected int grabOffset = 0;
    /** Pointer position at grab time, to detect an actual move. */
    protected int grabMouse = 0;
    /** Whether the pointer actually moved while grabbed (so the history snapshot is only saved once). */
    protected boolean moved = false;

    public ScrollAreaContentEndGrabber(@NotNull ScrollAreaEditorElement editorElement, boolean horizontal) {
        this.editorElement = editorElement;
        this.horizontal = horizontal;
    }

    /**
     * Draws the end line and the grabber. While grabbed, it also applies the drag every frame, so
     * auto-scroll keeps running even when the pointer stands still.
     */
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {

        if (!this.isShown()) {
            this.hovered = false;
            // A hidden grabber drops its grab, so a drag never resumes when the grabber is shown
            // again.
            if (this.grabbed) {
                this.release();
            }
            return;
        }

        ScrollAreaElement element = this.editorElement.element;

        if (this.grabbed) {
            // The drag runs before the geometry is read, so the line and grabber are drawn at the
            // size set this frame.
            this.dragTo(this.horizontal ? mouseX : mouseY);
        }

        ScrollGeometry geometry = element.getScrollGeometry();
        int end = this.getEndOnScreen(geometry);
        int viewportMin = this.horizontal ? geometry.getViewportX() : geometry.getViewportY();
        int viewportMax = viewportMin + (this.horizontal ? geometry.getViewportWidth() : geometry.getViewportHeight());

        if (this.grabbed) {
            //While grabbed, keep showing the end clamped into the viewport, even if the real end is off-screen
            end = Math.max(viewportMin, Math.min(viewportMax, end));
        } else if ((end < viewportMin) || (end > viewportMax)) {
            //The end is outside of the visible viewport
            this.hovered = false;
            return;
        }

        int crossMin = this.horizontal ? geometry.getViewportY() : geometry.getViewportX();
        int crossLength = this.horizontal ? geometry.getViewportHeight() : geometry.getViewportWidth();

        boolean locked = this.isLocked();
        int baseColor = UIBase.getUITheme().layout_editor_element_border_color_selected.getColorInt();
        // The line is dimmer when the size is locked.
        int lineAlpha = locked ? 90 : 200;
        int lineColor = RenderingUtils.replaceAlphaInColor(baseColor, lineAlpha);

        //A thin line at the end of the item layer
        if (this.horizontal) {
            // The line is 1 px thick and lies just inside the end coordinate.
            graphics.fill(end - 1, crossMin, end, crossMin + crossLength, lineColor);
        } else {
            graphics.fill(crossMin, end - 1, crossMin + crossLength, end, lineColor);
        }

        //Locked area sizes can't be dragged, so only the line is shown
        if (locked) {
            // Hover is cleared on every frame without a grabber, so mouseClicked cannot start a
            // grab on the line alone.
            this.hovered = false;
            RenderingUtils.resetShaderColor(graphics);
            return;
        }

        //The viewport is too small to fit the grabber
        if (crossLength < 34) {
            this.hovered = false;
            RenderingUtils.resetShaderColor(graphics);
            return;
        }

        int grabberX = this.getGrabberX(geometry, end);
        int grabberY = this.getGrabberY(geometry, end);
        int grabberW = this.horizontal ? GRABBER_THICKNESS : GRABBER_LENGTH;
        int grabberH = this.horizontal ? GRABBER_LENGTH : GRABBER_THICKNESS;

        // The hit box reaches GRAB_MARGIN past each side, so a 6x26 grabber takes clicks on a
        // 10x30 area.
        this.hovered = (mouseX >= grabberX - GRAB_MARGIN) && (mouseX < grabberX + grabberW + GRAB_MARGIN) && (mouseY >= grabberY - GRAB_MARGIN) && (mouseY < grabberY + grabberH + GRAB_MARGIN);

        boolean lit = this.hovered || this.grabbed;
        // The rounding is capped at 3, which is half the grabber thickness.
        float radius = Math.min(UIBase.getInterfaceCornerRoundingRadius(), 3.0F);
        UIBase.renderRoundedRect(graphics, grabberX, grabberY, grabberW, grabberH, radius, radius, radius, radius, RenderingUtils.replaceAlphaInColor(baseColor, lit ? 255 : 200));
        RenderingUtils.resetShaderColor(graphics);

        if (lit) {
            CursorHandler.setClientTickCursor(this.horizontal ? CursorHandler.CURSOR_RESIZE_HORIZONTAL : CursorHandler.CURSOR_RESIZE_VERTICAL);
        }

    }

    /**
     * Sets the content size from the pointer. While the pointer is still at the grab position,
     * nothing happens, so a click without movement changes no size and saves no snapshot.
     */
    protected void dragTo(int mouse) {

        if (!this.moved) {
            if (mouse == this.grabMouse) return;
            this.moved = true;
            //One undo step for the whole drag
            this.editorElement.editor.history.saveSnapshot();
        }

        ScrollAreaElement element = this.editorElement.element;
        ScrollGeometry geometry = element.getScrollGeometry();
        ContentScroller.Axis axis = element.getScroller().axis(this.horizontal);

        int viewportMin = this.horizontal ? geometry.getViewportX() : geometry.getViewportY();
        int viewportMax = viewportMin + (this.horizontal ? geometry.getViewportWidth() : geometry.getViewportHeight());

        //Scroll the item layer while the grabber is pushed against the viewport edge, so the area can be grown past its current end
        double dragSpeed = 0.0;
        double delta = element.getScrolling().getFrameDeltaSeconds();
        // Auto-scroll only runs when moving away from the grab point, so grabbing inside the zone
        // does not start scrolling right away.
        if ((mouse > (viewportMax - AUTO_SCROLL_ZONE)) && (mouse > this.grabMouse)) {
            dragSpeed = Math.min(AUTO_SCROLL_MAX_SPEED, (mouse - (viewportMax - AUTO_SCROLL_ZONE)) * AUTO_SCROLL_SPEED) * delta;
        } else if ((mouse < (viewportMin + AUTO_SCROLL_ZONE)) && (mouse < this.grabMouse)) {
            dragSpeed = -Math.min(AUTO_SCROLL_MAX_SPEED, (viewportMin + AUTO_SCROLL_ZONE - mouse) * AUTO_SCROLL_SPEED) * delta;
        }

        //The size is derived from where the pointer holds the side, never smaller than the viewport
        int clampedMouse = Math.max(viewportMin, Math.min(viewportMax, mouse)) + this.grabOffset;
        // The screen coordinate where the content starts at the current scroll position.
        double contentOrigin = viewportMin - axis.getPosition();
        // dragSpeed is added so the size grows by the same amount the layer drifts this frame.
        int newSize = (int) Math.round(clampedMouse - contentOrigin + dragSpeed);
        this.getSizeProperty().set(Math.max(viewportMax - viewportMin, newSize));

        if (dragSpeed != 0.0) {
            axis.drift(dragSpeed);
        }

    }

    /**
     * Only the grabbed flag is reset. moved and grabOffset are set again by the next grab.
     */
    protected void release() {
        this.grabbed = false;
    }

    /** Whether the editor shows this grabber at all - it belongs to the selected Scroll Area only. */
    protected boolean isShown() {
        ScrollAreaElement element = this.editorElement.element;
        // The grabber is shown only for a single selection whose layer is not hidden in the
        // editor.
        if (!this.editorElement.isSelected() || this.editorElement.isMultiSelected() || element.layerHiddenInEditor) return false;
        //Without a user-set content size there is nothing to drag
        if (!element.hasUserContentSize()) return false;
        return this.horizontal ? element.getScrollDirection().scrollsX() : element.getScrollDirection().scrollsY();
    }

    /** Advanced sizes can't be dragged. */
    protected boolean isLocked() {
        return ScrollAreaElement.isAdvancedSize(this.getSizeProperty());
    }

    @NotNull
    protected Property.IntegerProperty getSizeProperty() {
        ScrollAreaElement element = this.editorElement.element;
        return this.horizontal ? element.contentWidth : element.contentHeight;
    }

    /** Screen coordinate of the end of the item layer on the grabbed axis. */
    protected int getEndOnScreen(@NotNull ScrollGeometry geometry) {
        // The content's screen start plus its size, so the value moves with the scroll position.
        return this.horizontal
                ? geometry.getContentScreenX() + geometry.getContentWidth()
                : geometry.getContentScreenY() + geometry.getContentHeight();
    }

    /**
     * The grabber sits GRABBER_INSET inside the end and is centered across the viewport. For
     * example, a viewport 200 wide gives an offset of (200 - 26) / 2 = 87.
     */
    protected int getGrabberX(@NotNull ScrollGeometry geometry, int end) {
        return this.horizontal
                ? (end - GRABBER_INSET - GRABBER_THICKNESS)
                : (geometry.getViewportX() + (geometry.getViewportWidth() - GRABBER_LENGTH) / 2);
    }

    protected int getGrabberY(@NotNull ScrollGeometry geometry, int end) {
        return this.horizontal
                ? (geometry.getViewportY() + (geometry.getViewportHeight() - GRABBER_LENGTH) / 2)
                : (end - GRABBER_INSET - GRABBER_THICKNESS);
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean isDoubleClick) {
        // Uses the hover state from the last drawn frame, so a grab can only start on a visible,
        // unlocked grabber.
        if ((event.button() == 0) && this.hovered && this.isShown() && !this.isLocked()) {
            ScrollGeometry geometry = this.editorElement.element.getScrollGeometry();
            this.grabbed = true;
            this.moved = false;
            this.grabMouse = (int) (this.horizontal ? event.x() : event.y());
            // Example: end at 250 and pointer at 245 give an offset of 5, so the end stays 5 px
            // ahead of the pointer.
            this.grabOffset = this.getEndOnScreen(geometry) - this.grabMouse;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        if (event.button() == 0) this.release();
        // Returns false so the release also reaches the other listeners.
        return false;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return false;
    }

}
