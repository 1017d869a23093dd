/*
 * Keeps a scroll fraction from 0 to 1 and maps it to a grabber position inside a rectangle whose
 * corners the owner sets. Clicking the grabber stores where it was pressed, dragging turns the
 * mouse position back into a fraction, and releasing ends the grab, so these calls come in that
 * order. Every scroll change goes through setScroll, which clamps the value and notifies the
 * registered listeners.
 */
package de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A scroll bar: a grabber that is dragged along the bar's area (from start to end) and gives the
 * scroll position from 0 (start) to 1 (end).
 */
public class ScrollBar {

    @NotNull
    public final ScrollBarDirection direction;
    public float grabberWidth;
    public float grabberHeight;
    public float scrollAreaStartX;
    public float scrollAreaStartY;
    public float scrollAreaEndX;
    public float scrollAreaEndY;
    /**
     * An inactive bar neither draws nor reacts to clicks. The owning ScrollArea also skips wheel
     * scrolling for it.
     */
    public boolean active = true;
    @Nullable
    public Identifier idleBarTexture;
    @Nullable
    public Identifier hoverBarTexture;
    @Nullable
    public DrawableColor idleBarColor;
    @Nullable
    public DrawableColor hoverBarColor;
    protected float scroll = 0.0F;
    /**
     * The share of the whole scroll that one wheel notch moves: at 0.1, ten notches go from one
     * end to the other.
     */
    protected float wheelScrollSpeed = 0.1F;
    protected int grabberEdgeInset = 0;
    protected boolean roundedGrabber = true;
    protected boolean grabberHovered = false;
    protected boolean grabberGrabbed = false;
    /**
     * The distance from the grabber's start edge to the point pressed. Keeping it stops the
     * grabber from jumping under the mouse when a drag begins.
     */
    protected float grabOffset;
    @NotNull
    protected final List<Consumer<ScrollBar>> scrollListeners = new ArrayList<>();

