/*
 * Lays out a list of entries as one column clipped to a bordered box, and drives a vertical and a
 * horizontal ScrollBar that sit just outside that box. The scroll positions live in the bars as
 * fractions from 0 to 1. They become pixel offsets by multiplying with how far the content
 * overflows the inside. Entry positions are never stored for long: updateEntries recomputes them
 * from the bars each time the area renders or handles a click, so it must run before any hit test.
 * Input goes to the bars first and then to the entries, and the wheel works wherever the mouse is.
 */
package de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar.ScrollBar;
import de.ixlevia.fancymenu.util.rendering.ui.theme.UITheme;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A bordered area that shows its entries one below the other and scrolls them with the wheel and
 * its two scroll bars (right of and below the area). A scroll position is a fraction of the total
 * scroll height or width: how far the entries reach past the inside of the area.
 */
public class ScrollArea implements Renderable, GuiEventListener, FancyMenuUiComponent {

    /**
     * One pixel of border on every side. The inner geometry getters subtract it, so an area 100
     * wide has an inside 98 wide that starts at x + 1.
     */
    private static final float BORDER_THICKNESS = 1.0F;
    /**
     * Bars are 5 pixels thick and sit 2 pixels outside the outer edge.
     */
    private static final float BAR_THICKNESS = 5.0F;
    private static final float BAR_GAP = 2.0F;

    protected float x;
    protected float y;
    protected float width;
    protected float height;
    @NotNull
    public final ScrollBar verticalScrollBar;
    @NotNull
    public final ScrollBar horizontalScrollBar;
    /** Every entry gets the width of the area's inside. */
    public boolean makeEntriesWidthOfArea = false;
    /** Every entry gets the width of the widest entry. */
    public boolean makeAllEntriesWidthOfWidestEntry = false;
    protected boolean setupForBlurInterface = false;
    @NotNull
    protected final List<ScrollAreaEntry> entries = new ArrayList<>();
    private boolean focused = false;

    public ScrollArea(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The grabbers are 5 by 40 and 40 by 5. Their bar areas start at zero and get their real
        // place from updateScrollBars below.
        this.verticalScrollBar = new ScrollBar(ScrollBar.ScrollBarDirection.VERTICAL, BAR_THICKNESS, 40.0F, 0, 0, 0, 0, null, null);
        this.horizontalScrollBar = new ScrollBar(ScrollBar.ScrollBarDirection.HORIZONTAL, 40.0F, BAR_THICKNESS, 0, 0, 0, 0, null, null);
        // The bars start with no colour and would draw nothing, so the theme colours are set here.
        this.setSetupForBlurInterface(false);
        this.updateScrollBars();
    }

    /** Colours for a blurred (or a solid) background. */
    public void setSetupForBlurInterface(boolean blur) {
        this.setupForBlurInterface = blur;
        UITheme theme = UIBase.getUITheme();
        DrawableColor idle = blur ? theme.ui_blur_interface_widget_background_color_normal : theme.ui_interface_widget_background_color_normal;
        DrawableColor hover = blur ? theme.ui_blur_interface_widget_background_color_hover : theme.ui_interface_widget_background_color_hover;
        this.verticalScrollBar.idleBarColor = idle;
        this.verticalScrollBar.hoverBarColor = hover;
        this.horizontalScrollBar.idleBarColor = idle;
        this.horizontalScrollBar.hoverBarColor = hover;
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        UITheme theme = UIBase.getUITheme();
        int background = (this.setupForBlurInterface ? theme.ui_blur_interface_area_background_color_type_1 : theme.ui_interface_area_background_color_type_1).getColorInt();
        DrawableColor border = this.setupForBlurInterface ? theme.ui_blur_interface_area_border_color : theme.ui_interface_area_border_color;
        // The background covers only the inside, so the border drawn later frames it.
        UIBase.fillF(graphics, this.getInnerX(), this.getInnerY(), this.getInnerX() + this.getInnerWidth(), this.getInnerY() + this.getInnerHeight(), background);
        // Entries are moved to the current scroll positions before drawing, so a scroll made since
        // the last frame shows now.
        this.updateEntries(null);
        // Clips drawing to the inside. Math.ceil on the far edges keeps a fractional edge from
        // cutting off the last partial pixel row or column.
        graphics.enableScissor((int) this.getInnerX(), (int) this.getInnerY(), (int) Math.ceil(this.getInnerX() + this.getInnerWidth()), (int) Math.ceil(this.getInnerY() + this.getInnerHeight()));
        // Iterating a copy lets an entry change the area's list while it renders without a
        // ConcurrentModificationException.
        for (ScrollAreaEntry entry : new ArrayList<>(this.entries)) {
            // Rows wholly above or below the inside are skipped. A row that touches either edge is
            // still drawn and then clipped.
            if ((entry.y + entry.height >= this.getInnerY()) && (entry.y <= this.getInnerY() + this.getInnerHeight())) {
                entry.render(graphics, mouseX, mouseY, partial);
            }
        }
        graphics.disableScissor();
        // Drawn after the scissor is off and on the outer rectangle, so it lies over the edges of
        // any clipped entry.
        UIBase.renderBorder(graphics, this.x, this.y, this.x + this.width, this.y + this.height, BORDER_THICKNESS, border.getColor(), true, true, true, true);
        // Bars are placed anew each frame, which also picks up position or size changes made with
        // updateScrollBars set to false.
        this.updateScrollBars();
        this.verticalScrollBar.extractRenderState(graphics, mouseX, mouseY, partial);
        this.horizontalScrollBar.extractRenderState(graphics, mouseX, mouseY, partial);
    }

