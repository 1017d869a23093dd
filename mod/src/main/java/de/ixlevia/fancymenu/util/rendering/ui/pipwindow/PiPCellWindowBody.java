/*
 * Builds a window body whose content is a vertical list of cells in a scroll area, laid out anew
 * on every init with the scroll position carried over. Subclasses add their cells in initCells
 * through the add methods, which only work once init has created the scroll area. Cancel and Done
 * call the subclass's onCancel and onDone. The cell widgets live inside the scroll area rather
 * than among the screen's children, so clicks and releases are routed to them by hand.
 */
package de.ixlevia.fancymenu.util.rendering.ui.pipwindow;

import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.screen.CellScreen;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;

/**
 * A window body made of cells (see {@link CellScreen}) in a scroll area, with Cancel and Done
 * below. Enter means Done (unless turned off), Escape means Cancel.
 */
public abstract class PiPCellWindowBody extends PiPWindowBody {

    private static final int MARGIN = 20;
    private static final int BUTTON_HEIGHT = 20;
    private static final int START_END_SPACER_HEIGHT = 20;
    private static final int GROUP_END_SPACER_HEIGHT = 7;

    protected ScrollArea scrollArea;
    @NotNull
    protected final List<CellScreen.CellScrollEntry> cellEntries = new ArrayList<>();

    protected PiPCellWindowBody(@NotNull Component title) {
        super(title);
    }

    /** Adds the cells, in their order. */
    protected abstract void initCells();

    protected abstract void onCancel();

    protected abstract void onDone();

    /** If Enter means Done. */
    public boolean allowEnterForDone() {
        return true;
    }

    @Override
    protected void init() {
        // Read from the old area before it is replaced, so a re-init keeps the user's place; on
        // the first init there is no area and the scroll starts at 0.
        float oldScroll = (this.scrollArea != null) ? this.scrollArea.verticalScrollBar.getScroll() : 0.0F;
        // With the 20 px margin and 20 px button height, the area runs from y 20 to height minus
        // 60; for a 300 px tall body it is 220 px tall and ends at 240, 20 px above the buttons at
        // 260.
        this.scrollArea = new ScrollArea(MARGIN, MARGIN, this.width - MARGIN * 2, this.height - MARGIN * 3 - BUTTON_HEIGHT);
        this.scrollArea.setSetupForBlurInterface(UIBase.shouldBlur());
        this.scrollArea.makeEntriesWidthOfArea = true;
        this.scrollArea.horizontalScrollBar.active = false;
        // init can run many times, and clearing keeps the list from holding entries of a previous
        // scroll area.
        this.cellEntries.clear();
        this.initCells();
        for (CellScreen.CellScrollEntry entry : this.cellEntries) entry.updateCell();
        // Restored only after the cells are added and updated.
        this.scrollArea.verticalScrollBar.setScroll(oldScroll);
        this.addRenderableWidget(this.scrollArea);
        this.addCancelAndConfirmButtons(Component.translatable("fancymenu.common_components.done"), this::onCancel, this::onDone);
    }

    /** Builds the cells again (e.g. after cells were added or removed); the scroll stays. */
    public void rebuild() {
        // Reruns init() at the current size, which rebuilds the scroll area and every cell.
        this.init(this.width, this.height);
    }

    @NotNull
    public <T extends CellScreen.RenderCell> T addCell(@NotNull T cell) {
        // Needs the scrollArea that init creates, so cells can only be added from initCells or
        // later; the entry is also kept in cellEntries so it can be updated and hit-tested.
        this.cellEntries.add(this.scrollArea.addEntry(new CellScreen.CellScrollEntry(this.scrollArea, cell)));
        return cell;
    }

    @NotNull
    public CellScreen.LabelCell addLabelCell(@NotNull Component text) {
        return this.addCell(new CellScreen.LabelCell(text));
    }

    /** A text input; placeholders in its text are resolved by the body's owner, the cell takes all text alike. */
    @NotNull
    public CellScreen.TextInputCell addTextInputCell(@Nullable CharacterFilter characterFilter, boolean allowEditor, boolean allowPlaceholders) {
        return this.addCell(new CellScreen.TextInputCell(characterFilter, allowEditor));
    }

    @NotNull
    public CellScreen.WidgetCell addWidgetCell(@NotNull AbstractWidget widget, boolean fullWidth) {
        return this.addCell(new CellScreen.WidgetCell(widget, fullWidth));
    }

    /** The space above the first and below the last cell. */
    public void addStartEndSpacerCell() {
        this.addCell(new CellScreen.SpacerCell(START_END_SPACER_HEIGHT));
    }

    /** The space after a group of cells. */
    public void addCellGroupEndSpacerCell() {
        this.addCell(new CellScreen.SpacerCell(GROUP_END_SPACER_HEIGHT));
    }

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Runs every frame before the widgets draw, so the cells follow any state changed since
        // the last frame.
        for (CellScreen.CellScrollEntry entry : this.cellEntries) entry.updateCell();
    }

    /** The widgets of the cells get the click first, where the cells are seen. */
    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick) {
        // Only clicks inside the visible inner area are tried on cells, so a widget scrolled out
        // of sight cannot be clicked.
        if (this.scrollArea.isMouseOverInnerArea(event.x(), event.y())) {
            // Brings the entries up to date before their widgets are hit-tested.
            this.scrollArea.updateEntries(null);
            for (CellScreen.CellScrollEntry entry : this.cellEntries) {
                // Copied because a click may change the cell's children while the loop runs.
                for (GuiEventListener child : new ArrayList<>(entry.cell.children())) {
                    if (child.mouseClicked(event, doubleClick)) {
                        // The first widget that takes the click gets the focus and the drag, so
                        // later drags and the release reach it.
                        this.setFocused(child);
                        this.setDragging(true);
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        GuiEventListener focused = this.getFocused();
        // A cell's widget is not among the screen's children, so the screen's own release handling
        // would miss it; it gets the release directly here.
        if ((focused != null) && !this.children().contains(focused)) focused.mouseReleased(event);
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(@NotNull KeyEvent event) {
        // The focused widget and the screen's Escape handling get the key first, so a widget that
        // takes Enter keeps Enter from meaning Done.
        if (super.keyPressed(event)) return true;
        if (((event.key() == GLFW.GLFW_KEY_ENTER) || (event.key() == GLFW.GLFW_KEY_KP_ENTER)) && this.allowEnterForDone()) {
            this.onDone();
            return true;
        }
        return false;
    }

    /** Escape cancels. */
    @Override
    public void onClose() {
        // Replaces the body's default of closing the window through the handler: Escape only calls
        // onCancel, and the window closes only if onCancel closes it.
        this.onCancel();
    }

}
