/*
 * A window body that lists every user variable from VariableHandler. Its buttons edit a list
 * variable, convert the selected variable between text and list, and close the window. Edits and
 * conversions run in separate dialogs whose callbacks write to VariableHandler at once and then
 * rebuild the rows from fresh snapshots. Rows hold snapshots, not live variables, so a change
 * shows only after it goes through VariableHandler and rebuildRows. When the body is closed, the
 * callback receives the current snapshots.
 */
package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The "Manage Variables" window: one row per user variable with its type, name and value. The
 * selected list variable opens in the {@link ListVariableEditorWindowBody}, and the selected
 * variable turns from text to list or back through the convert dialogs. What a dialog delivers is
 * written to the {@link VariableHandler} at once; Done hands the variables to the callback.
 */
public class ManageVariablesWindowBody extends PiPWindowBody {

    /**
     * Both the starting size and the minimum size of the window that openInWindow opens.
     */
    public static final int PIP_WINDOW_WIDTH = 480;
    public static final int PIP_WINDOW_HEIGHT = 340;

    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_GAP = 5;

    @NotNull
    private final Consumer<List<UserVariableSnapshot>> callback;
    protected final ScrollArea variablesScrollArea = new ScrollArea(0, 0, 0, 0);
    protected ExtendedButton editListButton;
    protected ExtendedButton convertButton;
    protected ExtendedButton doneButton;

    public ManageVariablesWindowBody(@NotNull Consumer<List<UserVariableSnapshot>> callback) {
        super(Component.translatable("fancymenu.overlay.menu_bar.variables.manage"));
        // A null callback is rejected here, at construction, not later when the window closes.
        this.callback = Objects.requireNonNull(callback);
        // Rows span the full width of the area instead of matching the widest row.
        this.variablesScrollArea.makeEntriesWidthOfArea = true;
        this.variablesScrollArea.makeAllEntriesWidthOfWidestEntry = false;
    }