    /** Places the bars next to the area; a bar is only usable while there is something to scroll. */
    protected void updateScrollBars() {
        ScrollBar vertical = this.verticalScrollBar;
        // The vertical bar is a 5-wide strip starting 2 pixels right of the outer edge and as tall
        // as the whole area. For x 10 and width 100 it spans x 112 to 117.
        vertical.scrollAreaStartX = this.x + this.width + BAR_GAP;
        vertical.scrollAreaEndX = vertical.scrollAreaStartX + BAR_THICKNESS;
        vertical.scrollAreaStartY = this.y;
        vertical.scrollAreaEndY = this.y + this.height;
        ScrollBar horizontal = this.horizontalScrollBar;
        // The horizontal bar is a 5-high strip 2 pixels below the outer bottom and as wide as the
        // area.
        horizontal.scrollAreaStartX = this.x;
        horizontal.scrollAreaEndX = this.x + this.width;
        horizontal.scrollAreaStartY = this.y + this.height + BAR_GAP;
        horizontal.scrollAreaEndY = horizontal.scrollAreaStartY + BAR_THICKNESS;
    }

    /**
     * Places the entries one below the other at the current scroll positions and sizes them as
     * the area asks; the consumer (if any) is given each entry after.
     */
    public void updateEntries(@Nullable Consumer<ScrollAreaEntry> afterUpdate) {
        // The widest entry is found before any width is changed. When entries fill the area, the
        // inside width counts as a minimum.
        float widest = 0;
        for (ScrollAreaEntry entry : this.entries) widest = Math.max(widest, entry.width);
        if (this.makeEntriesWidthOfArea) widest = Math.max(widest, this.getInnerWidth());
        // Scroll fractions become pixel offsets here. With an inside height of 98 and entries
        // totalling 150, the total scroll height is 52, so a scroll of 0.5 starts the first row 26
        // pixels above the inside.
        float entryX = this.getInnerX() - this.horizontalScrollBar.getScroll() * this.getTotalScrollWidth();
        float entryY = this.getInnerY() - this.verticalScrollBar.getScroll() * this.getTotalScrollHeight();
        for (ScrollAreaEntry entry : this.entries) {
            if (this.makeEntriesWidthOfArea) entry.width = this.getInnerWidth();
            // This is checked after the area-width rule. When both flags are set, every entry
            // takes the larger of the widest entry and the inside width.
            if (this.makeAllEntriesWidthOfWidestEntry) entry.width = widest;
            entry.x = entryX;
            entry.y = entryY;
            // Each row starts where the previous one ends. Entries are never spaced or wrapped.
            entryY += entry.height;
            if (afterUpdate != null) afterUpdate.accept(entry);
        }
    }

    /** How far the entries reach below the inside of the area (0 if they fit). */
    public float getTotalScrollHeight() {
        float total = 0;
        for (ScrollAreaEntry entry : this.entries) total += entry.height;
        // Clamped at 0, so content that fits gives no scroll. This is what makes the wheel ignore
        // an area with nothing to scroll.
        return Math.max(0, total - this.getInnerHeight());
    }

