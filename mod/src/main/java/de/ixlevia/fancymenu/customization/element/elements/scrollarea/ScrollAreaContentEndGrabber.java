/*
 * Lets the layout editor set a scroll area's content width or height by dragging a handle at the
 * end of the content. Each frame, extractRenderState first continues an active drag through
 * dragTo, then draws a thin line at the content end and, unless the size is locked or the viewport
 * is too narrow, a small handle whose hover state it stores. mouseClicked starts a grab only when
 * the previous frame left the handle hovered, recording the press position and its offset to the
 * content end. dragTo writes the new size into contentWidth or contentHeight and auto-scrolls near
 * the viewport edges, and mouseReleased ends the grab.
 */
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
 * Grabber for dragging the end of the content of a scroll area in the layout editor.
 * Rendered as a slim colored marker across the end of the content plus a small grabber handle
 * next to it.
 */
public class ScrollAreaContentEndGrabber implements GuiEventListener {

    /**
     * Length runs along the marker line and thickness across it; the inset is the gap between the
     * content end and the handle, and the margin widens the hover box by 2 pixels on every side.
     */
    private static final int GRABBER_LENGTH = 26;
    private static final int GRABBER_THICKNESS = 6;
    private static final int GRABBER_INSET = 5;
    private static final int GRAB_MARGIN = 2;

    /**
     * Drift per second is the mouse depth into the edge zone times the speed, capped at 900 and
     * then scaled by the frame delta. For example, 4 pixels into the zone gives 56 per second, or
     * 2.8 at a 0.05 second delta.
     */
    private static final int AUTO_SCROLL_ZONE = 10;
    private static final double AUTO_SCROLL_SPEED = 14.0D;
    private static final double AUTO_SCROLL_MAX_SPEED = 900.0D;

    protected final @NotNull ScrollAreaEditorElement editorElement;
    protected final boolean horizontal;

    /**
     * grabOffset is the content end minus the mouse at press time, so the end keeps its distance
     * from the cursor; moved records whether this grab has already saved an undo snapshot.
     */
    protected boolean hovered = false;
    protected boolean grabbed = false;
    protected int grabOffset = 0;
    protected int grabMouse = 0;
    protected boolean moved = false;

    public ScrollAreaContentEndGrabber(@NotNull ScrollAreaEditorElement editorElement, boolean horizontal) {
        this.editorElement = editorElement;
        this.horizontal = horizontal;
    }

    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {

        // A grab is dropped while the grabber is hidden, so it cannot resume after the element is
        // reselected.
        if (!this.isShown()) {
            this.hovered = false;
            if (this.grabbed) {
                this.release();
            }
            return;
        }

        ScrollAreaElement el = this.editorElement.element;

        // The drag is applied before the geometry below is read for drawing.
        if (this.grabbed) {
            this.dragTo(this.horizontal ? mouseX : mouseY);
        }

        ScrollGeometry g = el.getScrollGeometry();
        int end = this.getEndOnScreen(g);
        int viewStart = this.horizontal ? g.getViewportX() : g.getViewportY();
        int viewEnd = viewStart + (this.horizontal ? g.getViewportWidth() : g.getViewportHeight());

        // While dragging, the end is clamped into the viewport so the marker stays visible;
        // otherwise an end outside the viewport draws nothing and clears the hover.
        if (this.grabbed) {
            end = Math.max(viewStart, Math.min(viewEnd, end));
        } else if ((end < viewStart) || (end > viewEnd)) {
            this.hovered = false;
            return;
        }

        int lineStart = this.horizontal ? g.getViewportY() : g.getViewportX();
        int lineLength = this.horizontal ? g.getViewportHeight() : g.getViewportWidth();
        boolean locked = this.isLocked();
        int color = UIBase.getUITheme().layout_editor_element_border_color_selected.getColorInt();

        // The line is drawn fainter when the size is locked.
        int lineColor = RenderingUtils.replaceAlphaInColor(color, locked ? 90 : 200);
        if (this.horizontal) {
            graphics.fill(end - 1, lineStart, end, lineStart + lineLength, lineColor);
        } else {
            graphics.fill(lineStart, end - 1, lineStart + lineLength, end, lineColor);
        }

        // No handle is drawn when the size is locked or the viewport across the line is shorter
        // than 34 pixels, and clearing hovered stops a click from grabbing.
        if (locked || (lineLength < (GRABBER_LENGTH + 8))) {
            this.hovered = false;
            RenderingUtils.resetShaderColor(graphics);
            return;
        }

        // The handle is centred across the viewport and placed just inside the end; for a vertical
        // end at 200 it starts at 200 - 5 - 6 = 189.
        int gx = this.getGrabberX(g, end);
        int gy = this.getGrabberY(g, end);
        int w = this.horizontal ? GRABBER_THICKNESS : GRABBER_LENGTH;
        int h = this.horizontal ? GRABBER_LENGTH : GRABBER_THICKNESS;

        // This stored hover is what mouseClicked checks.
        this.hovered = (mouseX >= gx - GRAB_MARGIN) && (mouseX < gx + w + GRAB_MARGIN)
                && (mouseY >= gy - GRAB_MARGIN) && (mouseY < gy + h + GRAB_MARGIN);

        boolean active = this.hovered || this.grabbed;
        float radius = Math.min(UIBase.getInterfaceCornerRoundingRadius(), 3.0F);
        UIBase.renderRoundedRect(graphics, gx, gy, w, h, radius, radius, radius, radius, RenderingUtils.replaceAlphaInColor(color, active ? 255 : 200));
        RenderingUtils.resetShaderColor(graphics);

        if (active) {
            CursorHandler.setClientTickCursor(this.horizontal ? CursorHandler.CURSOR_RESIZE_HORIZONTAL : CursorHandler.CURSOR_RESIZE_VERTICAL);
        }

    }