    public static void openInWindow(@NotNull ManageVariablesWindowBody body) {
        // The window opens at the PiP size and cannot be made smaller than it.
        PiPWindow window = new PiPWindow(body.getTitle())
                .setScreen(body)
                .setIcon(MaterialIcons.DATA_OBJECT)
                .setForceFancyMenuUiScale(true)
                .setMinSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT)
                .setSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        PiPWindowHandler.INSTANCE.openWindowCentered(window, null);
    }

    /** The icon that stands for a variable type. */
    @NotNull
    public static MaterialIcon getTypeIcon(@NotNull VariableType type) {
        // Every type other than LIST gets the text icon.
        return (type == VariableType.LIST) ? MaterialIcons.FORMAT_LIST_BULLETED : MaterialIcons.TEXT_FIELDS;
    }

    /** The number of entries of a list, as shown next to it ("1 entry", "3 entries"). */
    @NotNull
    public static String getEntryCountText(int count) {
        // Only a count of exactly 1 takes the singular key; 0 and all other counts use the plural
        // one, with the count passed as the format argument.
        return I18n.get((count == 1) ? "fancymenu.overlay.menu_bar.variables.manage.entry_count.one" : "fancymenu.overlay.menu_bar.variables.manage.entry_count", count);
    }

    @Override
    protected void init() {
        boolean blur = UIBase.shouldBlur();
        this.variablesScrollArea.setSetupForBlurInterface(blur);
        this.editListButton = new ExtendedButton(0, 0, BUTTON_WIDTH, 20, Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list"), button -> this.editSelectedList());
        // Edit List is active only while a list variable is selected, Convert while any variable
        // is selected.
        this.editListButton.setIsActiveSupplier(consumes -> (this.getSelectedVariable() != null) && this.getSelectedVariable().isList());
        this.convertButton = new ExtendedButton(0, 0, BUTTON_WIDTH, 20, Component.translatable("fancymenu.overlay.menu_bar.variables.manage.convert"), button -> this.convertSelected());
        this.convertButton.setIsActiveSupplier(consumes -> this.getSelectedVariable() != null);
        // Done only closes the window; the callback runs from onScreenClosed.
        this.doneButton = new ExtendedButton(0, 0, BUTTON_WIDTH, 20, Component.translatable("fancymenu.common_components.done"), button -> this.closeWindow());
        for (ExtendedButton button : List.of(this.editListButton, this.convertButton, this.doneButton)) {
            this.addRenderableWidget(button);
            UIBase.applyDefaultWidgetSkinTo(button, blur);
        }
        this.addRenderableWidget(this.variablesScrollArea);
        this.updateLayout();
        this.rebuildRows();
    }

    private void updateLayout() {
        // Example with the 480 x 340 window: the buttons sit at y 300, and the scroll area spans x
        // 20 to 460 and y 20 to 295, leaving 5 px above the buttons.
        int buttonY = this.height - 20 - 20;
        this.variablesScrollArea.setX(20, true);
        this.variablesScrollArea.setY(20, true);
        this.variablesScrollArea.setWidth(this.width - 20 * 2, true);
        this.variablesScrollArea.setHeight(buttonY - BUTTON_GAP - 20, true);
        // Buttons, right-aligned: [Edit List][Convert][Done]
        int x = this.width - 20;
        // Works from the right edge leftwards, so Done ends up rightmost; with width 480, Done
        // sits at x 360, Convert at 255 and Edit List at 150.
        for (ExtendedButton button : new ExtendedButton[]{this.doneButton, this.convertButton, this.editListButton}) {
            x -= button.getWidth();
            button.setX(x);
            button.setY(buttonY);
            x -= BUTTON_GAP;
        }
    }

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The layout is computed again on every frame, so the controls follow any change of the
        // window size.
        this.updateLayout();
    }

    /** Lists the variables of the handler again; the selected one stays selected. */
    protected void rebuildRows() {
        // The selection is read before the entries are cleared and then matched again by name,
        // since the new rows hold new snapshots.
        UserVariableSnapshot selected = this.getSelectedVariable();
        this.variablesScrollArea.clearEntries();
        // Row height is the normal UI text height plus 8 px of padding, truncated to whole pixels.
        int rowHeight = (int) (UIBase.getUITextHeightNormal() + 8);
        for (UserVariableSnapshot variable : VariableHandler.getVariableSnapshots()) {
            VariableRow row = new VariableRow(this.variablesScrollArea, variable, rowHeight);
            this.variablesScrollArea.addEntry(row);
            if ((selected != null) && selected.name().equals(variable.name())) row.setSelected(true);
        }
        this.variablesScrollArea.updateEntries(null);
    }

    @Nullable
    protected UserVariableSnapshot getSelectedVariable() {
        // Returns the first selected variable row's snapshot, or null when none is selected.
        for (ScrollAreaEntry entry : this.variablesScrollArea.getEntries()) {
            if (entry.isSelected() && (entry instanceof VariableRow row)) return row.variable;
        }
        return null;
    }

    protected void editSelectedList() {
        UserVariableSnapshot variable = this.getSelectedVariable();
        if ((variable == null) || !variable.isList()) return;
        ListVariableEditorWindowBody.openInWindow(new ListVariableEditorWindowBody(variable.name(), variable.listEntries(), entries -> {
            // A null result means the editor delivered nothing, and the variable stays as it was.
            if (entries == null) return;
            // The list is written to VariableHandler before rebuildRows, which reads it back from
            // there.
            VariableHandler.setList(variable.name(), entries);
            this.rebuildRows();
        }), this.getWindow());
    }

    /** A text variable becomes a list, a list variable a text. */
    protected void convertSelected() {
        UserVariableSnapshot variable = this.getSelectedVariable();
        if (variable == null) return;
        if (variable.isList()) {
            ConvertVariableWindowBody.openInWindow(new ConvertListToTextWindowBody(variable.listEntries(), text -> {
                // The new text variable keeps the name and the reset-on-launch setting of the list
                // it replaces.
                if (text != null) this.replaceVariable(new UserVariableSnapshot(variable.name(), text, variable.resetOnLaunch()));
            }));
        } else {
            ConvertVariableWindowBody.openInWindow(new ConvertTextToListWindowBody(variable.value(), entries -> {
                // In the same way, the new list keeps the name and reset-on-launch setting of the
                // text it replaces.
                if (entries != null) this.replaceVariable(UserVariableSnapshot.ofList(variable.name(), entries, variable.resetOnLaunch()));
            }));
        }
    }

    private void replaceVariable(@NotNull UserVariableSnapshot replacement) {
        // The whole variable set is written back with only the variable of the same name swapped;
        // if no name matches, the set is written back unchanged.
        List<UserVariableSnapshot> variables = new ArrayList<>(VariableHandler.getVariableSnapshots());
        variables.replaceAll(variable -> variable.name().equals(replacement.name()) ? replacement : variable);
        VariableHandler.replaceVariables(variables);
        this.rebuildRows();
    }

    @Override
    public void onScreenClosed() {
        // Passes fresh snapshots from VariableHandler, so the callback sees every change made
        // while the window was open; there is nothing to discard, because each change was written
        // at once.
        this.callback.accept(VariableHandler.getVariableSnapshots());
    }

    /**
     * A variable: its type icon, then its name and its value (a text or the entry count of a list).
     */
    protected static class VariableRow extends VariableRowEntry {

        @NotNull
        protected final UserVariableSnapshot variable;

        protected VariableRow(@NotNull ScrollArea parent, @NotNull UserVariableSnapshot variable, float height) {
            super(parent, height);
            this.variable = variable;
        }

        @Override
        protected float getLeadingWidth() {
            // The leading column is exactly one icon wide.
            return getIconSize();
        }

        @Override
        protected void renderLeading(@NotNull GuiGraphicsExtractor graphics, float x, float entryCenterY) {
            renderIcon(graphics, getTypeIcon(this.variable.type()), x, entryCenterY, getSubtleIconColor());
        }

        @Override
        @NotNull
        protected List<Segment> buildSegments() {
            // Example: a list shows its name, " = " and its entry count text. An empty text shows
            // the empty-value label, and any other text shows its value.
            List<Segment> segments = new ArrayList<>();
            segments.add(new Segment(this.variable.name(), TextStyle.LABEL));
            segments.add(new Segment(" = ", TextStyle.MUTED));
            if (this.variable.isList()) {
                segments.add(new Segment(getEntryCountText(this.variable.listEntries().size()), TextStyle.MUTED));
            } else if (this.variable.value().isEmpty()) {
                segments.add(new Segment(I18n.get("fancymenu.overlay.menu_bar.variables.manage.empty_value"), TextStyle.MUTED));
            } else {
                // Only non-empty text values get the value style.
                addSingleLineSegments(segments, this.variable.value(), TextStyle.VALUE);
            }
            return segments;
        }

        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
        }

    }

}