    public ScrollBar(@NotNull ScrollBarDirection direction, float grabberWidth, float grabberHeight, float scrollAreaStartX, float scrollAreaStartY, float scrollAreaEndX, float scrollAreaEndY, @Nullable Identifier idleBarTexture, @Nullable Identifier hoverBarTexture) {
        this.direction = direction;
        this.grabberWidth = grabberWidth;
        this.grabberHeight = grabberHeight;
        this.scrollAreaStartX = scrollAreaStartX;
        this.scrollAreaStartY = scrollAreaStartY;
        this.scrollAreaEndX = scrollAreaEndX;
        this.scrollAreaEndY = scrollAreaEndY;
        this.idleBarTexture = idleBarTexture;
        this.hoverBarTexture = hoverBarTexture;
    }

    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // An inactive bar draws nothing and does not update the hover flag either.
        if (!this.active) return;
        float x = this.getGrabberX();
        float y = this.getGrabberY();
        // Hover is worked out while rendering, so isGrabberHovered reports the state of the last
        // frame.
        this.grabberHovered = UIBase.isXYInArea(mouseX, mouseY, x, y, this.grabberWidth, this.grabberHeight);
        boolean lit = this.grabberHovered || this.grabberGrabbed;
        Identifier texture = lit ? this.hoverBarTexture : this.idleBarTexture;
        // A texture, when set, wins over the colours and is stretched to the grabber's size.
        if (texture != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, (int) x, (int) y, 0.0F, 0.0F, (int) this.grabberWidth, (int) this.grabberHeight, (int) this.grabberWidth, (int) this.grabberHeight, (int) this.grabberWidth, (int) this.grabberHeight, -1);
            return;
        }
        DrawableColor color = lit ? this.hoverBarColor : this.idleBarColor;
        if (color == null) return;
        // Half the shorter side gives fully rounded ends: a 5 by 40 grabber gets a radius of 2.5.
        float radius = this.roundedGrabber ? Math.min(this.grabberWidth, this.grabberHeight) / 2.0F : 0.0F;
        UIBase.renderRoundedRect(graphics, x, y, this.grabberWidth, this.grabberHeight, radius, radius, radius, radius, color.getColorInt());
    }

    /** How far the grabber can travel along the bar. */
    protected float getTravel() {
        // The bar's length minus the grabber's length and the inset at both ends. A 100-long
        // vertical bar with a 40-high grabber and no inset gives 60, so a scroll of 0.5 puts the
        // grabber 30 below the start. Clamped at 0 when the grabber does not fit.
        return (this.direction == ScrollBarDirection.VERTICAL)
                ? Math.max(0.0F, (this.scrollAreaEndY - this.scrollAreaStartY) - this.grabberHeight - 2 * this.grabberEdgeInset)
                : Math.max(0.0F, (this.scrollAreaEndX - this.scrollAreaStartX) - this.grabberWidth - 2 * this.grabberEdgeInset);
    }

    public float getGrabberX() {
        // Across the bar the grabber keeps a fixed place; only its position along the bar follows
        // the scroll.
        if (this.direction == ScrollBarDirection.VERTICAL) return this.scrollAreaStartX + this.grabberEdgeInset;
        return this.scrollAreaStartX + this.grabberEdgeInset + this.scroll * this.getTravel();
    }

    public float getGrabberY() {
        if (this.direction == ScrollBarDirection.HORIZONTAL) return this.scrollAreaStartY + this.grabberEdgeInset;
        return this.scrollAreaStartY + this.grabberEdgeInset + this.scroll * this.getTravel();
    }

    /** A left click on the grabber grabs it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left press on the grabber itself grabs it. A press elsewhere on the bar does not
        // move the scroll.
        if (!this.active || (button != 0) || !UIBase.isXYInArea(mouseX, mouseY, this.getGrabberX(), this.getGrabberY(), this.grabberWidth, this.grabberHeight)) return false;
        this.grabberGrabbed = true;
        this.grabOffset = (this.direction == ScrollBarDirection.VERTICAL) ? (float) mouseY - this.getGrabberY() : (float) mouseX - this.getGrabberX();
        return true;
    }

    /** While grabbed, the grabber follows the mouse. */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!this.grabberGrabbed) return false;
        float travel = this.getTravel();
        // With no room to travel, the drag is still consumed but changes nothing, which also
        // avoids dividing by zero.
        if (travel <= 0) return true;
        // Finds where the grabber's start edge would be, measured from the start of its travel.
        // With a grab offset of 10 and the mouse 40 below the area start, it is 30, and 30 over a
        // travel of 60 gives a scroll of 0.5.
        float grabberStart = (this.direction == ScrollBarDirection.VERTICAL)
                ? (float) mouseY - this.grabOffset - this.scrollAreaStartY - this.grabberEdgeInset
                : (float) mouseX - this.grabOffset - this.scrollAreaStartX - this.grabberEdgeInset;
        // Dragging past either end is clamped by setScroll, so the grabber stops at 0 or 1.
        this.setScroll(grabberStart / travel, true);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Returns true only if this bar was grabbed, so the owner knows whether the release was
        // meant for it.
        boolean wasGrabbed = this.grabberGrabbed;
        this.grabberGrabbed = false;
        return wasGrabbed;
    }

    public float getScroll() {
        return this.scroll;
    }

    public void setScroll(float scroll) {
        this.setScroll(scroll, true);
    }

    /** Sets the scroll position (kept within 0 and 1) and, if so, tells the scroll listeners. */
    public void setScroll(float scroll, boolean callListeners) {
        // Listeners run even when the clamped value is unchanged.
        this.scroll = Math.max(0.0F, Math.min(1.0F, scroll));
        if (callListeners) {
            for (Consumer<ScrollBar> listener : this.scrollListeners) {
                listener.accept(this);
            }
        }
    }

    /** The part of the whole scroll one wheel notch moves. */
    public float getWheelScrollSpeed() {
        return this.wheelScrollSpeed;
    }

    public void registerScrollListener(@NotNull Consumer<ScrollBar> listener) {
        this.scrollListeners.add(listener);
    }

    /** The space between the grabber and the edges of the bar's area. */
    public void setGrabberEdgeInset(int grabberEdgeInset) {
        this.grabberEdgeInset = grabberEdgeInset;
    }

    public void setRoundedGrabberEnabled(boolean roundedGrabber) {
        this.roundedGrabber = roundedGrabber;
    }

    public boolean isGrabberHovered() {
        return this.grabberHovered;
    }

    public boolean isGrabberGrabbed() {
        return this.grabberGrabbed;
    }

    public enum ScrollBarDirection {
        VERTICAL,
        HORIZONTAL
    }

}