    protected void dragTo(int mouse) {

        // Nothing happens until the mouse leaves its press position; the first real move saves one
        // snapshot, so the whole drag undoes as a single step.
        if (!this.moved) {
            if (mouse == this.grabMouse) {
                return;
            }
            this.moved = true;
            this.editorElement.editor.history.saveSnapshot();
        }

        ScrollAreaElement el = this.editorElement.element;
        ScrollGeometry g = el.getScrollGeometry();
        ContentScroller.Axis axis = el.getScroller().axis(this.horizontal);

        int start = this.horizontal ? g.getViewportX() : g.getViewportY();
        int end = start + (this.horizontal ? g.getViewportWidth() : g.getViewportHeight());
        double deltaSeconds = el.getScrolling().getFrameDeltaSeconds();
        double drift = 0.0D;
        // Auto-scroll while the mouse is dragged into the zone at the viewport edges
        if ((mouse > end - AUTO_SCROLL_ZONE) && (mouse > this.grabMouse)) {
            drift = Math.min(AUTO_SCROLL_MAX_SPEED, (mouse - (end - AUTO_SCROLL_ZONE)) * AUTO_SCROLL_SPEED) * deltaSeconds;
        } else if ((mouse < start + AUTO_SCROLL_ZONE) && (mouse < this.grabMouse)) {
            drift = -Math.min(AUTO_SCROLL_MAX_SPEED, (start + AUTO_SCROLL_ZONE - mouse) * AUTO_SCROLL_SPEED) * deltaSeconds;
        }

        // contentStart is the screen position where the content begins. With the viewport at 100
        // and the scroll position at 50 it is 50, so a clamped mouse at 300 with no offset or
        // drift gives a size of 250.
        mouse = Math.max(start, Math.min(end, mouse)) + this.grabOffset;
        double contentStart = start - axis.getPosition();

        int size = (int) Math.round(mouse - contentStart + drift);
        // The size never drops below the viewport extent along this axis.
        this.getSizeProperty().set(Math.max(end - start, size));

        if (drift != 0.0D) {
            axis.drift(drift);
        }

    }

    protected void release() {
        this.grabbed = false;
    }

    protected boolean isShown() {
        ScrollAreaElement el = this.editorElement.element;
        if (!this.editorElement.isSelected() || this.editorElement.isMultiSelected() || el.layerHiddenInEditor) {
            return false;
        }
        if (!el.hasUserContentSize()) {
            return false;
        }
        return this.horizontal ? el.getScrollDirection().scrollsX() : el.getScrollDirection().scrollsY();
    }

    /**
     * An advanced size cannot be dragged.
     */
    protected boolean isLocked() {
        return ScrollAreaElement.isAdvancedSize(this.getSizeProperty());
    }

    protected @NotNull Property.IntegerProperty getSizeProperty() {
        ScrollAreaElement el = this.editorElement.element;
        return this.horizontal ? el.contentWidth : el.contentHeight;
    }

    protected int getEndOnScreen(@NotNull ScrollGeometry g) {
        return this.horizontal ? (g.getContentScreenX() + g.getContentWidth()) : (g.getContentScreenY() + g.getContentHeight());
    }

    protected int getGrabberX(@NotNull ScrollGeometry g, int end) {
        return this.horizontal ? (end - GRABBER_INSET - GRABBER_THICKNESS) : (g.getViewportX() + ((g.getViewportWidth() - GRABBER_LENGTH) / 2));
    }

    protected int getGrabberY(@NotNull ScrollGeometry g, int end) {
        return this.horizontal ? (g.getViewportY() + ((g.getViewportHeight() - GRABBER_LENGTH) / 2)) : (end - GRABBER_INSET - GRABBER_THICKNESS);
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean isDoubleClick) {
        // Only the left button starts a grab.
        if ((event.button() == 0) && this.hovered && this.isShown() && !this.isLocked()) {
            ScrollGeometry g = this.editorElement.element.getScrollGeometry();
            this.grabbed = true;
            this.moved = false;
            this.grabMouse = (int) (this.horizontal ? event.x() : event.y());
            this.grabOffset = this.getEndOnScreen(g) - this.grabMouse;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        if (event.button() == 0) {
            this.release();
        }
        // Returning false lets other listeners also see the release.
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
