/*
 * Stages edits to a list of strings and hands the result to a caller-supplied callback: a copy of
 * the entries on Done, or null on cancel or close. Every change goes through the ListEntriesDraft
 * first. The scroll area's rows are then rebuilt from the draft by rebuildRows, and selectEntry
 * restores the selection. Mouse, key and character handlers act as a dispatcher: an open inline
 * edit box takes input first, then the right-click menu, then the search bar and the row
 * shortcuts. Several groups of fields are shared between handlers and rendering: the inline edit
 * fields, the drag fields and contextMenuTargetIndex. The resultHandled and skipCloseWarning flags
 * make Done, Cancel and window closing agree on a single result and a single confirmation.
 */
package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.util.input.InputUtils;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.gui.GuiGraphics;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import de.ixlevia.fancymenu.util.rendering.ui.cursor.CursorHandler;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.screen.CellScreen;
import de.ixlevia.fancymenu.util.rendering.ui.screen.InitialWidgetFocusScreen;
import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import de.ixlevia.fancymenu.util.rendering.ui.widget.editbox.ExtendedEditBox;
import de.ixlevia.konkrete.input.MouseInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * List Variable editor window ("Edit list") opened from {@link ManageVariablesWindowBody}.
 *
 * <p>All changes go into a {@link ListEntriesDraft}; the result callback only receives the entries
 * when "Done" is pressed. Cancel, ESC or closing the window with unsaved changes asks for
 * confirmation first. The draft also carries the Undo/Redo history.</p>
 *
 * <p>Entry row interaction:</p>
 * <ul>
 *   <li>select: left click, Up, Down</li>
 *   <li>inline edit: double click or Enter on the selected row; Enter applies, ESC discards,
 *   Shift+Enter opens the value in the Text Editor</li>
 *   <li>add: the "Add entry" row, the context menu or Enter on the add row</li>
 *   <li>move: context menu, drag and drop or Alt + Up/Down (disabled while a search is active)</li>
 *   <li>search bar above the rows: text filter, entry indices stay the real draft indices</li>
 *   <li>right-click context menu under the mouse: right-clicking a row selects and targets it</li>
 *   <li>edit as text: everything in one Text Editor dialog, one entry per line, only available
 *   if no entry contains a line break</li>
 * </ul>
 */
public class ListVariableEditorWindowBody extends PiPWindowBody implements InitialWidgetFocusScreen {

    /**
     * openInWindow uses these as both the initial and the minimum window size, so the editor can
     * never be shrunk below 640 by 420.
     */
    public static final int PIP_WINDOW_WIDTH = 640;
    public static final int PIP_WINDOW_HEIGHT = 420;

    /**
     * getRowHeight adds the text height, twice the outer padding and twice the border, so each row
     * is the normal text height plus 8 px.
     */
    private static final int LIST_ENTRY_TOP_DOWN_BORDER = 1;
    private static final int LIST_ENTRY_OUTER_PADDING = 3;
    /**
     * Height of the transparent, non-selectable spacer that rebuildRows always adds as the first
     * entry of the scroll area.
     */
    private static final int LIST_TOP_SPACER_HEIGHT = 5;
    /**
     * Horizontal gap that updateLayout leaves after each button while placing them from right to
     * left.
     */
    private static final int BUTTON_GAP = 5;
    /**
     * getButtonWidth returns max(80, label width + 20). For example, a 45 px label gives 80, and a
     * 70 px label gives 90.
     */
    private static final int BUTTON_MIN_WIDTH = 80;
    private static final int BUTTON_LABEL_PADDING = 20;
    /**
     * Window for double clicks in onEntryRowClicked. The check is inclusive, so a second click
     * exactly 500 ms later still counts.
     */
    private static final long DOUBLE_CLICK_TIME_MS = 500L;
    /** Movement threshold, below this a press still counts as a single click (not a drag). */
    private static final double DRAG_START_DISTANCE = 3D;
    /** Top/bottom edge (in px) that triggers auto scrolling while dragging. */
    private static final float DRAG_AUTO_SCROLL_EDGE = 8F;

    /**
     * The only place entries live. Rows are rebuilt from it, undo and redo are taken from its
     * history, and onDone passes a copy of its entries to the callback.
     */
    @NotNull
    private final ListEntriesDraft draft;
    @NotNull
    private final Consumer<List<String>> callback; // entries as staged at Done or null on cancel
    /**
     * Set once the callback has received a value. onDone and closeWithoutResult return early when
     * it is set, so a later close does not also send null.
     */
    private boolean resultHandled = false;
    /** Set right before the window closes on Done / confirmed Cancel, so the window's
     * close check does not ask a second time. */
    private boolean skipCloseWarning = false;

    /**
     * After rebuildRows it holds, in order: the top spacer, one EntryRow per entry that passes the
     * search, an optional pending add row at its insert position, and the AddEntryRow at the end.
     */
    protected ScrollArea entriesScrollArea = new ScrollArea(0, 0, 0, 0);
    protected ExtendedEditBox searchBar;
    protected ExtendedButton editAsTextButton;
    protected ExtendedButton cancelButton;
    protected ExtendedButton doneButton;

    /**
     * Replaced by a fresh instance on every updateRightClickContextMenu call. Its click actions
     * read contextMenuTargetIndex at the moment they run.
     */
    protected ContextMenu rightClickContextMenu;
    /**
     * Position the menu was last opened at. The value is NaN until the first open, and in that
     * case openRightClickContextMenuAtMouse uses the live mouse position even when asked to keep
     * the old one.
     */
    protected float rightClickContextMenuLastOpenX = Float.NaN;
    protected float rightClickContextMenuLastOpenY = Float.NaN;
    /**
     * Draft index the menu actions apply to. It is -1 when the menu was opened over empty space,
     * the border or the AddEntryRow, and closeRightClickContextMenu resets it to -1.
     */
    private int contextMenuTargetIndex = -1;

    /**
     * Cached value of ListEntriesDraft.canEditAsText, recomputed only in rebuildRows. Both the
     * button and the menu entry read it for their active state and tooltip.
     */
    private boolean canEditAsText;
    /**
     * Width of the index column shared by EntryRow and AddEntryRow. indexGutterDigits records the
     * digit count this width was computed for, and -1 forces updateIndexGutter to recompute it.
     */
    private float indexGutterWidth = 0f;
    private int indexGutterDigits = -1;

    // Inline edit / add state (inlineEditIndex refers to the draft entry index, or to the insert
    // position while inlineEditIsNew is true)
    @Nullable
    private ExtendedEditBox inlineEditBox;
    /**
     * While inlineEditIsNew is true, this is the insert position, clamped to 0..draft size.
     * Otherwise it is the draft index being edited. It is -1 when no edit is open.
     */
    private int inlineEditIndex = -1;
    private boolean inlineEditIsNew = false;
    /**
     * Value the entry had when its inline edit began, or "" for an add. hasUnsavedChanges compares
     * the box text against it.
     */
    @NotNull
    private String inlineEditOriginal = "";
    /**
     * Draft index that was selected when startInlineAdd ran, or -1. It is stored with the insert
     * in the draft's history and restored as the selection when the add is discarded.
     */
    private int selectionBeforeAdd = -1;

    // Double click tracking
    private int lastClickedIndex = -1;
    /**
     * Together with lastClickedIndex, this detects a double click. Both are compared against the
     * draft index, not the row object, so they survive row rebuilds.
     */
    private long lastClickTime = 0L;

    // Drag and drop of entries (index refers to the draft)
    private int pressedEntryIndex = -1;
    /**
     * Mouse position of the press. method_25403 starts a drag only once the pointer has moved at
     * least DRAG_START_DISTANCE away from here.
     */
    private double pressX;
    private double pressY;
    /**
     * True only between a drag start in method_25403 and the release in method_25406, or until
     * resetDrag runs. While it is true, renderBody auto-scrolls and refreshes dropSlot every
     * frame.
     */
    private boolean dragging = false;
    /** Insertion slot while dragging: entries with a row index >= the slot are moved down,
     * "end of list" is allowed (value equal to the draft size). Move target = slot - 1 if slot > from. */
    private int dropSlot = -1;

    /**
     * requireNonNull makes a null name or callback fail here, at construction, rather than later
     * on Done.
     */
    public ListVariableEditorWindowBody(@NotNull String variableName, @NotNull List<String> entries, @NotNull Consumer<List<String>> callback) {
        super(class_2561.method_43469("fancymenu.overlay.menu_bar.variables.manage.edit_list.title", Objects.requireNonNull(variableName)));
        this.draft = new ListEntriesDraft(entries);
        this.callback = Objects.requireNonNull(callback);
        // ESC is handled by the editor itself: it ends inline edits and asks for discard
        // confirmation if there are unsaved changes.
        this.setAllowCloseOnEsc(false);
        // Rows are stretched to the width of the area rather than to the widest row, so the
        // trailing drag icon lines up at the right edge.
        entriesScrollArea.makeEntriesWidthOfArea = true;
        entriesScrollArea.makeAllEntriesWidthOfWidestEntry = false;
    }

