/*
 * Puts one MarkdownRenderer inside a vertical ScrollArea as that area's single entry. Each frame,
 * the entry is resized to the area's inner width and the text's laid-out height, then placed at
 * the entry's scrolled position. A click goes first to the markdown text when it lands inside the
 * inner area, and otherwise to the scroll area. All other mouse input goes straight to the scroll
 * area. rebuild swaps the area at new bounds but keeps the renderer and its text.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link MarkdownRenderer} inside a {@link ScrollArea}: the text is laid out to the inner width
 * of the area and scrolls vertically; only the lines inside the area are rendered.
 */
public class ScrollableMarkdownRenderer implements Renderable, GuiEventListener {

    /**
     * Created once and kept across rebuild calls, so the text survives a resize.
     */
    protected final MarkdownRenderer markdownRenderer = new MarkdownRenderer();
    protected ScrollArea scrollArea;
    protected MarkdownEntry entry;
    private boolean focused = false;

    public ScrollableMarkdownRenderer(float x, float y, float width, float height) {
        this.rebuild(x, y, width, height);
    }

    /**
     * Builds a new scroll area at the given bounds; the renderer and its text stay.
     */
    public void rebuild(float x, float y, float width, float height) {
        // Replaces the previous area and entry completely; the old ones are no longer used.
        this.scrollArea = new ScrollArea(x, y, width, height);
        this.scrollArea.makeEntriesWidthOfArea = true;
        this.entry = this.scrollArea.addEntry(new MarkdownEntry(this.scrollArea, this.markdownRenderer));
        // Sizing right away lets the area know its content height before the first frame.
        this.entry.updateSize();
    }

    public void setText(@Nullable String text) {
        this.markdownRenderer.setText(text);
        // A new text needs a new layout and height, so the entry is resized at once.
        this.entry.updateSize();
    }

    @NotNull
    public MarkdownRenderer getMarkdownRenderer() {
        return this.markdownRenderer;
    }

    @NotNull
    public ScrollArea getScrollArea() {
        return this.scrollArea;
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Resized every frame, so changes in inner width or text are laid out before the area
        // draws.
        this.entry.updateSize();
        this.scrollArea.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick) {
        // Text clicks count only inside the inner area. Clicks on the scrollbar, or on text
        // scrolled out of view, go to the scroll area.
        if (this.scrollArea.isMouseOverInnerArea(event.x(), event.y()) && this.markdownRenderer.mouseClicked(event, doubleClick)) return true;
        return this.scrollArea.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        return this.scrollArea.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(@NotNull MouseButtonEvent event, double dragX, double dragY) {
        return this.scrollArea.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return this.scrollArea.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return this.scrollArea.isMouseOver(mouseX, mouseY);
    }

    @Override
    public void setFocused(boolean focused) {
        // Only stored; focus changes nothing else here.
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return this.focused;
    }

    /**
     * The one entry of the area: as wide as the area's inside and as high as the laid out text.
     */
    protected static class MarkdownEntry extends ScrollAreaEntry {

        protected final MarkdownRenderer renderer;

        protected MarkdownEntry(@NotNull ScrollArea parent, @NotNull MarkdownRenderer renderer) {
            super(parent, parent.getInnerWidth(), 0);
            this.renderer = renderer;
            // Not clickable: it is never selected and draws no hover background.
            this.setClickable(false);
        }

        /**
         * Order matters: the width is set first, then the layout width, and the height is read
         * only after the text has been laid out at that width.
         */
        protected void updateSize() {
            this.width = this.parent.getInnerWidth();
            this.renderer.setOptimalWidth(this.width);
            this.height = this.renderer.getRealHeight();
        }

        @Override
        public void renderEntry(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // The entry's position moves with scrolling, so the renderer is moved to it before
            // every draw.
            this.renderer.setX(this.x);
            this.renderer.setY(this.y);
            // The visible band is the inner area's vertical range in screen coordinates.
            this.renderer.setVisibleArea(this.parent.getInnerY(), this.parent.getInnerY() + this.parent.getInnerHeight());
            this.renderer.extractRenderState(graphics, mouseX, mouseY, partial);
        }

        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
        }

    }

}