    /** How far the widest entry reaches right of the inside of the area (0 if it fits). */
    public float getTotalScrollWidth() {
        // Entries that fill the inside never overflow it, so there is nothing to scroll sideways.
        if (this.makeEntriesWidthOfArea) return 0;
        float widest = 0;
        for (ScrollAreaEntry entry : this.entries) widest = Math.max(widest, entry.width);
        return Math.max(0, widest - this.getInnerWidth());
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick) {
        // Bars are tried first, so a press on a grabber grabs it and never reaches an entry.
        if (this.verticalScrollBar.mouseClicked(event.x(), event.y(), event.button())) return true;
        if (this.horizontalScrollBar.mouseClicked(event.x(), event.y(), event.button())) return true;
        // Entries only get clicks inside the border, so rows scrolled out of view can't be hit
        // through the clipped region.
        if (!this.isMouseOverInnerArea(event.x(), event.y())) return false;
        // Positions are refreshed first, so the hit test uses the current scroll rather than the
        // one from the last frame.
        this.updateEntries(null);
        for (ScrollAreaEntry entry : new ArrayList<>(this.entries)) {
            // The first entry that takes the click ends the search.
            if (entry.mouseClicked(event.x(), event.y(), event.button())) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        // Both bars are released in separate statements, so neither stays grabbed even when the
        // other reports the release.
        boolean vertical = this.verticalScrollBar.mouseReleased(event.x(), event.y(), event.button());
        boolean horizontal = this.horizontalScrollBar.mouseReleased(event.x(), event.y(), event.button());
        return vertical || horizontal;
    }

    @Override
    public boolean mouseDragged(@NotNull MouseButtonEvent event, double dragX, double dragY) {
        // Both bars get every drag, but only a grabbed bar moves.
        boolean vertical = this.verticalScrollBar.mouseDragged(event.x(), event.y(), event.button(), dragX, dragY);
        boolean horizontal = this.horizontalScrollBar.mouseDragged(event.x(), event.y(), event.button(), dragX, dragY);
        return vertical || horizontal;
    }

    /** Scrolls the entries by wheel notches (up is positive), wherever the mouse is. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Vertical scrolling wins: if the content overflows downward and the wheel moved
        // vertically, the horizontal part of the same event is ignored. A notch up (scrollY 1)
        // with speed 0.1 moves the position from 0.5 to 0.4, toward the top, and setScroll clamps
        // the result to the range 0 to 1.
        if (this.verticalScrollBar.active && (this.getTotalScrollHeight() > 0) && (scrollY != 0)) {
            this.verticalScrollBar.setScroll(this.verticalScrollBar.getScroll() - (float) scrollY * this.verticalScrollBar.getWheelScrollSpeed());
            return true;
        }
        // Sideways wheel movement only scrolls when the entries are wider than the inside.
        if (this.horizontalScrollBar.active && (this.getTotalScrollWidth() > 0) && (scrollX != 0)) {
            this.horizontalScrollBar.setScroll(this.horizontalScrollBar.getScroll() - (float) scrollX * this.horizontalScrollBar.getWheelScrollSpeed());
            return true;
        }
        return false;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return UIBase.isXYInArea(mouseX, mouseY, this.x, this.y, this.width, this.height);
    }

    /**
     * Used for hit tests on entries. Unlike isMouseOver, it leaves out the border.
     */
    public boolean isMouseOverInnerArea(double mouseX, double mouseY) {
        return UIBase.isXYInArea(mouseX, mouseY, this.getInnerX(), this.getInnerY(), this.getInnerWidth(), this.getInnerHeight());
    }

    /**
     * Returns the entry with its own type so a caller can keep configuring it. Its place is only
     * set by the next updateEntries.
     */
    public <E extends ScrollAreaEntry> E addEntry(@NotNull E entry) {
        this.entries.add(entry);
        return entry;
    }

    public void clearEntries() {
        this.entries.clear();
        // Scroll goes back to the start, so new entries show from their top-left. setScroll also
        // notifies the bars' listeners.
        this.verticalScrollBar.setScroll(0.0F);
        this.horizontalScrollBar.setScroll(0.0F);
    }

    @NotNull
    public List<ScrollAreaEntry> getEntries() {
        // Returns a copy, so changing the returned list does not add or remove entries.
        return new ArrayList<>(this.entries);
    }

    public float getInnerX() {
        return this.x + BORDER_THICKNESS;
    }

    public float getInnerY() {
        return this.y + BORDER_THICKNESS;
    }

    public float getInnerWidth() {
        return this.width - BORDER_THICKNESS * 2;
    }

    public float getInnerHeight() {
        return this.height - BORDER_THICKNESS * 2;
    }

    public float getXWithBorder() {
        return this.x;
    }

    public float getYWithBorder() {
        return this.y;
    }

    public float getWidthWithBorder() {
        return this.width;
    }

    public float getHeightWithBorder() {
        return this.height;
    }

    /** The outer position and size; the bars follow when so asked. */
    public void setX(float x, boolean updateScrollBars) {
        // With updateScrollBars false, the bars stay where they were until the next render places
        // them.
        this.x = x;
        if (updateScrollBars) this.updateScrollBars();
    }

    public void setY(float y, boolean updateScrollBars) {
        this.y = y;
        if (updateScrollBars) this.updateScrollBars();
    }

    public void setWidth(float width, boolean updateScrollBars) {
        this.width = width;
        if (updateScrollBars) this.updateScrollBars();
    }

    public void setHeight(float height, boolean updateScrollBars) {
        this.height = height;
        if (updateScrollBars) this.updateScrollBars();
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return this.focused;
    }

}