    /**
     * Opens the editor in its own {@link PiPWindow}.
     */
    @NotNull
    public static PiPWindow openInWindow(@NotNull ListVariableEditorWindowBody screen, @Nullable PiPWindow parentWindow) {
        // The window is opened centered against parentWindow, which may be null. Its size and
        // minimum size are both set to the constants above, so it can only be enlarged.
        PiPWindow window = new PiPWindow(screen.method_25440())
                .setScreen(screen)
                .setIcon(ManageVariablesWindowBody.getTypeIcon(VariableType.LIST))
                .setForceFancyMenuUiScale(true)
                .setMinSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT)
                .setSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        PiPWindowHandler.INSTANCE.openWindowCentered(window, parentWindow);
        return window;
    }

    @Override
    protected void method_25426() {
        // The blur flag is read once and passed to the scroll area and to every widget created
        // below, so all of them share one skin.
        boolean blur = UIBase.shouldBlur();
        this.entriesScrollArea.setSetupForBlurInterface(blur);
        // Recreates the context menu, and reopens it only if the previous instance was open, so a
        // widget rebuild does not lose an open menu.
        this.updateRightClickContextMenu(false);

        String oldSearch = (this.searchBar != null) ? this.searchBar.method_1882() : "";
        this.searchBar = new ExtendedEditBox(class_310.method_1551().field_1772, 21, this.getLabeledContentTop() + 1, 200, 18, class_2561.method_43473());
        this.searchBar.setHintFancyMenu(consumes -> class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.search"));
        // The restored text is set before the responder below is registered, so restoring it does
        // not trigger onSearchChanged.
        this.searchBar.method_1852(oldSearch); // keep the filter on resize rebuilds
        // Every change to the search text saves any inline edit, cancels a pending drag and
        // rebuilds the rows without restoring the scroll position.
        this.searchBar.method_1863(s -> this.onSearchChanged());
        this.method_37063(this.searchBar);
        UIBase.applyDefaultWidgetSkinTo(this.searchBar, blur);

        // The search bar receives the initial focus. renderBody applies it through
        // performInitialWidgetFocusActionInRender.
        this.setupInitialFocusWidget(this, this.searchBar);

        class_2561 doneLabel = class_2561.method_43471("fancymenu.common_components.done");
        class_2561 cancelLabel = class_2561.method_43471("fancymenu.common_components.cancel");
        class_2561 editAsTextLabel = class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text");
        // Done and Cancel share the wider of their two computed widths, so they are always the
        // same size.
        int doneCancelWidth = Math.max(getButtonWidth(doneLabel), getButtonWidth(cancelLabel));

        this.doneButton = new ExtendedButton(0, 0, doneCancelWidth, 20, doneLabel, (button) -> this.onDone());
        this.cancelButton = new ExtendedButton(0, 0, doneCancelWidth, 20, cancelLabel, (button) -> this.requestCancel());
        this.editAsTextButton = new ExtendedButton(0, 0, getButtonWidth(editAsTextLabel), 20, editAsTextLabel, (button) -> this.openEditAsText());
        // The active state is queried from canEditAsText each time, so the button follows
        // rebuildRows without being recreated.
        this.editAsTextButton.setIsActiveSupplier(consumes -> this.canEditAsText);
        this.editAsTextButton.setUITooltipSupplier(consumes -> UITooltip.of(class_2561.method_43471(this.canEditAsText
                ? "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text.desc"
                : "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text.unavailable")));
        // The three buttons are taken out of navigation, so Tab and the arrow keys stay with the
        // search bar and the rows in method_25404.
        for (ExtendedButton b : List.of(this.editAsTextButton, this.cancelButton, this.doneButton)) {
            b.setNavigatable(false);
            this.method_37063(b);
            UIBase.applyDefaultWidgetSkinTo(b, blur);
        }

        // Layout runs once the buttons exist, because the search bar width depends on where the
        // leftmost button ends up.
        this.updateLayout();

        this.method_37063(this.entriesScrollArea);
        // Passing true keeps the previous scroll value, so rebuilding the widgets does not jump
        // the list back to the top.
        this.rebuildRows(true);
    }

    private static int getButtonWidth(@NotNull class_2561 label) {
        return Math.max(BUTTON_MIN_WIDTH, (int) UIBase.getUITextWidthNormal(label) + BUTTON_LABEL_PADDING);
    }

    /**
     * Runs on every renderBody, so the layout always follows the current window size. The list
     * gets 20 px side margins, starts 25 px below the label top and keeps 20 px free at the
     * bottom. For example, a width of 640 gives a 600 px wide area at x 20.
     */
    private void updateLayout() {
        int labelTop = this.getLabeledContentTop();
        this.entriesScrollArea.setWidth(this.field_22789 - 40, true);
        this.entriesScrollArea.setHeight(this.field_22790 - labelTop - 25 - 20, true);
        this.entriesScrollArea.setX(20F, true);
        this.entriesScrollArea.setY(labelTop + 25, true);

        // The buttons sit 25 px above the bordered top of the list, but never higher than y 20.
        int buttonY = Math.max(20, (int) (this.entriesScrollArea.getYWithBorder() - 20F - 5F));
        int buttonX = this.field_22789 - 20;
        // The buttons are placed right to left from width − 20: Done first, then Cancel, then Edit
        // as text. Example with width 640, Done and Cancel at 80 and Edit at 100: Done lands at
        // 540, Cancel at 455, Edit at 350, and buttonX ends at 345.
        for (ExtendedButton b : new ExtendedButton[]{this.doneButton, this.cancelButton, this.editAsTextButton}) {
            if (b == null) continue;
            buttonX -= b.method_25368();
            b.setX(buttonX);
            b.setY(buttonY);
            buttonX -= BUTTON_GAP;
        }

        // The search bar stretches up to the button row
        if (this.searchBar != null) {
            int searchX = 21;
            this.searchBar.method_16872(searchX);
            this.searchBar.setY(labelTop + 1);
            // The search bar spans from x 21 up to the gap before the leftmost button, with a
            // floor of 100 px. In the example above it is 345 − 21 = 324 px wide.
            this.searchBar.method_25358(Math.max(100, buttonX - searchX));
        }
    }

    /**
     * Registers the close check on each window this body is attached to. Without it, closing the
     * window would bypass the discard confirmation.
     */
    @Override
    public void setWindow(@Nullable PiPWindow window) {
        // Closing the window asks for confirmation if there are unsaved changes.
        // skipCloseWarning lets the window close on Done/Cancel without asking a second time.
        if (window != null) {
            window.setCloseWindowCheck((w, decision) -> {
                // The flag is consumed when it lets a close through, so any later close asks
                // again.
                if (this.skipCloseWarning) {
                    this.skipCloseWarning = false;
                    decision.supply(true);
                } else {
                    // The close decision waits for confirmDiscardChanges. That answers true at
                    // once when nothing is unsaved, and otherwise after the warning dialog.
                    this.confirmDiscardChanges(decision::supply);
                }
            });
        }
        super.setWindow(window);
    }

    /**
     * Screen close and external window close both end in closeWithoutResult, so the callback gets
     * null unless Done or Cancel already answered.
     */
    @Override
    public void onScreenClosed() {
        this.closeWithoutResult();
    }

    @Override
    public void onWindowClosedExternally() {
        this.closeWithoutResult();
    }

    /**
     * The menu is closed even when a result was already sent. The null result is sent only if
     * resultHandled was still false.
     */
    private void closeWithoutResult() {
        this.closeRightClickContextMenu();
        if (this.resultHandled) return;
        this.resultHandled = true;
        this.callback.accept(null);
    }

    /**
     * An open inline edit is saved first, so text still in the box is part of the result.
     * skipCloseWarning is set before closeWindow, so the close check passes without showing the
     * dialog.
     */
    protected void onDone() {
        if (this.resultHandled) return;
        this.finishInlineEdit(true, false);
        this.closeRightClickContextMenu();
        this.resultHandled = true;
        this.skipCloseWarning = true;
        // List.copyOf gives the callback an unmodifiable list that later draft changes cannot
        // affect.
        this.callback.accept(List.copyOf(this.draft.getEntries()));
        this.closeWindow();
    }

    /**
     * A "no" answer does nothing: the window stays open and the draft and any inline edit are left
     * untouched. Text typed in an open box counts as unsaved through hasUnsavedChanges.
     */
    protected void requestCancel() {
        this.confirmDiscardChanges(doQuit -> {
            if (doQuit) {
                this.closeRightClickContextMenu();
                this.resultHandled = true;
                this.skipCloseWarning = true;
                this.callback.accept(null);
                this.closeWindow();
            }
        });
    }

    /**
     * The parameter shadows the callback field. Here it is the yes/no decision consumer, not the
     * result callback.
     */
    private void confirmDiscardChanges(@NotNull Consumer<Boolean> callback) {
        if (!this.hasUnsavedChanges()) {
            callback.accept(true);
        } else {
            Dialogs.openMessageWithCallback(class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.cancel_warning"), MessageDialogStyle.WARNING, callback);
        }
    }

    /**
     * For an add, any non-empty box text counts as unsaved. For an edit, only text that differs
     * from the original counts, so typing "a" back over an original "a" is not a change.
     */
    private boolean hasUnsavedChanges() {
        if (this.draft.isChanged()) return true;
        if (this.inlineEditBox == null) return false;
        String current = this.inlineEditBox.method_1882();
        return this.inlineEditIsNew ? !current.isEmpty() : !current.equals(this.inlineEditOriginal);
    }

    // ---------------------------------------------------------------------------------------------
    // Right-click context menu (under the mouse)
    // ---------------------------------------------------------------------------------------------

    protected void updateRightClickContextMenu(boolean reopen) {
        // The menu is rebuilt from scratch each time. Entries gated by hasContextMenuTarget are
        // hidden when the menu targets nothing, while Copy stays visible but inactive and Paste is
        // always usable.
        boolean previouslyOpen = this.rightClickContextMenu != null && this.rightClickContextMenu.isOpen();
        if (this.rightClickContextMenu != null) this.rightClickContextMenu.closeMenu();
        this.rightClickContextMenu = new ContextMenu();

        this.rightClickContextMenu.addClickableEntry("add_entry", class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.add_entry"), (menu, entry) -> {
            // The target is read into a local before closeMenuChain, and the action then uses that
            // captured index.
            int targetIndex = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            // The new entry goes directly below the target. With no target it goes to the end. For
            // example, target 2 opens the add row at 3, and no target on a 5-entry list opens it
            // at 5.
            this.startInlineAdd((targetIndex >= 0) ? (targetIndex + 1) : this.draft.size());
        }).setTooltipSupplier((menu, entry) -> UITooltip.of(class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.add_entry.desc")))
                .setIcon(MaterialIcons.ADD);
        this.rightClickContextMenu.addSeparatorEntry("separator_after_add").addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget());

        this.rightClickContextMenu.addClickableEntry("edit_entry", class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_entry"), (menu, entry) -> {
            int targetIndex = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.startInlineEdit(targetIndex);
        }).addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget())
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.editor.shortcuts.enter"))
                .setIcon(MaterialIcons.EDIT);

        this.rightClickContextMenu.addClickableEntry("edit_entry_in_text_editor", class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_in_text_editor"), (menu, entry) -> {
            int targetIndex = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            // The index is checked again, since the draft may have changed after the menu opened.
            if (this.isValidEntryIndex(targetIndex)) this.openEntryTextEditor(targetIndex, this.draft.get(targetIndex), false);
        }).addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget())
                .setTooltipSupplier((menu, entry) -> UITooltip.of(class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_in_text_editor.desc")))
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.shortcuts.shift_enter"))
                .setIcon(MaterialIcons.EDIT_NOTE);

        this.rightClickContextMenu.addClickableEntry("duplicate_entry", class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.duplicate_entry"), (menu, entry) -> {
            int targetIndex = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.duplicateEntry(targetIndex);
        }).addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget())
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.shortcuts.duplicate"))
                .setIcon(MaterialIcons.LIBRARY_ADD);

        this.rightClickContextMenu.addClickableEntry("delete_entry", class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.delete_entry"), (menu, entry) -> {
            int targetIndex = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.deleteEntry(targetIndex);
        }).addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget())
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.editor.shortcuts.delete"))
                .setIcon(MaterialIcons.DELETE);

        this.rightClickContextMenu.addSeparatorEntry("separator_before_move").addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget());

        // Moving does not close the menu, and moveEntry shifts contextMenuTargetIndex along, so
        // repeated clicks keep moving the same entry. The entry is active only when reordering is
        // allowed and the target is not the first entry.
        this.rightClickContextMenu.addClickableEntry("move_entry_up", class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.move_up"), (menu, entry) -> this.moveEntry(this.contextMenuTargetIndex, true))
                .addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget())
                .addIsActiveSupplier((menu, entry) -> this.canReorder() && (this.contextMenuTargetIndex > 0))
                .setTooltipSupplier((menu, entry) -> this.getReorderTooltip())
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.shortcuts.alt_up"))
                .setIcon(MaterialIcons.ARROW_UPWARD);
        // Active only when an entry exists below the target, so the last entry cannot move down.
        this.rightClickContextMenu.addClickableEntry("move_entry_down", class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.move_down"), (menu, entry) -> this.moveEntry(this.contextMenuTargetIndex, false))
                .addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget())
                .addIsActiveSupplier((menu, entry) -> this.canReorder() && this.isValidEntryIndex(this.contextMenuTargetIndex + 1))
                .setTooltipSupplier((menu, entry) -> this.getReorderTooltip())
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.shortcuts.alt_down"))
                .setIcon(MaterialIcons.ARROW_DOWNWARD);

        this.rightClickContextMenu.addSeparatorEntry("separator_before_copy_paste");
        this.rightClickContextMenu.addClickableEntry("copy_entry", class_2561.method_43471("fancymenu.editor.edit.copy"), (menu, entry) -> {
            int targetIndex = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.copyEntry(targetIndex);
        }).addIsActiveSupplier((menu, entry) -> this.hasContextMenuTarget())
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.editor.shortcuts.copy"))
                .setIcon(MaterialIcons.CONTENT_COPY);
        this.rightClickContextMenu.addClickableEntry("paste_entry", class_2561.method_43471("fancymenu.editor.edit.paste"), (menu, entry) -> {
            int targetIndex = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            // pasteEntry appends when the target is -1, so Paste also works when the menu was
            // opened over empty space.
            this.pasteEntry(targetIndex);
        }).setTooltipSupplier((menu, entry) -> UITooltip.of(class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.paste.desc")))
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.editor.shortcuts.paste"))
                .setIcon(MaterialIcons.CONTENT_PASTE);

        this.rightClickContextMenu.addSeparatorEntry("separator_after_copy_paste");

        // Undo/redo keep the menu open and rebuild it at the same position
        this.rightClickContextMenu.addClickableEntry("undo", class_2561.method_43471("fancymenu.editor.edit.undo"), (menu, entry) -> {
            // On success the menu is rebuilt and reopened at its stored position without
            // animation, so the active states of Undo and Redo refresh. On failure it stays as it
            // was.
            if (this.undo()) this.updateRightClickContextMenu(true);
        }).addIsActiveSupplier((menu, entry) -> this.draft.canUndo())
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.editor.shortcuts.undo"))
                .setIcon(MaterialIcons.UNDO);
        this.rightClickContextMenu.addClickableEntry("redo", class_2561.method_43471("fancymenu.editor.edit.redo"), (menu, entry) -> {
            if (this.redo()) this.updateRightClickContextMenu(true);
        }).addIsActiveSupplier((menu, entry) -> this.draft.canRedo())
                .setShortcutTextSupplier((menu, entry) -> class_2561.method_43471("fancymenu.editor.shortcuts.redo"))
                .setIcon(MaterialIcons.REDO);

        this.rightClickContextMenu.addSeparatorEntry("separator_before_edit_as_text");

        this.rightClickContextMenu.addClickableEntry("edit_as_text", class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text"), (menu, entry) -> {
            menu.closeMenuChain();
            this.openEditAsText();
        }).addIsActiveSupplier((menu, entry) -> this.canEditAsText)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(class_2561.method_43471(this.canEditAsText
                        ? "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text.desc"
                        : "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text.unavailable")))
                .setIcon(MaterialIcons.NOTES);

        // A menu that was open before this rebuild, or one that the caller asks to reopen, is
        // opened again at its last position with the open animation suppressed.
        if (reopen || previouslyOpen) {
            this.openRightClickContextMenuAtMouse(true);
        }
    }

    /**
     * Returns null when no search is active, so the move entries show no tooltip in that case.
     */
    @Nullable
    private UITooltip getReorderTooltip() {
        return this.isSearching() ? UITooltip.of(class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.reorder_while_searching")) : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------------------------------

    @Override
    public void renderBody(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Focus, layout and the index gutter are refreshed every frame, before anything is drawn.
        this.performInitialWidgetFocusActionInRender();
        this.updateLayout();
        this.updateIndexGutter();

        // Keep auto scrolling and the drop slot updated while dragging
        if (this.dragging) {
            this.autoScrollWhileDragging(mouseY);
            // Entry positions are refreshed after the auto-scroll so that computeDropSlot reads
            // the row Y values for the new scroll position.
            this.entriesScrollArea.updateEntries(null);
            this.dropSlot = this.computeDropSlot(mouseY);
        }

        // The "Entries" label and the count are drawn just above the search bar. The count is
        // right-aligned to the 20 px margin.
        int labelTop = (this.searchBar != null) ? this.searchBar.getY() : (this.getLabeledContentTop() + 1);
        float labelY = labelTop - UIBase.getUITextHeightNormal() - UIBase.getAreaLabelVerticalPadding();
        int labelColor = UIBase.shouldBlur() ? UIBase.getUITheme().ui_blur_interface_generic_text_color.getColorInt() : UIBase.getUITheme().ui_interface_generic_text_color.getColorInt();
        UIBase.renderText(graphics, class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.entries"), 20F, labelY, labelColor);
        String countText = ManageVariablesWindowBody.getEntryCountText(this.draft.size());
        UIBase.renderText(graphics, countText, this.field_22789 - 20 - UIBase.getUITextWidth(countText), labelY, VariableRowEntry.TextStyle.MUTED.getColor());
    }

    /**
     * Draws what must appear above the rows: the empty or no-results hint, the drop line while
     * dragging, and the inline edit box. The box is not a child widget, so it is positioned and
     * drawn here each frame.
     */
    @Override
    public void renderLateBody(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        ScrollArea area = this.entriesScrollArea;
        // A pending add row is an EntryRow too, so the hint is hidden while an add is open even
        // when the list is empty.
        if (!this.hasEntryRows()) {
            class_2561 hint = class_2561.method_43471(this.isSearching()
                    ? "fancymenu.overlay.menu_bar.variables.manage.edit_list.no_search_results"
                    : "fancymenu.overlay.menu_bar.variables.manage.edit_list.empty_hint");
            float hintW = UIBase.getUITextWidthNormal(hint);
            float hintX = area.getInnerX() + (area.getInnerWidth() / 2F) - (hintW / 2F);
            float hintY = area.getInnerY() + (area.getInnerHeight() / 2F) - (UIBase.getUITextHeightNormal() / 2F);
            UIBase.renderText(graphics, hint, hintX, hintY, VariableRowEntry.TextStyle.MUTED.getColor());
        }

        if (this.dragging) this.renderDropIndicator(graphics);

        ExtendedEditBox box = this.inlineEditBox;
        if (box != null) {
            EntryRow row = this.findEditedRow();
            // No row matches the open edit, so the box is closed without saving instead of being
            // drawn at a stale position.
            if (row == null) {
                // The edited row is gone, close the edit box without saving
                this.finishInlineEdit(false, false);
            } else {
                // The box starts 3 px left of the row text and 1 px below the row top. It is 2 px
                // shorter than the row and at least 20 px wide.
                box.method_16872((int) row.getTextX() - 3);
                box.setY((int) row.getY() + 1);
                box.method_25358(Math.max(20, (int) (row.getTextEndX() - row.getTextX()) + 3));
                box.setHeight((int) row.getHeight() - 2);
                // The scissor clips the box to the inner list area, so a row that is partly
                // scrolled out does not draw its box over the labels or buttons.
                graphics.enableScissor((int) area.getInnerX(), (int) area.getInnerY(), (int) (area.getInnerX() + area.getInnerWidth()), (int) (area.getInnerY() + area.getInnerHeight()));
                box.render(graphics, mouseX, mouseY, partialTicks);
                graphics.disableScissor();
                if (box.method_25405(mouseX, mouseY)) CursorHandler.setClientTickCursor(CursorHandler.CURSOR_WRITING);
            }
        }
    }

    @Override
    public void renderBackground(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    /**
     * The highest shown index counts the pending add row. For example, 10 entries plus an open add
     * give 10, which has 2 digits. The width is recomputed only when the digit count changes, and
     * an empty list gives 0.
     */
    private void updateIndexGutter() {
        int maxIndex = Math.max(0, this.draft.size() - 1 + (this.inlineEditIsNew ? 1 : 0));
        int digits = String.valueOf(maxIndex).length();
        if (digits != this.indexGutterDigits) {
            this.indexGutterDigits = digits;
            this.indexGutterWidth = VariableRowEntry.getIndexColumnWidth(maxIndex);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Rows
    // ---------------------------------------------------------------------------------------------

    private boolean isSearching() {
        // A filter made only of whitespace counts as no search, so reordering stays enabled.
        return this.searchBar != null && !this.searchBar.method_1882().isBlank();
    }

    /**
     * Any edit is saved before the rows are filtered again, because the row being edited could
     * disappear from the view.
     */
    private void onSearchChanged() {
        this.finishInlineEdit(true, false);
        this.resetDrag();
        this.rebuildRows(false);
    }

    /**
     * The scroll value is read before the entries are cleared and restored only when keepScroll is
     * true. canEditAsText and the gutter are refreshed because the draft may have changed.
     */
    protected void rebuildRows(boolean keepScroll) {
        float scroll = this.entriesScrollArea.verticalScrollBar.getScroll();

        this.canEditAsText = ListEntriesDraft.canEditAsText(this.draft.getEntries());
        this.indexGutterDigits = -1;
        this.entriesScrollArea.clearEntries();

        // Small spacer above the first row
        CellScreen.SpacerScrollAreaEntry topSpacer = new CellScreen.SpacerScrollAreaEntry(this.entriesScrollArea, LIST_TOP_SPACER_HEIGHT);
        topSpacer.setSelectable(false);
        topSpacer.selectOnClick = false;
        topSpacer.setPlayClickSound(false);
        topSpacer.setBackgroundColorNormal(() -> DrawableColor.FULLY_TRANSPARENT);
        topSpacer.setBackgroundColorHover(() -> DrawableColor.FULLY_TRANSPARENT);
        this.entriesScrollArea.addEntry(topSpacer);

        // Matching is a case-insensitive substring test with Locale.ROOT. The pending add row is
        // never filtered out.
        String search = this.isSearching() ? this.searchBar.method_1882().toLowerCase(Locale.ROOT) : null;
        int draftSize = this.draft.size();
        int rowHeight = this.getRowHeight();
        // The loop runs to draftSize inclusive, so an add row at the end of the list still gets
        // placed before the break.
        for (int i = 0; i <= draftSize; i++) {
            // The add row sits at the insert position, before the entry it inserts in front of
            if (this.inlineEditIsNew && (i == this.inlineEditIndex)) {
                this.entriesScrollArea.addEntry(new EntryRow(this.entriesScrollArea, -1, i, "", rowHeight));
            }
            if (i >= draftSize) break;
            String rowEntry = this.draft.get(i);
            // The search filter is a view filter only – indices stay the real draft indices
            if ((search == null) || rowEntry.toLowerCase(Locale.ROOT).contains(search)) {
                // Rows after the add position show the number they will get once saved
                int displayIndex = (this.inlineEditIsNew && (i >= this.inlineEditIndex)) ? (i + 1) : i;
                this.entriesScrollArea.addEntry(new EntryRow(this.entriesScrollArea, i, displayIndex, rowEntry, rowHeight));
            }
        }
        // The add row is always last, also while searching, so Enter or a click on it still
        // appends.
        this.entriesScrollArea.addEntry(new AddEntryRow(this.entriesScrollArea, rowHeight));

        if (keepScroll) this.entriesScrollArea.verticalScrollBar.setScroll(scroll);
        this.entriesScrollArea.updateEntries(null);
    }

    /**
     * With a text height of 9, for instance, this gives 9 + 6 + 2 = 17 px.
     */
    protected int getRowHeight() {
        return (int) (UIBase.getUITextHeightNormal() + (LIST_ENTRY_OUTER_PADDING * 2) + (LIST_ENTRY_TOP_DOWN_BORDER * 2));
    }

    /**
     * The pending add row counts as well, since it is an EntryRow.
     */
    private boolean hasEntryRows() {
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if (e instanceof EntryRow) return true;
        }
        return false;
    }

    /**
     * Returns null for negative indices, so it never matches the pending add row. It also returns
     * null for entries hidden by the search filter.
     */
    @Nullable
    private EntryRow findEntryRow(int draftIndex) {
        if (draftIndex < 0) return null;
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if ((e instanceof EntryRow row) && (row.entryIndex == draftIndex)) return row;
        }
        return null;
    }

    /**
     * For an add, the row with a negative index is the edited one. For an edit, the row with the
     * matching draft index is.
     */
    @Nullable
    private EntryRow findEditedRow() {
        if (this.inlineEditBox == null) return null;
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if ((e instanceof EntryRow row) && (this.inlineEditIsNew ? row.isNew() : (row.entryIndex == this.inlineEditIndex))) return row;
        }
        return null;
    }

    /**
     * The rows currently visible in row-index order (the top spacer and the pending add row not included).
     * This is the keyboard navigation index space: index 0 is the search bar,
     * then one index per row here.
     */
    @NotNull
    private List<ScrollAreaEntry> getNavigableRows() {
        // The AddEntryRow is included, so keyboard navigation can reach it. The pending add row is
        // left out.
        List<ScrollAreaEntry> rows = new ArrayList<>();
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if (((e instanceof EntryRow row) && !row.isNew()) || (e instanceof AddEntryRow)) rows.add(e);
        }
        return rows;
    }

    /**
     * Returns the first selected entry in scroll-area order, or null.
     */
    @Nullable
    private ScrollAreaEntry getSelectedRow() {
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if (e.isSelected()) return e;
        }
        return null;
    }

    /**
     * Returns -1 when nothing is selected or when the AddEntryRow is selected. Callers rely on
     * this to skip entry-only shortcuts.
     */
    private int getSelectedEntryIndex() {
        return (this.getSelectedRow() instanceof EntryRow row) ? row.entryIndex : -1;
    }

    /**
     * Checks against the current draft size, so an index captured earlier may fail after a delete,
     * undo or replace.
     */
    private boolean isValidEntryIndex(int index) {
        return (index >= 0) && (index < this.draft.size());
    }

    /**
     * Indices at or past the end select the AddEntryRow. An entry hidden by the search has no row,
     * so the selection is cleared instead. The search bar loses focus so that only the row looks
     * active.
     */
    private void selectEntry(int draftIndex) {
        ScrollAreaEntry row = (draftIndex >= this.draft.size()) ? this.findAddEntryRow() : this.findEntryRow(draftIndex);
        if (row == null) {
            this.clearSelection();
            return;
        }
        this.defocusSearchBar();
        row.setSelected(true);
        this.ensureRowVisible(row);
    }

    @Nullable
    private AddEntryRow findAddEntryRow() {
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if (e instanceof AddEntryRow row) return row;
        }
        return null;
    }

    private void clearSelection() {
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            e.setSelected(false);
        }
    }

    /**
     * The scroll value is a fraction of the total scroll height. Example: total 200 and scroll
     * 0.25 give scrollY 50. A row at offset 30 has top −20, so the new scroll is 30/200 = 0.15.
     * The offset includes the top spacer.
     */
    private void ensureRowVisible(@NotNull ScrollAreaEntry target) {
        ScrollArea area = this.entriesScrollArea;
        float total = area.getTotalScrollHeight();
        if (total <= 0) return;
        float offset = 0F;
        for (ScrollAreaEntry e : area.getEntries()) {
            if (e == target) break;
            offset += e.getHeight();
        }
        float scrollY = area.verticalScrollBar.getScroll() * total;
        float top = offset - scrollY;
        float newScroll = scrollY;
        if (top < 0F) {
            newScroll = offset;
        } else if ((top + target.getHeight()) > area.getInnerHeight()) {
            newScroll = offset + target.getHeight() - area.getInnerHeight();
        }
        if (newScroll != scrollY) {
            area.verticalScrollBar.setScroll(class_3532.method_15363(newScroll / total, 0F, 1F));
            area.updateEntries(null);
        }
    }

    /**
     * Only entry rows and the add row can be hit, and only inside the inner area, so clicks on the
     * spacer or the border return null.
     */
    @Nullable
    private ScrollAreaEntry getRowAt(double mouseX, double mouseY) {
        if (!this.entriesScrollArea.isMouseOverInnerArea(mouseX, mouseY)) return null;
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if (!(e instanceof EntryRow) && !(e instanceof AddEntryRow)) continue;
            if (UIBase.isXYInArea(mouseX, mouseY, e.getX(), e.getY(), e.getWidth(), e.getHeight())) return e;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Inline edit / add
    // ---------------------------------------------------------------------------------------------

    protected void startInlineEdit(int draftIndex) {
        // Any other open edit or add is closed and saved first. Values with a line break go to the
        // text editor instead. An entry hidden by the search has no row and is not edited.
        if (!this.isValidEntryIndex(draftIndex)) return;
        this.finishInlineEdit(true, false);
        String value = this.draft.get(draftIndex);
        // Line breaks never go into an inline edit box (see VariableTextUtils#containsLineBreak)
        if (VariableTextUtils.containsLineBreak(value)) {
            this.openEntryTextEditor(draftIndex, value, false);
            return;
        }
        EntryRow row = this.findEntryRow(draftIndex);
        if (row == null) return;
        this.selectEntry(draftIndex);
        this.inlineEditIndex = draftIndex;
        this.inlineEditIsNew = false;
        this.inlineEditOriginal = value;
        this.openInlineEditBox(value);
    }

    /**
     * The insert index is clamped, so 9 on a 4-entry list becomes 4. Clearing the search fires the
     * responder, which rebuilds the rows before the add fields are set. The second rebuild then
     * inserts the add row.
     */
    protected void startInlineAdd(int insertIndex) {
        this.finishInlineEdit(true, false);
        this.resetDrag();
        // Capture the selection before the view reset below can drop it
        int selectIndex = this.getSelectedEntryIndex();
        // The fresh add row would not be visible behind an active search filter
        if (this.isSearching()) this.searchBar.method_1852("");
        this.selectionBeforeAdd = selectIndex;
        this.inlineEditIndex = class_3532.method_15340(insertIndex, 0, this.draft.size());
        this.inlineEditIsNew = true;
        this.inlineEditOriginal = "";
        this.rebuildRows(true);
        this.openInlineEditBox("");
        EntryRow row = this.findEditedRow();
        if (row != null) {
            row.setSelected(true);
            this.ensureRowVisible(row);
        }
    }

    /**
     * The box is never added as a child widget. renderLateBody positions and draws it, and the
     * key, char and mouse handlers forward input to it. Its maximum length is raised to 1,000,000
     * characters.
     */
    private void openInlineEditBox(@NotNull String startValue) {
        ExtendedEditBox box = new ExtendedEditBox(class_310.method_1551().field_1772, 0, 0, 20, 10, class_2561.method_43473());
        box.method_1880(1_000_000);
        box.method_1852(startValue);
        box.method_1875(startValue.length());
        box.method_1884(0);
        if (this.inlineEditIsNew) {
            box.setHintFancyMenu(consumes -> class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.new_entry_hint"));
        }
        UIBase.applyDefaultWidgetSkinTo(box, UIBase.shouldBlur());
        this.inlineEditBox = box;
        // Focus moves away from the search bar, so typed characters reach only the box.
        if (this.searchBar != null) this.searchBar.method_25365(false);
        box.method_25365(true);
        this.method_25395(box);
    }

    /**
     * Closes the inline edit box.
     *
     * @return true if a pending add row was discarded and the rows were rebuilt
     */
    protected boolean finishInlineEdit(boolean save, boolean repeatAdd) {
        // The edit fields are cleared before any rebuild, so rows built afterward contain no add
        // row and show their text again. Returns true only when a pending add was discarded, which
        // means the rows under the mouse were replaced.
        ExtendedEditBox box = this.inlineEditBox;
        if (box == null) return false;
        String value = box.method_1882();
        int index = this.inlineEditIndex;
        boolean isNew = this.inlineEditIsNew;
        this.inlineEditBox = null;
        this.inlineEditIndex = -1;
        this.inlineEditIsNew = false;
        box.method_25365(false);
        if (this.method_25399() == box) this.method_25395(null);

        if (!isNew) {
            // draft.set reports whether the value actually changed. Only then is the visible row
            // updated, in place.
            if (save && this.isValidEntryIndex(index) && this.draft.set(index, value, index)) {
                // Update the edited row in place – no rebuild, so the scroll position and selection are kept
                EntryRow row = this.findEntryRow(index);
                if (row != null) row.setEntry(value);
            }
            return false;
        } else {
            if (save && !value.isEmpty()) {
                // The add is stored in the history together with the selection from before the add
                // started.
                this.draft.insert(index, value, this.selectionBeforeAdd);
                // Turn the add row into an entry row in place instead of rebuilding – only the rows below it shift their indices
                for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
                    if (e instanceof EntryRow row) {
                        if (row.isNew()) {
                            // Example: inserting at 2 turns the add row into entry 2 and shifts
                            // rows 2 and 3 to 3 and 4. Their shown numbers already counted the add
                            // row, so nothing is rebuilt.
                            row.entryIndex = index;
                            row.setEntry(value);
                        } else if (row.entryIndex >= index) {
                            row.entryIndex++;
                        }
                    }
                }
                if (repeatAdd) {
                    // With repeatAdd, a new add row opens right below the entry just saved, which
                    // allows adding entries in a row with Enter.
                    this.startInlineAdd(index + 1);
                }
                return false;
            } else {
                // Empty input or no save discards the add row
                this.rebuildRows(true);
                // When the add is discarded, the selection goes back to the earlier one if it is
                // still valid. Otherwise it goes to the insert position, and an insert position at
                // the end selects the AddEntryRow.
                this.selectEntry(this.isValidEntryIndex(this.selectionBeforeAdd) ? this.selectionBeforeAdd : Math.min(index, this.draft.size()));
                return true;
            }
        }
    }

    /**
     * Unlike finishInlineEdit, nothing is saved here. The box text is carried into the text
     * editor, and for an add the index passed on is the insert position.
     */
    private void switchInlineEditToTextEditor() {
        ExtendedEditBox box = this.inlineEditBox;
        if (box == null) return;
        String value = box.method_1882();
        int index = this.inlineEditIndex;
        boolean isNew = this.inlineEditIsNew;
        this.inlineEditBox = null;
        this.inlineEditIndex = -1;
        this.inlineEditIsNew = false;
        if (this.method_25399() == box) this.method_25395(null);
        // The draft is unchanged at this point, so the rebuild only removes the add row.
        if (isNew) this.rebuildRows(true); // remove the add row before the text editor opens
        this.openEntryTextEditor(index, value, isNew);
    }

    /**
     * The dialog's result is applied only if it is not null. A new entry's index is clamped
     * against the draft size when the result arrives. An edit rebuilds rows only if draft.set
     * reports a change.
     */
    protected void openEntryTextEditor(int index, @NotNull String startValue, boolean isNew) {
        class_2561 title = class_2561.method_43471(isNew ? "fancymenu.overlay.menu_bar.variables.manage.edit_list.add_entry" : "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_entry");
        // Read now, so an add that was started from a selection restores that selection in history
        // even after the fields have been reset.
        int selectIndexAfter = isNew ? this.selectionBeforeAdd : index;
        TextEditorWindowBody editor = new TextEditorWindowBody(title, null, result -> {
            if (result == null) return; // cancelled
            if (isNew) {
                int insertIndex = class_3532.method_15340(index, 0, this.draft.size());
                this.draft.insert(insertIndex, result, selectIndexAfter);
                this.rebuildRows(true);
                this.selectEntry(insertIndex);
            } else if (this.isValidEntryIndex(index) && this.draft.set(index, result, index)) {
                this.rebuildRows(true);
                this.selectEntry(index);
            }
        });
        editor.setMultilineMode(true);
        editor.setPlaceholdersAllowed(false);
        editor.setText(startValue);
        Pair<TextEditorWindowBody, PiPWindow> res = Dialogs.openGeneric(editor, title, null, 640, 420);
        res.getSecond().setIcon(MaterialIcons.EDIT_NOTE);
    }

    // ---------------------------------------------------------------------------------------------
    // Edit as text / entry actions
    // ---------------------------------------------------------------------------------------------

    protected void openEditAsText() {
        // Open edits are saved first, so the text reflects everything staged. The text the dialog
        // opens with is kept, so an unchanged result creates no history step.
        if (!this.canEditAsText) return;
        this.finishInlineEdit(true, false);
        String before = ListEntriesDraft.toText(this.draft.getEntries());
        class_2561 title = class_2561.method_43471("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text");
        TextEditorWindowBody editor = new TextEditorWindowBody(title, null, result -> {
            if ((result == null) || result.equals(before)) return; // cancelled or unchanged – keep the staged state
            int selectBefore = this.getSelectedEntryIndex();
            // replaceAll returns false when nothing changed. In that case the rows and the
            // selection are left as they are.
            if (this.draft.replaceAll(ListEntriesDraft.fromText(result), selectBefore)) {
                this.rebuildRows(true);
                if (this.isValidEntryIndex(selectBefore)) this.selectEntry(selectBefore);
            }
        });
        editor.setMultilineMode(true);
        editor.setPlaceholdersAllowed(false);
        editor.setText(before);
        Pair<TextEditorWindowBody, PiPWindow> res = Dialogs.openGeneric(editor, title, null, 640, 420);
        res.getSecond().setIcon(MaterialIcons.NOTES);
    }

    /**
     * After a delete, the same index is selected, or the new last entry when the removed one was
     * last. For example, deleting index 4 of 5 selects 3. An emptied list gets no selection.
     */
    protected void deleteEntry(int draftIndex) {
        if (!this.isValidEntryIndex(draftIndex)) return;
        this.finishInlineEdit(true, false);
        this.draft.remove(draftIndex, draftIndex);
        this.rebuildRows(true);
        if (this.draft.size() > 0) this.selectEntry(Math.min(draftIndex, this.draft.size() - 1));
    }

    /**
     * draft.duplicate returns the index of the copy, and that index is selected after the rebuild.
     */
    protected void duplicateEntry(int draftIndex) {
        if (!this.isValidEntryIndex(draftIndex)) return;
        this.finishInlineEdit(true, false);
        int newIndex = this.draft.duplicate(draftIndex, draftIndex);
        this.rebuildRows(true);
        this.selectEntry(newIndex);
    }

    /**
     * Reordering is blocked while a search filters the rows or an inline edit is open. Both drag
     * and drop and the move actions check this.
     */
    protected boolean canReorder() {
        return !this.isSearching() && (this.inlineEditBox == null);
    }

    protected void moveEntry(int draftIndex, boolean up) {
        if (!this.canReorder() || !this.isValidEntryIndex(draftIndex)) return;
        // Example: moving index 3 up targets index 2, while moving the last entry down finds no
        // valid target and does nothing.
        int targetIndex = up ? (draftIndex - 1) : (draftIndex + 1);
        if (!this.isValidEntryIndex(targetIndex)) return;
        this.draft.move(draftIndex, targetIndex, draftIndex);
        // Follow the moved entry with the selection and the context menu target
        this.rebuildRows(true);
        this.selectEntry(targetIndex);
        if (this.contextMenuTargetIndex == draftIndex) this.contextMenuTargetIndex = targetIndex;
    }

    /**
     * The raw value goes to the clipboard, line breaks included.
     */
    protected void copyEntry(int draftIndex) {
        if (!this.isValidEntryIndex(draftIndex)) return;
        class_310.method_1551().field_1774.method_1455(this.draft.get(draftIndex));
    }

    /**
     * The whole clipboard text becomes one entry, even if it spans several lines. The entry is
     * inserted below belowIndex, or appended when that index is invalid. An empty clipboard
     * changes nothing.
     */
    protected void pasteEntry(int belowIndex) {
        String clipboard = class_310.method_1551().field_1774.method_1460();
        if (clipboard.isEmpty()) return;
        this.finishInlineEdit(true, false);
        int insertIndex = this.isValidEntryIndex(belowIndex) ? (belowIndex + 1) : this.draft.size();
        // Clearing an active search filter keeps the pasted entry visible after the rebuild below
        this.draft.insert(insertIndex, clipboard, this.getSelectedEntryIndex());
        // Clearing the search text fires the responder, which rebuilds once. The rebuild that
        // follows restores the scroll position.
        if (this.isSearching()) this.searchBar.method_1852("");
        this.rebuildRows(true);
        this.selectEntry(insertIndex);
    }

    protected boolean undo() {
        return this.applyHistoryStep(true);
    }

    protected boolean redo() {
        return this.applyHistoryStep(false);
    }

    /**
     * An open inline edit is discarded, not saved, before the step, so uncommitted text never gets
     * mixed into the history. The current selection is passed to the draft, and the snapshot
     * returned carries the selection to restore.
     */
    private boolean applyHistoryStep(boolean undo) {
        this.finishInlineEdit(false, false);
        this.resetDrag();
        int selectIndex = this.getSelectedEntryIndex();
        ListEntriesDraft.Snapshot restored = undo ? this.draft.undo(selectIndex) : this.draft.redo(selectIndex);
        if (restored == null) return false;
        this.rebuildRows(true);
        if (this.isValidEntryIndex(restored.selectedIndex())) {
            this.selectEntry(restored.selectedIndex());
        } else {
            this.clearSelection();
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Drag and drop entry moving
    // ---------------------------------------------------------------------------------------------

    private void resetDrag() {
        // Clears the press as well as the drag. A later mouse move can therefore not start a drag
        // without a fresh press on a row.
        this.pressedEntryIndex = -1;
        this.dragging = false;
        this.dropSlot = -1;
    }

    /**
     * The slot is the index of the first row whose vertical middle is below the mouse, or the
     * draft size when no such row exists. Example with rows at y 10, 24 and 38, each 14 high: at
     * mouse y 30, row 0's middle of 17 fails and row 1's middle of 31 matches, so the slot is 1.
     */
    private int computeDropSlot(double mouseY) {
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if (!(e instanceof EntryRow row) || row.isNew()) continue;
            if (mouseY < (row.getY() + (row.getHeight() / 2F))) return row.entryIndex;
        }
        return this.draft.size();
    }

    /**
     * Runs once per rendered frame while dragging. Within 8 px of the top or bottom edge, the
     * scroll moves by a tenth of the wheel speed each frame, clamped to 0..1.
     */
    private void autoScrollWhileDragging(int mouseY) {
        ScrollArea area = this.entriesScrollArea;
        float speed = 0.1F * area.verticalScrollBar.getWheelScrollSpeed();
        float scroll = area.verticalScrollBar.getScroll();
        if (mouseY <= area.getInnerY() + DRAG_AUTO_SCROLL_EDGE) {
            area.verticalScrollBar.setScroll(Math.max(0F, scroll - speed));
        } else if (mouseY >= area.getInnerY() + area.getInnerHeight() - DRAG_AUTO_SCROLL_EDGE) {
            area.verticalScrollBar.setScroll(Math.min(1F, scroll + speed));
        }
    }

    private void renderDropIndicator(@NotNull GuiGraphics graphics) {
        int slot = this.dropSlot;
        // Dropping into the entry's own slot or the slot just after it would leave the entry where
        // it is, so no line is drawn for those.
        if ((slot < 0) || (slot == this.pressedEntryIndex) || (slot == (this.pressedEntryIndex + 1))) return;
        float y = -1F;
        for (ScrollAreaEntry e : this.entriesScrollArea.getEntries()) {
            if (!(e instanceof EntryRow row) || row.isNew()) continue;
            // The line goes at the top of the slot's row. If no row matches, it ends at the bottom
            // of the last row, which covers a slot equal to the draft size.
            if (row.entryIndex == slot) {
                y = row.getY();
                break;
            }
            y = row.getY() + row.getHeight();
        }
        ScrollArea area = this.entriesScrollArea;
        // Clamped to the inner area so the 1 px line stays visible when the target row is scrolled
        // out.
        y = class_3532.method_15363(y, area.getInnerY(), area.getInnerY() + area.getInnerHeight() - 1F);
        UIBase.fillF(graphics, area.getInnerX(), y - 0.5F, area.getInnerX() + area.getInnerWidth(), y + 0.5F, VariableRowEntry.TextStyle.LABEL.getColor());
    }

    /**
     * The drag state is reset first, so the drag ends even when the move fails or is rejected.
     */
    private void dropDraggedEntry() {
        int from = this.pressedEntryIndex;
        int slot = this.dropSlot;
        this.resetDrag();
        if (!this.isValidEntryIndex(from) || (slot < 0)) return;
        // When moving down, the entry leaves a gap above the slot, so the target is slot − 1.
        // Example: from 1 to slot 4 gives 3, and from 3 to slot 1 gives 1.
        int to = (slot > from) ? (slot - 1) : slot;
        to = class_3532.method_15340(to, 0, this.draft.size() - 1);
        if (this.draft.move(from, to, from)) {
            this.rebuildRows(true);
            this.selectEntry(to);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Input
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The checks run in a fixed priority: Ctrl+S, then the inline edit box, then the open
        // menu, ESC, Backspace, undo/redo, row shortcuts and finally navigation. Moving a check
        // changes which of them wins.
        boolean cmdDown = InputUtils.isGuiShortcutModifierDown(modifiers);
        boolean shiftDown = (modifiers & 1) != 0;
        boolean altDown = (modifiers & 4) != 0;
        String name = InputUtils.getKeyName(keyCode, scanCode).toLowerCase(Locale.ROOT);
        boolean enter = (keyCode == 257) || (keyCode == 335);
        boolean updown = (keyCode == 265) || (keyCode == 264);

        // Done shortcut (ctrl + S)
        if (cmdDown && !shiftDown && !altDown && "s".equals(name)) {
            this.onDone();
            return true;
        }

        ExtendedEditBox box = this.inlineEditBox;
        if (box != null) {
            if (enter) {
                // Enter applies (and continues adding for new entries); shift + Enter opens the text editor
                if (shiftDown) this.switchInlineEditToTextEditor();
                else this.finishInlineEdit(true, this.inlineEditIsNew);
                return true;
            }
            if (keyCode == 256) { // ESC
                this.finishInlineEdit(false, false);
                return true;
            }
            // Navigation keys save the edit and continue
            if (updown || (keyCode == 258)) { // Tab
                this.finishInlineEdit(true, false);
                if (updown) this.selectAdjacentRow(keyCode == 264);
                return true;
            }
            // Typing / editing keys always go into the edit box
            box.method_25404(keyCode, scanCode, modifiers);
            return true;
        }

        boolean menuOpen = (this.rightClickContextMenu != null) && this.rightClickContextMenu.isOpen();
        if (menuOpen) {
            if (keyCode == 256) { // ESC
                this.closeRightClickContextMenu();
                return true;
            }
            if (updown) {
                // Up and down are passed to the menu handler for item navigation. Other keys fall
                // through to the default handling.
                ContextMenuHandler.INSTANCE.method_25404(keyCode, scanCode, modifiers);
                return true;
            }
            return super.method_25404(keyCode, scanCode, modifiers);
        }

        if (keyCode == 256) { // ESC
            // Without an edit or a menu, ESC asks whether to discard changes, which is why the
            // constructor turns off the window's own close-on-ESC.
            this.requestCancel();
            return true;
        }

        // Backspace always goes to the search bar
        boolean searchFocused = (this.searchBar != null) && this.searchBar.method_25370();
        if ((keyCode == 259) && (this.searchBar != null)) { // Backspace
            // Focusing the search bar also clears the row selection, so Backspace always edits the
            // filter text.
            if (!searchFocused) this.focusSearchBar();
            this.searchBar.method_25404(keyCode, scanCode, modifiers);
            return true;
        }

        // Undo/redo work regardless of the search bar focus
        if (cmdDown && "z".equals(name) && (shiftDown ? this.redo() : this.undo())) return true;
        if (cmdDown && "y".equals(name) && this.redo()) return true;

        // Row related shortcuts are skipped while the user types into the search bar
        if (!searchFocused) {
            int selectedEntry = this.getSelectedEntryIndex();
            if (cmdDown && "c".equals(name) && (selectedEntry >= 0)) {
                this.copyEntry(selectedEntry);
                return true;
            }
            if (cmdDown && "v".equals(name)) {
                // With no entry selected, the index is -1 and the paste is appended to the end.
                this.pasteEntry(selectedEntry);
                return true;
            }
            if (cmdDown && "d".equals(name) && (selectedEntry >= 0)) {
                this.duplicateEntry(selectedEntry);
                return true;
            }
            if (altDown && updown && (selectedEntry >= 0)) {
                // Alt+Up or Alt+Down moves the entry, and the selection follows it through
                // moveEntry.
                this.moveEntry(selectedEntry, keyCode == 265);
                return true;
            }
            // Delete deletes the selected entry; Enter adds on the add row or edits the selected entry
            if ((keyCode == 261) && (selectedEntry >= 0)) { // Delete
                this.deleteEntry(selectedEntry);
                return true;
            }
            if (enter) {
                ScrollAreaEntry selectedRow = this.getSelectedRow();
                if (selectedRow instanceof AddEntryRow) {
                    // Enter on the AddEntryRow always opens the add at the end, no matter which
                    // entries are selected.
                    this.startInlineAdd(this.draft.size());
                    return true;
                }
                if (selectedEntry >= 0) {
                    if (shiftDown) this.openEntryTextEditor(selectedEntry, this.draft.get(selectedEntry), false);
                    else this.startInlineEdit(selectedEntry);
                    return true;
                }
            }
        }

        // Tab is consumed so focus stays put
        if (keyCode == 258) return true;
        // Plain up or down cycles through the search bar and the rows and always consumes the key.
        if (updown) return this.selectAdjacentRow(keyCode == 264);
        if (!searchFocused && ((keyCode == 263) || (keyCode == 262))) return true; // Left / Right have no meaning while row-targeting

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Characters go to an open edit box first. Other printable characters without the shortcut
     * modifier move focus to the search bar and type into it, and that also clears the row
     * selection.
     */
    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // Characters typed while an entry is edited go into the edit box
        ExtendedEditBox box = this.inlineEditBox;
        if (box != null) return box.method_25400(codePoint, modifiers);

        boolean menuOpen = (this.rightClickContextMenu != null) && this.rightClickContextMenu.isOpen();
        // Printable keys focus the search bar first, except ctrl/cmd shortcuts
        // which must not modify the search text
        if (!menuOpen && !Character.isISOControl(codePoint) && !InputUtils.isGuiShortcutModifierDown(modifiers) && (this.searchBar != null) && !this.searchBar.method_25370()) {
            this.focusSearchBar();
            if (this.searchBar.method_25400(codePoint, modifiers)) return true;
        }
        return super.method_25400(codePoint, modifiers);
    }

    /**
     * The row selection is cleared, so the search bar and a row never look active at the same
     * time.
     */
    private void focusSearchBar() {
        if (this.searchBar == null) return;
        this.clearSelection();
        this.method_25395(this.searchBar);
        this.searchBar.method_25365(true);
    }

    /**
     * Focus is dropped only if the search bar is the focused child, so another focused widget is
     * left alone.
     */
    private void defocusSearchBar() {
        if (this.searchBar == null) return;
        this.searchBar.method_25365(false);
        if (this.method_25399() == this.searchBar) this.method_25395(null);
    }

    /**
     * Always returns true. Example with 3 entries plus the add row: the space has 5 slots. Down
     * from the add row wraps to slot 0, the search bar, and up from the search bar wraps to slot
     * 4, the add row. With nothing selected, down starts at the first row and up at the add row.
     */
    private boolean selectAdjacentRow(boolean down) {
        // The selection space: index 0 is the search bar, then one index per visible row
        List<ScrollAreaEntry> rows = this.getNavigableRows();
        int spaceSize = rows.size() + 1;
        int currentIndex;
        if (this.searchBar != null && this.searchBar.method_25370()) {
            currentIndex = 0;
        } else {
            ScrollAreaEntry selected = this.getSelectedRow();
            int rowIndex = (selected != null) ? rows.indexOf(selected) : -1;
            currentIndex = (rowIndex >= 0) ? (rowIndex + 1) : -1;
        }
        int nextIndex;
        if (currentIndex < 0) {
            // Nothing selected: down starts at the first row, up starts at the last row
            nextIndex = down ? 1 : (spaceSize - 1);
        } else {
            nextIndex = Math.floorMod(currentIndex + (down ? 1 : -1), spaceSize);
        }
        if (nextIndex == 0) {
            this.focusSearchBar();
            return true;
        }
        ScrollAreaEntry next = rows.get(Math.min(nextIndex - 1, rows.size() - 1));
        this.defocusSearchBar();
        next.setSelected(true);
        this.ensureRowVisible(next);
        return true;
    }

    /**
     * A click inside the edit box, while it is within the list area, goes to the box. Any other
     * click saves the edit first, and the click is consumed if that discarded an add, because the
     * rows under it were replaced.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean menuNavigating = this.isUserNavigatingInRightClickContextMenu();

        ExtendedEditBox box = this.inlineEditBox;
        if ((box != null) && !menuNavigating) {
            if (box.method_25405(mouseX, mouseY) && this.entriesScrollArea.isMouseOverInnerArea(mouseX, mouseY)) {
                box.method_25402(mouseX, mouseY, button);
                return true;
            }
            if (this.finishInlineEdit(true, false)) return true;
        }

        if ((button == 0) && !menuNavigating) this.closeRightClickContextMenu();

        if (!menuNavigating && (button == 1) && this.isInsideEntriesScrollArea(mouseX, mouseY)) {
            // Right-click targets and selects the row under the mouse; on empty area nothing is targeted
            ScrollAreaEntry row = this.getRowAt(mouseX, mouseY);
            // Right-clicking the AddEntryRow selects it but targets nothing, so only the list-wide
            // menu entries are usable.
            this.contextMenuTargetIndex = (row instanceof EntryRow entryRow) ? entryRow.entryIndex : -1;
            if (row != null) {
                this.defocusSearchBar();
                row.setSelected(true);
            }
            this.openRightClickContextMenuAtMouse(false);
            return true;
        }

        boolean handled = super.method_25402(mouseX, mouseY, button);
        ExtendedEditBox newBox = this.inlineEditBox;
        // A double click handled by the default handling may have opened a new edit box, and the
        // box is not a child widget. Focus is therefore handed to it here.
        if ((newBox != null) && (this.method_25399() != newBox)) {
            this.method_25395(newBox);
            newBox.method_25365(true);
        }
        return handled;
    }

    /**
     * Ignores the pending add row and any button other than the left one. A second click on the
     * same draft index within the double-click window starts an edit. Any other click records the
     * press for a possible drag.
     */
    private void onEntryRowClicked(@NotNull EntryRow row, double mouseX, double mouseY, int button) {
        if ((button != 0) || this.isUserNavigatingInRightClickContextMenu() || row.isNew()) return;
        this.defocusSearchBar(); // interacting with the rows means leaving the search filter
        long now = System.currentTimeMillis();
        if ((row.entryIndex == this.lastClickedIndex) && (now - this.lastClickTime <= DOUBLE_CLICK_TIME_MS)) {
            // Double click: drop the pending press and start editing
            this.lastClickedIndex = -1;
            this.resetDrag();
            this.startInlineEdit(row.entryIndex);
        } else {
            this.lastClickedIndex = row.entryIndex;
            this.lastClickTime = now;
            this.pressedEntryIndex = row.entryIndex;
            this.pressX = mouseX;
            this.pressY = mouseY;
            this.dragging = false;
        }
    }

    private void onAddEntryRowClicked(int button) {
        if ((button != 0) || this.isUserNavigatingInRightClickContextMenu()) return;
        this.startInlineAdd(this.draft.size());
    }

    /**
     * A drag starts only with the left button on a pressed row, when reordering is allowed, after
     * at least 3 px of movement. Moving 2 px right and 2 px down gives 2.83, so it is still a
     * click.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dX, double dY) {
        ExtendedEditBox box = this.inlineEditBox;
        if ((box != null) && box.method_25403(mouseX, mouseY, button, dX, dY)) return true;
        if ((button == 0) && (this.pressedEntryIndex >= 0)) {
            if (!this.dragging && this.canReorder() && (Math.hypot(mouseX - this.pressX, mouseY - this.pressY) >= DRAG_START_DISTANCE)) {
                this.dragging = true;
                // Prevents a follow-up click from being interpreted as a double click
                this.lastClickedIndex = -1;
                this.closeRightClickContextMenu();
            }
            if (this.dragging) {
                this.dropSlot = this.computeDropSlot(mouseY);
                return true;
            }
        }
        return super.method_25403(mouseX, mouseY, button, dX, dY);
    }

    /**
     * The release is always forwarded to the edit box first. A left release during a drag performs
     * the drop, and any other left release clears the pressed row.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        ExtendedEditBox box = this.inlineEditBox;
        if (box != null) box.method_25406(mouseX, mouseY, button);
        if (button == 0) {
            if (this.dragging) {
                this.dropDraggedEntry();
                return true;
            }
            this.resetDrag();
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Uses the bordered bounds, while getRowAt uses the inner area. A right-click on the border
     * therefore opens the menu with no target.
     */
    protected boolean isInsideEntriesScrollArea(double mouseX, double mouseY) {
        ScrollArea area = this.entriesScrollArea;
        return UIBase.isXYInArea(mouseX, mouseY, area.getXWithBorder(), area.getYWithBorder(), area.getWidthWithBorder(), area.getHeightWithBorder());
    }

    protected boolean isUserNavigatingInRightClickContextMenu() {
        return (this.rightClickContextMenu != null) && this.rightClickContextMenu.isUserNavigatingInMenu();
    }

    protected boolean hasContextMenuTarget() {
        return this.isValidEntryIndex(this.contextMenuTargetIndex);
    }

    /**
     * The target is reset here, so menu actions run after a close see no target.
     */
    protected void closeRightClickContextMenu() {
        if (this.rightClickContextMenu != null) this.rightClickContextMenu.closeMenu();
        this.contextMenuTargetIndex = -1;
    }

    /**
     * The chosen position is stored every time, so a later reopen with keepPosition lands in the
     * same spot.
     */
    protected void openRightClickContextMenuAtMouse(boolean keepPosition) {
        if (this.rightClickContextMenu == null) return;
        int mouseX = MouseInput.getMouseX();
        if (keepPosition && !Float.isNaN(this.rightClickContextMenuLastOpenX)) mouseX = (int) this.rightClickContextMenuLastOpenX;
        int mouseY = MouseInput.getMouseY();
        if (keepPosition && !Float.isNaN(this.rightClickContextMenuLastOpenY)) mouseY = (int) this.rightClickContextMenuLastOpenY;
        if (keepPosition) this.rightClickContextMenu.supressOpenAnimationForNextOpen();
        ContextMenuHandler.INSTANCE.setAndOpen(this.rightClickContextMenu, mouseX, mouseY);
        this.rightClickContextMenuLastOpenX = mouseX;
        this.rightClickContextMenuLastOpenY = mouseY;
    }

    // ---------------------------------------------------------------------------------------------
    // Rows
    // ---------------------------------------------------------------------------------------------

    /**
     * An entry row showing the index number and the entry value.
     * The "drag" indicator is drawn at the end while the row is hovered.
     */
    protected class EntryRow extends VariableRowEntry {

        /** The real draft index – will be -1 for the row currently being added */
        protected int entryIndex;
        /** The number shown in the index column */
        protected final int displayIndex;
        /**
         * The text shown for this row. finishInlineEdit updates it in place through setEntry
         * without a rebuild.
         */
        @NotNull
        protected String entry;
        @NotNull
        private final String displayIndexText;

        /**
         * The shown number is turned into text once. After an in-place insert, rows keep the
         * numbers they were built with, and those already counted the add row.
         */
        protected EntryRow(@NotNull ScrollArea parent, int entryIndex, int displayIndex, @NotNull String entry, int entryHeight) {
            super(parent, entryHeight);
            this.entryIndex = entryIndex;
            this.displayIndex = displayIndex;
            this.entry = entry;
            this.displayIndexText = String.valueOf(displayIndex);
        }

        /**
         * Only the pending add row has a negative index, and it becomes a regular row when
         * finishInlineEdit assigns the real index.
         */
        protected boolean isNew() {
            return this.entryIndex < 0;
        }

        /**
         * Used for in-place updates after an edit or an add. It calls invalidateText after storing
         * the value.
         */
        protected void setEntry(@NotNull String entry) {
            this.entry = entry;
            this.invalidateText();
        }

        @Override
        protected float getLeadingWidth() {
            return indexGutterWidth;
        }

        @Override
        protected void renderLeading(@NotNull GuiGraphics graphics, float x, float y) {
            renderIndex(graphics, this.displayIndexText, x, this.getLeadingWidth(), y);
        }

        @Override
        protected float getTrailingWidth() {
            // Space for the drag indicator, only while the row can be reordered
            return (this.isNew() || !canReorder()) ? 0 : this.getIconSize();
        }

        @Override
        protected void renderTrailing(@NotNull GuiGraphics graphics, float x, float y, int mouseX, int mouseY) {
            boolean dragged = dragging && (pressedEntryIndex == this.entryIndex);
            // The dragged row keeps its icon for the whole drag. Other rows show the icon only on
            // hover and only when no drag is running.
            if (dragged || (this.isHovered() && !dragging)) {
                renderIcon(graphics, MaterialIcons.DRAG_INDICATOR, x, y, this.getSubtleIconColor());
            }
        }

        @Override
        protected boolean shouldRenderText() {
            // The edited row shows the edit box instead of its text
            ListVariableEditorWindowBody body = ListVariableEditorWindowBody.this;
            if (body.inlineEditBox == null) return true;
            // During an add, only the add row hides its text. During an edit, only the row with
            // the edited index hides it.
            return body.inlineEditIsNew ? !this.isNew() : (this.entryIndex != body.inlineEditIndex);
        }

        @Override
        @NotNull
        protected List<Segment> buildSegments() {
            List<Segment> segments = new ArrayList<>();
            // An empty value shows a muted placeholder, so empty entries stay visible and
            // clickable.
            if (this.entry.isEmpty()) {
                segments.add(new Segment(class_1074.method_4662("fancymenu.overlay.menu_bar.variables.manage.empty_value"), TextStyle.MUTED));
            } else {
                this.addSingleLineSegments(segments, this.entry, TextStyle.LABEL);
            }
            return segments;
        }

        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
            ListVariableEditorWindowBody.this.onEntryRowClicked(this, mouseX, mouseY, button);
        }
    }

    /**
     * The "Add entry" row at the bottom of the list.
     */
    protected class AddEntryRow extends VariableRowEntry {

        /**
         * Always created as the last row by rebuildRows. Both clicks and Enter on it start an add
         * at the end of the draft.
         */
        protected AddEntryRow(@NotNull ScrollArea parent, int entryHeight) {
            super(parent, entryHeight);
        }

        @Override
        protected float getLeadingWidth() {
            return indexGutterWidth;
        }

        @Override
        protected void renderLeading(@NotNull GuiGraphics graphics, float x, float y) {
            boolean highlighted = this.isHovered() || this.isSelected();
            // The plus icon is right-aligned inside the index gutter and uses the full icon color
            // while hovered or selected.
            renderIcon(graphics, MaterialIcons.ADD, x + this.getLeadingWidth() - this.getIconSize(), y, highlighted ? UIBase.getUITheme().getUIIconColor(1F) : this.getSubtleIconColor());
        }

        @Override
        @NotNull
        protected List<Segment> buildSegments() {
            return List.of(new Segment(class_1074.method_4662("fancymenu.overlay.menu_bar.variables.manage.edit_list.add_entry"), TextStyle.MUTED));
        }

        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
            ListVariableEditorWindowBody.this.onAddEntryRowClicked(button);
        }
    }

}
