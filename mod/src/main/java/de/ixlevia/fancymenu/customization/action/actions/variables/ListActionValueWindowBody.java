/*
 * Builds the editor of a list action's value inside a window. Cancel, Done and an outside close
 * all go through one finish step. That step hands the serialized value or null to the callback
 * once and then closes the window. Subclasses add their cells with the list name and index
 * helpers, and they can block Done through allowDone and isIndexInputValid.
 */
package de.ixlevia.fancymenu.customization.action.actions.variables;

import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.customization.variables.VariableLists;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPCellWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.screen.CellScreen;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value editor of a list action: cells for the parts of the value, Cancel and Done. The
 * callback gets the serialized value on Done, or {@code null} when the editor is canceled or
 * closed.
 */
public abstract class ListActionValueWindowBody extends PiPCellWindowBody {

    /**
     * Used as both the smallest and the starting size of the window.
     */
    public static final int PIP_WINDOW_WIDTH = 420;
    public static final int PIP_WINDOW_HEIGHT = 400;

    @NotNull
    protected final Consumer<String> callback;
    /**
     * Null until addIndexCells runs. Without it, the index counts as valid.
     */
    @Nullable
    private CellScreen.TextInputCell indexCell;
    private boolean indexOptional = false;
    /**
     * Set by the first finish, so the callback runs once whichever of Cancel, Done or an outside
     * close comes first.
     */
    private boolean handled = false;

    protected ListActionValueWindowBody(@NotNull Component title, @NotNull Consumer<String> callback) {
        super(title);
        this.callback = callback;
    }

    /** Opens the editor in a window. */
    public static void openInWindow(@NotNull ListActionValueWindowBody body) {
        PiPWindow window = new PiPWindow(body.getTitle())
                .setScreen(body)
                .setIcon(MaterialIcons.EDIT)
                .setForceFancyMenuUiScale(true)
                .setMinSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT)
                .setSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        // The window opens centered. The null second argument is passed to openWindowCentered as
        // it is.
        PiPWindowHandler.INSTANCE.openWindowCentered(window, null);
    }

    /** The edited value. */
    @NotNull
    protected abstract String serialize();

    /** Whether Done may finish the editor with the current input. */
    public boolean allowDone() {
        return true;
    }

    @Override
    protected void onCancel() {
        this.finish(null);
    }

    @Override
    protected void onDone() {
        // When allowDone is false, Done does nothing and the window stays open.
        if (this.allowDone()) this.finish(this.serialize());
    }

    @Override
    public void onWindowClosedExternally() {
        this.finish(null);
    }

    private void finish(@Nullable String value) {
        if (this.handled) return;
        this.handled = true;
        this.callback.accept(value);
        // The callback runs before the window closes, so the value is stored while the editor
        // still exists.
        this.closeWindow();
    }

    /** A label and an input for the name of the list variable. */
    protected void addListNameCells(@NotNull String listName, @NotNull Consumer<String> listener) {
        this.addLabelCell(Component.translatable("fancymenu.actions.variables.list.edit.list_name"));
        // The listener gets every edit of the name.
        this.addTextInputCell(null, false, true).setText(listName).setEditListener(listener)
                .setTooltip(() -> UITooltip.of(Component.translatable("fancymenu.actions.variables.list.edit.list_name.desc")));
    }

    /**
     * A label and an input for an index.
     *
     * @param optional Whether an empty input is valid.
     */
    protected void addIndexCells(@NotNull Component label, @NotNull Component description, @NotNull String index, boolean optional, @NotNull Consumer<String> listener) {
        this.addLabelCell(label);
        // Stored for isIndexInputValid, which checks it against a blank input.
        this.indexOptional = optional;
        this.indexCell = this.addTextInputCell(null, false, true).setText(index).setEditListener(listener).setTooltip(() -> UITooltip.of(description));
    }

    /** Whether the index input is a whole number or holds placeholders (or, when optional, is empty). */
    protected boolean isIndexInputValid() {
        if (this.indexCell == null) return true;
        String index = this.indexCell.getText();
        // A blank input is valid only for an optional index.
        if (index.isBlank()) return this.indexOptional;
        // Text with placeholders is accepted, because the index can only be resolved when the
        // action runs.
        return (VariableLists.parseIndex(index) != null) || PlaceholderParser.containsPlaceholders(index);
    }

    /**
     * A line of text that shows a hint, in the error color for errors.
     */
    public static class HintCell extends CellScreen.RenderCell {

        @NotNull
        protected Component hint = Component.empty();
        protected boolean error = false;

        public HintCell() {
            // Rounded up, so a fractional text height never clips the line.
            this.height = (int) Math.ceil(UIBase.getUITextHeightNormal());
            this.selectable = false;
        }

        public void setHint(@NotNull Component hint, boolean error) {
            this.hint = hint;
            this.error = error;
        }

        @Override
        public void renderCell(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // The theme's error color for errors, otherwise its generic text color.
            UIBase.renderText(graphics, this.hint, this.x, this.y, (this.error ? UIBase.getUITheme().error_color : UIBase.getUITheme().ui_interface_generic_text_color).getColorInt());
        }

    }

}
