/*
 * Edits a list of strings inside a picture-in-picture window. Every change goes through a
 * ListEntriesDraft, which keeps the undo and redo snapshots and the changed flag. The rows of one
 * ScrollArea are rebuilt from that draft after most structural changes. Input reaches the draft
 * along several paths: an inline edit box laid over a row, a multiline text-editor dialog for one
 * entry or the whole list, context-menu actions, keyboard shortcuts and drag reordering. Most of
 * these paths first end any open inline edit, so the draft and the rows stay in step. The
 * resultHandled flag stops later close paths from calling the callback again once a result has
 * been reported.
 */
package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.util.input.InputUtils;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor for the entries of a list variable.
 *
 * <p>All changes are collected in a {@link ListEntriesDraft} and handed to the {@link #callback}
 * when the user clicks "Done". Cancelling or closing the window passes {@code null} instead.</p>
 */
public class ListVariableEditorWindowBody extends PiPWindowBody implements InitialWidgetFocusScreen {

    /** Preferred PiP window size for the editor. */
    public static final int PIP_WINDOW_WIDTH = 640;
    /**
     * Besides the initial and minimum window size in openInWindow, both constants size the
     * text-editor dialogs opened from this editor.
     */
    public static final int PIP_WINDOW_HEIGHT = 420;

    /**
     * Counted twice into each row's height, and used as the vertical offset of the search bar and
     * of the inline edit box from their reference tops.
     */
    private static final int LIST_ENTRY_TOP_DOWN_BORDER = 1;
    /**
     * Counted twice (top and bottom) into each row's height in getRowHeight.
     */
    private static final int LIST_ENTRY_OUTER_PADDING = 3;
    /**
     * Height of the non-selectable, transparent spacer entry that rebuildRows always puts first in
     * the scroll area.
     */
    private static final int LIST_TOP_SPACER_HEIGHT = 5;
    private static final int BUTTON_GAP = 5;
    private static final int BUTTON_MIN_WIDTH = 80;
    private static final int BUTTON_LABEL_PADDING = 20;
    /**
     * A second left click on the same entry within this many milliseconds, measured with
     * System.currentTimeMillis, starts an inline edit instead of a drag press.
     */
    private static final long DOUBLE_CLICK_TIME_MS = 500L;
    /**
     * Euclidean distance in pixels (Math.hypot) the pointer must move from the press point before
     * a pressed entry becomes a drag.
     */
    private static final double DRAG_START_DISTANCE = 3.0D;
    /**
     * Pixel band at the top and bottom of the list's inner area in which a drag scrolls the list
     * each frame.
     */
    private static final float DRAG_AUTO_SCROLL_EDGE = 8.0F;

    /**
     * Holds the working copy of the list. Rows only mirror it, so any change must go through the
     * draft and then be reflected in the rows.
     */
    @NotNull
    private final ListEntriesDraft draft;
    @NotNull
    private final Consumer<List<String>> callback;

    /**
     * Set once the callback has received a result. onDone and closeWithoutResult check it, so a
     * close that follows Done does not report null afterwards.
     */
    private boolean resultHandled = false;
    /**
     * Set by Done and Cancel just before they close the window, so the close check lets the close
     * through without a second confirmation. The check clears it again.
     */
    private boolean skipCloseWarning = false;

    /**
     * Created with the object rather than in init, so the same area, and with it the scroll bar,
     * survives repeated init calls.
     */
    protected ScrollArea entriesScrollArea = new ScrollArea(0, 0, 0, 0);
    protected ExtendedEditBox searchBar;
    protected ExtendedButton editAsTextButton;
    protected ExtendedButton cancelButton;
    protected ExtendedButton doneButton;
    protected ContextMenu rightClickContextMenu;
    /**
     * NaN until the menu has been opened once. Reopening after undo or redo reuses these
     * coordinates so the rebuilt menu stays where it was.
     */
    protected float rightClickContextMenuLastOpenX = Float.NaN;
    protected float rightClickContextMenuLastOpenY = Float.NaN;
    /**
     * Draft index of the entry row that was right-clicked, or -1 when the click hit empty space or
     * the add row. closeRightClickContextMenu resets it.
     */
    private int contextMenuTargetIndex = -1;
    /**
     * Recomputed from the draft on every rebuildRows call. It drives the Edit as Text button and
     * the menu entry.
     */
    private boolean canEditAsText;
    /**
     * Gutter width is cached per digit count of the largest shown index. A digit count of -1
     * forces updateIndexGutter to recompute the width.
     */
    private float indexGutterWidth = 0.0F;
    private int indexGutterDigits = -1;
    @Nullable
    private ExtendedEditBox inlineEditBox;
    /**
     * Draft index of the edited entry, or the insert position while adding.
     */
    private int inlineEditIndex = -1;
    private boolean inlineEditIsNew = false;
    @NotNull
    private String inlineEditOriginal = "";
    /**
     * Entry index that was selected before an inline add began. It is handed to the draft as the
     * selection for the insert and reselected when the add is discarded.
     */
    private int selectionBeforeAdd = -1;
    private int lastClickedIndex = -1;
    private long lastClickTime = 0L;
    /**
     * Draft index of the entry last pressed with the left button, or -1. A drag can only start
     * while this is set.
     */
    private int pressedEntryIndex = -1;
    private double pressX;
    private double pressY;
    private boolean dragging = false;
    /**
     * Insertion slot in draft indices computed while dragging: the index of the entry to drop
     * before, or the list size for the end.
     */
    private int dropSlot = -1;

    /**
     * Escape is not left to the window (setAllowCloseOnEsc(false)); keyPressed routes it through
     * requestCancel so unsaved changes are confirmed first.
     */
    public ListVariableEditorWindowBody(@NotNull String variableName, @NotNull List<String> entries, @NotNull Consumer<List<String>> callback) {
        super(Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.title", Objects.requireNonNull(variableName)));
        this.draft = new ListEntriesDraft(entries);
        this.callback = Objects.requireNonNull(callback);
        this.setAllowCloseOnEsc(false);
        // Rows are stretched to the area's width and not to the widest entry, so one long entry
        // does not widen every row.
        this.entriesScrollArea.makeEntriesWidthOfArea = true;
        this.entriesScrollArea.makeAllEntriesWidthOfWidestEntry = false;
    }

    /**
     * Wraps the body in a window whose minimum and initial size are both the preferred size,
     * centres it over parentWindow (which may be null) and returns it.
     */
    @NotNull
    public static PiPWindow openInWindow(@NotNull ListVariableEditorWindowBody screen, @Nullable PiPWindow parentWindow) {
        PiPWindow window = new PiPWindow(screen.getTitle())
                .setScreen(screen)
                .setIcon(ManageVariablesWindowBody.getTypeIcon(VariableType.LIST))
                .setForceFancyMenuUiScale(true)
                .setMinSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT)
                .setSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        PiPWindowHandler.INSTANCE.openWindowCentered(window, parentWindow);
        return window;
    }

    @Override
    protected void init() {
        // Init may run more than once. The search text is carried over from the previous search
        // bar, and the scroll area is reused, so re-running it keeps filter and scroll.
        boolean blur = UIBase.shouldBlur();
        this.entriesScrollArea.setSetupForBlurInterface(blur);
        // The menu is rebuilt with reopen false, so it comes back only if it was open at this
        // moment.
        this.updateRightClickContextMenu(false);

        String oldSearchValue = (this.searchBar != null) ? this.searchBar.getValue() : "";
        this.searchBar = new ExtendedEditBox(Minecraft.getInstance().font, 20 + LIST_ENTRY_TOP_DOWN_BORDER, this.getLabeledContentTop() + LIST_ENTRY_TOP_DOWN_BORDER, 200, 18, Component.empty());
        this.searchBar.setHintFancyMenu(consumes -> Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.search"));
        this.searchBar.setValue(oldSearchValue);
        // Each edit of the search text commits any inline edit, drops a pending drag press and
        // rebuilds the filtered rows.
        this.searchBar.setResponder(newRaw -> this.onSearchChanged());
        this.addRenderableWidget(this.searchBar);
        UIBase.applyDefaultWidgetSkinTo(this.searchBar, blur);
        this.setupInitialFocusWidget(this, this.searchBar);

        Component doneLabel = Component.translatable("fancymenu.common_components.done");
        Component cancelLabel = Component.translatable("fancymenu.common_components.cancel");
        Component editAsTextLabel = Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text");

        // Done and Cancel share the wider of their two widths so they line up. Edit as Text is
        // sized on its own.
        int doneCancelWidth = Math.max(getButtonWidth(doneLabel), getButtonWidth(cancelLabel));
        this.doneButton = new ExtendedButton(0, 0, doneCancelWidth, 20, doneLabel, button -> this.onDone());
        this.cancelButton = new ExtendedButton(0, 0, doneCancelWidth, 20, cancelLabel, button -> this.requestCancel());
        this.editAsTextButton = new ExtendedButton(0, 0, getButtonWidth(editAsTextLabel), 20, editAsTextLabel, button -> this.openEditAsText());
        // The active state and tooltip are polled from canEditAsText each time they are queried,
        // so they follow the draft without re-creating the button.
        this.editAsTextButton.setIsActiveSupplier(consumes -> this.canEditAsText);
        this.editAsTextButton.setUITooltipSupplier(consumes -> UITooltip.of(Component.translatable(this.canEditAsText
                ? "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text.desc"
                : "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text.unavailable")));
        // Action buttons are left out of widget navigation; Up and Down move through the search
        // bar and rows in selectAdjacentRow instead.
        for (ExtendedButton actionButton : List.of(this.editAsTextButton, this.cancelButton, this.doneButton)) {
            actionButton.setNavigatable(false);
            this.addRenderableWidget(actionButton);
            UIBase.applyDefaultWidgetSkinTo(actionButton, blur);
        }

        // The layout needs the buttons to exist so the search bar can be sized against them. The
        // rows are built last, keeping the scroll from a previous init.
        this.updateLayout();
        this.addRenderableWidget(this.entriesScrollArea);
        this.rebuildRows(true);
    }

    /**
     * Label width plus 20 pixels of padding, never below 80. A label 45 wide gives max(80, 65) =
     * 80, and one 90 wide gives 110.
     */
    private static int getButtonWidth(@NotNull Component label) {
        return Math.max(BUTTON_MIN_WIDTH, (int) UIBase.getUITextWidthNormal(label) + BUTTON_LABEL_PADDING);
    }

    private void updateLayout() {
        // Also called every frame from renderBody, so the geometry follows size changes. The list
        // has 20-pixel side and bottom margins and starts 25 pixels (button height plus gap) below
        // the content top. With height 420 and content top 30 it gets height 420 - 30 - 25 - 20 =
        // 345 at y 55.
        int contentTop = this.getLabeledContentTop();

        this.entriesScrollArea.setWidth(this.width - 20 * 2, true);
        this.entriesScrollArea.setHeight(this.height - contentTop - (20 + BUTTON_GAP) - 20, true);
        this.entriesScrollArea.setX(20, true);
        this.entriesScrollArea.setY(contentTop + (20 + BUTTON_GAP), true);

        // Buttons sit one button height plus the gap above the list's bordered top, but never
        // above y 20.
        int buttonY = Math.max(20, (int) (this.entriesScrollArea.getYWithBorder() - 20 - BUTTON_GAP));

        // Buttons, right-aligned: [Edit as Text][Cancel][Done]
        int x = this.width - 20;
        // Walks from the right edge leftwards, so Done is rightmost. With width 640, Done and
        // Cancel 80 wide and Edit as Text 110 wide, the buttons land at 540, 455 and 340, and x
        // ends at 335.
        for (ExtendedButton button : new ExtendedButton[]{this.doneButton, this.cancelButton, this.editAsTextButton}) {
            // Skips buttons that have not been created yet.
            if (button == null) continue;
            x -= button.getWidth();
            button.setX(x);
            button.setY(buttonY);
            x -= BUTTON_GAP;
        }

        if (this.searchBar != null) {
            int searchBarX = 20 + LIST_ENTRY_TOP_DOWN_BORDER;
            this.searchBar.setX(searchBarX);
            this.searchBar.setY(contentTop + LIST_ENTRY_TOP_DOWN_BORDER);
            // The search bar fills the space left of the buttons, at least 100 wide. With x ending
            // at 335 and the bar starting at 21, it is 314 wide.
            this.searchBar.setWidth(Math.max(100, x - searchBarX));
        }
    }

    @Override
    public void setWindow(@Nullable PiPWindow window) {
        // Any request to close the window, not just the Cancel button, asks to discard unsaved
        // changes. The exception is the one close that Done or Cancel triggered themselves.
        if (window != null) {
            window.setCloseWindowCheck((closingWindow, decision) -> {
                if (this.skipCloseWarning) {
                    // The flag is consumed here, so any later close request is checked again.
                    this.skipCloseWarning = false;
                    decision.supply(true);
                    return;
                }
                this.confirmDiscardChanges(decision::supply);
            });
        }
        super.setWindow(window);
    }

    @Override
    public void onScreenClosed() {
        this.closeWithoutResult();
    }

    @Override
    public void onWindowClosedExternally() {
        this.closeWithoutResult();
    }

    private void closeWithoutResult() {
        // The menu is closed in every case, but null is reported only if no result was delivered
        // yet, so a close after Done leaves the Done result standing.
        this.closeRightClickContextMenu();
        if (this.resultHandled) return;
        this.resultHandled = true;
        this.callback.accept(null);
    }

    protected void onDone() {
        // The open inline edit is committed first so its typed value is part of the result. The
        // callback gets an unmodifiable copy from List.copyOf, detached from later draft changes.
        if (this.resultHandled) return;
        this.finishInlineEdit(true, false);
        this.closeRightClickContextMenu();
        this.resultHandled = true;
        // Must be set before closeWindow, because closing runs the window's close check, which
        // would otherwise ask for confirmation again.
        this.skipCloseWarning = true;
        this.callback.accept(List.copyOf(this.draft.getEntries()));
        this.closeWindow();
    }

    protected void requestCancel() {
        // Nothing happens when the user declines. An inline box that is still open counts as
        // unsaved through hasUnsavedChanges, even though it is not committed here.
        this.confirmDiscardChanges(discard -> {
            if (discard) {
                this.closeRightClickContextMenu();
                this.resultHandled = true;
                this.skipCloseWarning = true;
                this.callback.accept(null);
                this.closeWindow();
            }
        });
    }

    private void confirmDiscardChanges(@NotNull Consumer<Boolean> callback) {
        // Without unsaved changes the callback gets true at once and no dialog is shown. Otherwise
        // the warning dialog's answer is passed on.
        if (!this.hasUnsavedChanges()) {
            callback.accept(true);
            return;
        }
        Dialogs.openMessageWithCallback(Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.cancel_warning"), MessageDialogStyle.WARNING, callback);
    }

    private boolean hasUnsavedChanges() {
        // An open box counts as unsaved when a new entry has any text, or when an existing entry's
        // text differs from its original. Retyping "a" over "a" gives false.
        if (this.draft.isChanged()) return true;
        if (this.inlineEditBox == null) return false;
        String value = this.inlineEditBox.getValue();
        return this.inlineEditIsNew ? !value.isEmpty() : !value.equals(this.inlineEditOriginal);
    }

    // --- Right-click / context menu ---

    protected void updateRightClickContextMenu(boolean reopen) {
        // Rebuilds the menu from scratch after closing the old one. The visibility and active
        // suppliers read contextMenuTargetIndex and the draft whenever the menu queries them, so
        // one menu serves both a row target and empty space.
        boolean wasOpen = (this.rightClickContextMenu != null) && this.rightClickContextMenu.isOpen();
        if (this.rightClickContextMenu != null) {
            this.rightClickContextMenu.closeMenu();
        }
        this.rightClickContextMenu = new ContextMenu();

        this.rightClickContextMenu.addClickableEntry("add_entry", Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.add_entry"), (menu, entry) -> {
            // The target is read into a local before the menu chain closes. The new entry goes
            // just below the target (target 2 inserts at 3), or at the end when there is no
            // target.
            int target = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.startInlineAdd((target >= 0) ? (target + 1) : this.draft.size());
        }).setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.add_entry.desc"))).setIcon(MaterialIcons.ADD);
        // This entry and the row-specific actions below are shown only while the menu targets a
        // valid entry index.
        this.rightClickContextMenu.addSeparatorEntry("separator_after_add").addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget());

        this.rightClickContextMenu.addClickableEntry("edit_entry", Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_entry"), (menu, entry) -> {
            int target = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.startInlineEdit(target);
        }).addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget()).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.editor.shortcuts.enter")).setIcon(MaterialIcons.EDIT);
        // Always uses the multiline dialog, even for single-line entries, whereas plain Edit falls
        // back to it only for entries with line breaks.
        this.rightClickContextMenu.addClickableEntry("edit_entry_in_text_editor", Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_in_text_editor"), (menu, entry) -> {
            int target = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            if (this.isValidEntryIndex(target)) {
                this.openEntryTextEditor(target, this.draft.get(target), false);
            }
        }).addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget()).setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_in_text_editor.desc"))).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.shortcuts.shift_enter")).setIcon(MaterialIcons.EDIT_NOTE);
        this.rightClickContextMenu.addClickableEntry("duplicate_entry", Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.duplicate_entry"), (menu, entry) -> {
            int target = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.duplicateEntry(target);
        }).addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget()).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.shortcuts.duplicate")).setIcon(MaterialIcons.LIBRARY_ADD);
        this.rightClickContextMenu.addClickableEntry("delete_entry", Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.delete_entry"), (menu, entry) -> {
            int target = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.deleteEntry(target);
        }).addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget()).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.editor.shortcuts.delete")).setIcon(MaterialIcons.DELETE);

        this.rightClickContextMenu.addSeparatorEntry("separator_before_move").addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget());
        // The move actions leave the menu open. moveEntry moves contextMenuTargetIndex along with
        // the entry, so repeated clicks keep moving the same entry. They are active only when
        // reordering is allowed and a neighbour exists in that direction.
        this.rightClickContextMenu.addClickableEntry("move_entry_up", Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.move_up"), (menu, entry) -> this.moveEntry(this.contextMenuTargetIndex, true))
                .addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget()).addIsActiveSupplier((menu, entry) -> this.canReorder() && this.contextMenuTargetIndex > 0).setTooltipSupplier((menu, entry) -> this.getReorderTooltip()).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.shortcuts.alt_up")).setIcon(MaterialIcons.ARROW_UPWARD);
        this.rightClickContextMenu.addClickableEntry("move_entry_down", Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.move_down"), (menu, entry) -> this.moveEntry(this.contextMenuTargetIndex, false))
                .addIsVisibleSupplier((menu, entry) -> this.hasContextMenuTarget()).addIsActiveSupplier((menu, entry) -> this.canReorder() && this.isValidEntryIndex(this.contextMenuTargetIndex + 1)).setTooltipSupplier((menu, entry) -> this.getReorderTooltip()).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.shortcuts.alt_down")).setIcon(MaterialIcons.ARROW_DOWNWARD);

        this.rightClickContextMenu.addSeparatorEntry("separator_before_copy_paste");
        // Copy needs a target. Paste below is always available and inserts below the target or at
        // the end of the list.
        this.rightClickContextMenu.addClickableEntry("copy_entry", Component.translatable("fancymenu.editor.edit.copy"), (menu, entry) -> {
            int target = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.copyEntry(target);
        }).addIsActiveSupplier((menu, entry) -> this.hasContextMenuTarget()).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.editor.shortcuts.copy")).setIcon(MaterialIcons.CONTENT_COPY);
        this.rightClickContextMenu.addClickableEntry("paste_entry", Component.translatable("fancymenu.editor.edit.paste"), (menu, entry) -> {
            int target = this.contextMenuTargetIndex;
            menu.closeMenuChain();
            this.pasteEntry(target);
        }).setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.paste.desc"))).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.editor.shortcuts.paste")).setIcon(MaterialIcons.CONTENT_PASTE);

        this.rightClickContextMenu.addSeparatorEntry("separator_after_copy_paste");
        // Undo and redo keep the menu in place. On success the menu is rebuilt and reopened at its
        // previous position, without the open animation.
        this.rightClickContextMenu.addClickableEntry("undo", Component.translatable("fancymenu.editor.edit.undo"), (menu, entry) -> {
            if (this.undo()) this.updateRightClickContextMenu(true);
        }).addIsActiveSupplier((menu, entry) -> this.draft.canUndo()).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.editor.shortcuts.undo")).setIcon(MaterialIcons.UNDO);
        this.rightClickContextMenu.addClickableEntry("redo", Component.translatable("fancymenu.editor.edit.redo"), (menu, entry) -> {
            if (this.redo()) this.updateRightClickContextMenu(true);
        }).addIsActiveSupplier((menu, entry) -> this.draft.canRedo()).setShortcutTextSupplier((menu, entry) -> Component.translatable("fancymenu.editor.shortcuts.redo")).setIcon(MaterialIcons.REDO);

        this.rightClickContextMenu.addSeparatorEntry("separator_before_edit_as_text");
        // Active and tooltip follow canEditAsText, mirroring the Edit as Text button.
        this.rightClickContextMenu.addClickableEntry("edit_as_text", Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text"), (menu, entry) -> {
            menu.closeMenuChain();
            this.openEditAsText();
        }).addIsActiveSupplier((menu, entry) -> this.canEditAsText).setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable(this.canEditAsText
                ? "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text.desc"
                : "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text.unavailable"))).setIcon(MaterialIcons.NOTES);

        // Reopens when asked to, or when the old menu was open before the rebuild.
        if (reopen || wasOpen) this.openRightClickContextMenuAtMouse(true);
    }

    /**
     * Null while no search is active, so the move entries show a tooltip only when the filter is
     * what blocks them.
     */
    @Nullable
    private UITooltip getReorderTooltip() {
        return this.isSearching() ? UITooltip.of(Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.reorder_while_searching")) : null;
    }

    // --- Render ---

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // Layout and index gutter are refreshed every frame, so size changes and a growing entry
        // count take effect without re-running init.
        this.performInitialWidgetFocusActionInRender();
        this.updateLayout();
        this.updateIndexGutter();
        // Order matters: scroll first, then reposition the rows, then compute the drop slot
        // against the rows' new positions.
        if (this.dragging) {
            this.autoScrollWhileDragging(mouseY);
            this.entriesScrollArea.updateEntries(null);
            this.dropSlot = this.computeDropSlot(mouseY);
        }

        int searchBarTop = (this.searchBar != null) ? this.searchBar.getY() : (this.getLabeledContentTop() + LIST_ENTRY_TOP_DOWN_BORDER);
        // The "entries" label sits above the search bar by one text height plus the area-label
        // padding, and the count text is right-aligned on the same baseline.
        float labelY = searchBarTop - UIBase.getUITextHeightNormal() - UIBase.getAreaLabelVerticalPadding();
        int labelColor = UIBase.shouldBlur() ? UIBase.getUITheme().ui_blur_interface_generic_text_color.getColorInt() : UIBase.getUITheme().ui_interface_generic_text_color.getColorInt();
        UIBase.renderText(graphics, Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.entries"), 20.0F, labelY, labelColor);
        String countText = ManageVariablesWindowBody.getEntryCountText(this.draft.size());
        UIBase.renderText(graphics, countText, this.width - 20 - UIBase.getUITextWidth(countText), labelY, VariableRowEntry.TextStyle.MUTED.getColor());
    }

    @Override
    public void extractBackground(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // NO-OP
    }

    /**
     * Draws the empty-state hint, the drop line while dragging and the inline edit box, which is
     * not a registered widget and so is drawn here by hand.
     */
    @Override
    public void renderLateBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        ScrollArea area = this.entriesScrollArea;

        // Empty-state text drawn inside the list area.
        if (!this.hasEntryRows()) {
            // No entry rows means either the filter matched nothing or the list is empty. The
            // temporary inline-add row counts as an entry row here.
            Component hint = Component.translatable(this.isSearching()
                    ? "fancymenu.overlay.menu_bar.variables.manage.edit_list.no_search_results"
                    : "fancymenu.overlay.menu_bar.variables.manage.edit_list.empty_hint");
            float hintWidth = UIBase.getUITextWidthNormal(hint);
            // Centres the hint horizontally and vertically inside the list's inner area.
            float hintX = area.getInnerX() + (area.getInnerWidth() / 2.0F) - (hintWidth / 2.0F);
            float hintY = area.getInnerY() + (area.getInnerHeight() / 2.0F) - (UIBase.getUITextHeightNormal() / 2.0F);
            UIBase.renderText(graphics, hint, hintX, hintY, VariableRowEntry.TextStyle.MUTED.getColor());
        }

        if (this.dragging) this.renderDropIndicator(graphics);

        // The inline edit box is placed over its row's text region.
        ExtendedEditBox editBox = this.inlineEditBox;
        if (editBox != null) {
            EntryRow row = this.findEditedRow();
            // If the edited row is no longer among the rows, the edit is dropped without saving.
            if (row == null) {
                this.finishInlineEdit(false, false);
            } else {
                // The box is moved over the row's text region every frame, 3 pixels left of the
                // text and 3 pixels wider, so it follows scrolling and resizing.
                editBox.setX((int) row.getTextX() - 3);
                editBox.setY((int) row.getY() + LIST_ENTRY_TOP_DOWN_BORDER);
                editBox.setWidth(Math.max(20, (int) (row.getTextEndX() - row.getTextX()) + 3));
                editBox.setHeight((int) row.getHeight() - 2);
                // Clipped to the inner area so a row scrolled partly out of view does not draw its
                // box over the list border or the search bar.
                graphics.enableScissor((int) area.getInnerX(), (int) area.getInnerY(), (int) (area.getInnerX() + area.getInnerWidth()), (int) (area.getInnerY() + area.getInnerHeight()));
                editBox.extractRenderState(graphics, mouseX, mouseY, partialTicks);
                graphics.disableScissor();
                if (editBox.isMouseOver(mouseX, mouseY)) CursorHandler.setClientTickCursor(CursorHandler.CURSOR_WRITING);
            }
        }
    }

    /**
     * The largest shown index includes the temporary row of an inline add. Ten entries give a max
     * of 9 (one digit); starting an add raises it to 10, and the gutter widens to two digits.
     * Width is recomputed only when the digit count changes.
     */
    private void updateIndexGutter() {
        int maxIndex = Math.max(0, this.draft.size() - 1 + (this.inlineEditIsNew ? 1 : 0));
        int digits = String.valueOf(maxIndex).length();
        if (digits != this.indexGutterDigits) {
            this.indexGutterDigits = digits;
            this.indexGutterWidth = VariableRowEntry.getIndexColumnWidth(maxIndex);
        }
    }

    /**
     * Whitespace-only search text counts as no filter. A non-blank value is matched as typed, so "
     * a" matches only entries containing " a".
     */
    private boolean isSearching() {
        return (this.searchBar != null) && !this.searchBar.getValue().isBlank();
    }

    private void onSearchChanged() {
        // The filter changes which rows exist, so any edit is committed and any press or drag
        // dropped before the rows are rebuilt. Scroll is not restored.
        this.finishInlineEdit(true, false);
        this.resetDrag();
        this.rebuildRows(false);
    }

    // --- Row construction ---

    protected void rebuildRows(boolean keepScroll) {
        // Rebuilds all rows from the draft: the spacer, the entry rows that match the filter, the
        // temporary inline-add row if any, and the add row last. Scroll is read before clearing
        // and restored only when keepScroll is true.
        float scroll = this.entriesScrollArea.verticalScrollBar.getScroll();
        this.canEditAsText = ListEntriesDraft.canEditAsText(this.draft.getEntries());
        // Forces updateIndexGutter to recompute the gutter width on the next frame.
        this.indexGutterDigits = -1;
        this.entriesScrollArea.clearEntries();

        // The spacer cannot be selected, makes no click sound and has transparent backgrounds, so
        // it only adds a gap above the first row.
        CellScreen.SpacerScrollAreaEntry spacer = new CellScreen.SpacerScrollAreaEntry(this.entriesScrollArea, LIST_TOP_SPACER_HEIGHT);
        spacer.setSelectable(false);
        spacer.selectOnClick = false;
        spacer.setPlayClickSound(false);
        spacer.setBackgroundColorNormal(() -> DrawableColor.FULLY_TRANSPARENT);
        spacer.setBackgroundColorHover(() -> DrawableColor.FULLY_TRANSPARENT);
        this.entriesScrollArea.addEntry(spacer);

        // Case-insensitive substring match. Locale.ROOT keeps lowercasing independent of the
        // user's default locale.
        String search = this.isSearching() ? this.searchBar.getValue().toLowerCase(Locale.ROOT) : null;
        int size = this.draft.size();
        int rowHeight = this.getRowHeight();
        // Runs to size inclusive, so an inline add at the end can place its row after the last
        // entry. With 3 entries and an insert at 3, the new row is added at i = 3 and the loop
        // breaks before reading index 3.
        for (int i = 0; i <= size; i++) {
            // The inline-add row is inserted at its insert position to preview the new entry in place.
            if (this.inlineEditIsNew && (i == this.inlineEditIndex)) {
                // The temporary row has entry index -1 and shows the insert position as its
                // number. It is not subject to the filter; startInlineAdd clears the search
                // anyway.
                this.entriesScrollArea.addEntry(new EntryRow(this.entriesScrollArea, -1, i, "", rowHeight));
            }
            if (i == size) break;
            String entry = this.draft.get(i);
            if ((search == null) || entry.toLowerCase(Locale.ROOT).contains(search)) {
                // Entries at or after the insert position show a number one higher. Adding at 1 in
                // [a, b, c] shows a 0, the new row 1, b 2 and c 3.
                int displayIndex = (this.inlineEditIsNew && (i >= this.inlineEditIndex)) ? (i + 1) : i;
                this.entriesScrollArea.addEntry(new EntryRow(this.entriesScrollArea, i, displayIndex, entry, rowHeight));
            }
        }
        // The "Add a new entry" row sits at the very bottom.
        this.entriesScrollArea.addEntry(new AddEntryRow(this.entriesScrollArea, rowHeight));

        // The scroll is restored before updateEntries, so rows are positioned for the restored
        // scroll.
        if (keepScroll) this.entriesScrollArea.verticalScrollBar.setScroll(scroll);
        this.entriesScrollArea.updateEntries(null);
    }

    /**
     * Text height plus two borders and two outer paddings, truncated to int. A text height of 9
     * gives 9 + 2 + 6 = 17.
     */
    protected int getRowHeight() {
        return (int) (UIBase.getUITextHeightNormal() + (LIST_ENTRY_TOP_DOWN_BORDER * 2) + (LIST_ENTRY_OUTER_PADDING * 2));
    }

    /**
     * Ignores the spacer and the add row, but counts the temporary inline-add row.
     */
    private boolean hasEntryRows() {
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if (entry instanceof EntryRow) return true;
        }
        return false;
    }

    /**
     * A negative index returns null, so the temporary row (index -1) is never found by index.
     */
    @Nullable
    private EntryRow findEntryRow(int entryIndex) {
        if (entryIndex < 0) return null;
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if ((entry instanceof EntryRow row) && (row.entryIndex == entryIndex)) return row;
        }
        return null;
    }

    /**
     * Returns the temporary row while adding, otherwise the row whose entry index is being edited.
     * Null when no box is open.
     */
    @Nullable
    private EntryRow findEditedRow() {
        if (this.inlineEditBox == null) return null;
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if ((entry instanceof EntryRow row) && (this.inlineEditIsNew ? row.isNew() : (row.entryIndex == this.inlineEditIndex))) return row;
        }
        return null;
    }

    /**
     * Rows reachable with Up and Down, in display order: real entry rows plus the add row, without
     * the spacer or the temporary row.
     */
    @NotNull
    private List<ScrollAreaEntry> getNavigableRows() {
        List<ScrollAreaEntry> rows = new ArrayList<>();
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if (((entry instanceof EntryRow row) && !row.isNew()) || (entry instanceof AddEntryRow)) rows.add(entry);
        }
        return rows;
    }

    /**
     * Returns the first row flagged selected, or null.
     */
    @Nullable
    private ScrollAreaEntry getSelectedRow() {
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if (entry.isSelected()) return entry;
        }
        return null;
    }

    /**
     * Returns -1 when nothing is selected or the add row is selected.
     */
    private int getSelectedEntryIndex() {
        return (this.getSelectedRow() instanceof EntryRow row) ? row.entryIndex : -1;
    }

    private boolean isValidEntryIndex(int index) {
        return (index >= 0) && (index < this.draft.size());
    }

    /**
     * An index at or beyond the size selects the add row. If the wanted row does not exist, for
     * example because the filter hides it, every selection is cleared. The search bar loses focus
     * so keys act on rows.
     */
    private void selectEntry(int entryIndex) {
        ScrollAreaEntry row = (entryIndex >= this.draft.size()) ? this.findAddEntryRow() : this.findEntryRow(entryIndex);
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
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if (entry instanceof AddEntryRow row) return row;
        }
        return null;
    }

    private void clearSelection() {
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            entry.setSelected(false);
        }
    }

    /**
     * The scroll value is a fraction of the total scroll height. Rows of 17 after a 5-pixel spacer
     * put entry 10 at offset 175. In a 100-high view scrolled to 0, its bottom at 192 overflows,
     * so the target is 92. With a total of 400 that is a scroll of 0.23.
     */
    private void ensureRowVisible(@NotNull ScrollAreaEntry row) {
        ScrollArea area = this.entriesScrollArea;
        float totalScrollHeight = area.getTotalScrollHeight();
        // A total of zero or less means everything fits. Returning here also avoids dividing by
        // zero below.
        if (totalScrollHeight <= 0) return;
        float rowOffset = 0;
        for (ScrollAreaEntry entry : area.getEntries()) {
            if (entry == row) break;
            rowOffset += entry.getHeight();
        }
        float scrolledPixels = area.verticalScrollBar.getScroll() * totalScrollHeight;
        float rowTop = rowOffset - scrolledPixels;
        float targetPixels = scrolledPixels;
        // A row above the view is aligned to the top edge, a row below it to the bottom edge. A
        // visible row leaves the scroll unchanged.
        if (rowTop < 0) targetPixels = rowOffset;
        else if ((rowTop + row.getHeight()) > area.getInnerHeight()) targetPixels = (rowOffset + row.getHeight()) - area.getInnerHeight();
        if (targetPixels != scrolledPixels) {
            area.verticalScrollBar.setScroll(Mth.clamp(targetPixels / totalScrollHeight, 0.0F, 1.0F));
            area.updateEntries(null);
        }
    }

    /**
     * Returns an entry or add row only when the point is inside the inner area, so hidden parts of
     * rows scrolled past the edge are never hit.
     */
    @Nullable
    private ScrollAreaEntry getRowAt(double mouseX, double mouseY) {
        if (!this.entriesScrollArea.isMouseOverInnerArea(mouseX, mouseY)) return null;
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if (!(entry instanceof EntryRow) && !(entry instanceof AddEntryRow)) continue;
            if (UIBase.isXYInArea(mouseX, mouseY, entry.getX(), entry.getY(), entry.getWidth(), entry.getHeight())) return entry;
        }
        return null;
    }

    // --- Inline add / edit ---

    /**
     * Opens the inline editor. Entries containing line breaks are not edited inline but opened in
     * the text editor dialog.
     */
    protected void startInlineEdit(int entryIndex) {
        // Does nothing for an invalid index. Entries with a line break go straight to the dialog,
        // because the single-line box cannot show them.
        if (!this.isValidEntryIndex(entryIndex)) return;
        // Commits any other open edit first, so at most one box exists.
        this.finishInlineEdit(true, false);
        String value = this.draft.get(entryIndex);
        if (VariableTextUtils.containsLineBreak(value)) {
            this.openEntryTextEditor(entryIndex, value, false);
            return;
        }
        EntryRow row = this.findEntryRow(entryIndex);
        // Entries hidden by the search filter have no row and cannot be edited inline.
        if (row == null) return;
        this.selectEntry(entryIndex);
        this.inlineEditIndex = entryIndex;
        this.inlineEditIsNew = false;
        this.inlineEditOriginal = value;
        this.openInlineEditBox(value);
    }

    /**
     * Starts adding a new entry at the given position: the row is inserted there, then the box
     * opens and the row is selected and scrolled into view.
     */
    protected void startInlineAdd(int index) {
        this.finishInlineEdit(true, false);
        this.resetDrag();
        // Selection is read before clearing the search. Clearing fires the search bar's responder,
        // which rebuilds the rows and loses the old selection.
        int selectedBefore = this.getSelectedEntryIndex();
        if (this.isSearching()) this.searchBar.setValue("");
        this.selectionBeforeAdd = selectedBefore;
        // Out-of-range positions are clamped. Index 7 with 3 entries becomes 3, which is the end
        // of the list.
        this.inlineEditIndex = Mth.clamp(index, 0, this.draft.size());
        this.inlineEditIsNew = true;
        this.inlineEditOriginal = "";
        // The rebuild inserts the temporary row, because inlineEditIsNew and inlineEditIndex are
        // already set.
        this.rebuildRows(true);
        this.openInlineEditBox("");
        EntryRow row = this.findEditedRow();
        if (row != null) {
            row.setSelected(true);
            this.ensureRowVisible(row);
        }
    }

    /**
     * The cursor goes to the end and the highlight to 0, so the whole value starts selected and
     * typing replaces it. Focus moves from the search bar to the box, and only new entries get the
     * placeholder hint.
     */
    private void openInlineEditBox(@NotNull String value) {
        ExtendedEditBox box = new ExtendedEditBox(Minecraft.getInstance().font, 0, 0, 20, 10, Component.empty());
        box.setMaxLength(1_000_000);
        box.setValue(value);
        box.setCursorPosition(value.length());
        box.setHighlightPos(0);
        if (this.inlineEditIsNew) {
            box.setHintFancyMenu(consumes -> Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.new_entry_hint"));
        }
        UIBase.applyDefaultWidgetSkinTo(box, UIBase.shouldBlur());
        this.inlineEditBox = box;
        if (this.searchBar != null) this.searchBar.setFocused(false);
        box.setFocused(true);
        this.setFocused(box);
    }

    /**
     * @param addAnother immediately opens another inline-add box below the added entry.
     * @return whether an inline add was discarded and the rows were rebuilt.
     */
    protected boolean finishInlineEdit(boolean save, boolean addAnother) {
        // Edit state is cleared before any rebuild. That way rebuildRows no longer inserts the
        // temporary row, and findEditedRow sees no edit.
        ExtendedEditBox box = this.inlineEditBox;
        if (box == null) return false;
        String value = box.getValue();
        int index = this.inlineEditIndex;
        boolean isNew = this.inlineEditIsNew;

        this.inlineEditBox = null;
        this.inlineEditIndex = -1;
        this.inlineEditIsNew = false;
        box.setFocused(false);
        if (this.getFocused() == box) this.setFocused(null);

        if (!isNew) {
            // For an existing entry, the row's text is updated in place, without a rebuild, only
            // when the draft's set returns true; otherwise nothing changes. The last argument is
            // the selection handed to the draft.
            if (save && this.isValidEntryIndex(index) && this.draft.set(index, value, index)) {
                EntryRow row = this.findEntryRow(index);
                if (row != null) row.setEntry(value);
            }
            return false;
        } else {
            // Cancelling or leaving a new entry empty discards it. The rows are rebuilt without
            // the temporary row, and the earlier selection is restored, or the insert position
            // clamped to the size. Adding at the end of 3 entries with nothing selected gives 3,
            // the add row.
            if (!save || value.isEmpty()) {
                this.rebuildRows(true);
                this.selectEntry(this.isValidEntryIndex(this.selectionBeforeAdd) ? this.selectionBeforeAdd : Math.min(index, this.draft.size()));
                // Reports the rebuild, so mouseClicked consumes a click that landed on rows which
                // no longer exist.
                return true;
            }
            // Rows are patched instead of rebuilt: the temporary row takes the insert index and
            // rows at or after it shift by one. Inserting at 1 turns old indices 1 and 2 into 2
            // and 3. Their shown numbers already include this shift.
            this.draft.insert(index, value, this.selectionBeforeAdd);
            for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
                if (!(entry instanceof EntryRow row)) continue;
                if (row.isNew()) {
                    row.entryIndex = index;
                    row.setEntry(value);
                } else if (row.entryIndex >= index) {
                    row.entryIndex++;
                }
            }
            // Enter while adding opens another inline add right below the entry just inserted.
            if (addAnother) this.startInlineAdd(index + 1);
            return false;
        }
    }

    /**
     * Hands the currently edited value from the inline box to the multiline text editor
     * (Shift+Enter while editing an entry).
     */
    private void switchInlineEditToTextEditor() {
        // The value is handed over unsaved. For a new entry the temporary row is removed by the
        // rebuild, and the dialog then inserts rather than replaces, at the same position.
        ExtendedEditBox box = this.inlineEditBox;
        if (box == null) return;
        String value = box.getValue();
        int index = this.inlineEditIndex;
        boolean isNew = this.inlineEditIsNew;

        this.inlineEditBox = null;
        this.inlineEditIndex = -1;
        this.inlineEditIsNew = false;
        if (this.getFocused() == box) this.setFocused(null);
        if (isNew) this.rebuildRows(true);

        this.openEntryTextEditor(index, value, isNew);
    }

    // --- Dialogs ---

    /** Adds a new entry (when {@code insert} is true) or replaces the entry at {@code index} (multiline via dialog). */
    protected void openEntryTextEditor(int index, @NotNull String text, boolean insert) {
        // Adds (insert true) at the position index or replaces the entry at index, once the dialog
        // returns.
        Component title = Component.translatable(insert
                ? "fancymenu.overlay.menu_bar.variables.manage.edit_list.add_entry"
                : "fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_entry");
        // Selection handed to the draft: the one from before the inline add when inserting, else
        // the edited entry itself.
        int selectedBefore = insert ? this.selectionBeforeAdd : index;
        TextEditorWindowBody editor = new TextEditorWindowBody(title, null, result -> {
            // A null result means the dialog was cancelled, and the draft is left as it is.
            if (result == null) return;
            if (insert) {
                // The position is clamped again against the size at the moment the dialog returns.
                int insertIndex = Mth.clamp(index, 0, this.draft.size());
                this.draft.insert(insertIndex, result, selectedBefore);
                this.rebuildRows(true);
                this.selectEntry(insertIndex);
            } else if (this.isValidEntryIndex(index) && this.draft.set(index, result, index)) {
                this.rebuildRows(true);
                this.selectEntry(index);
            }
        });
        editor.setMultilineMode(true);
        editor.setPlaceholdersAllowed(false);
        editor.setText(text);
        Pair<TextEditorWindowBody, PiPWindow> dialog = Dialogs.openGeneric(editor, title, null, PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        dialog.getSecond().setIcon(MaterialIcons.EDIT_NOTE);
    }

    /** Opens the whole list as text in the text editor ("Edit as Text" action). */
    protected void openEditAsText() {
        // Also guards the keyboard and menu paths, not only the button. An open inline edit is
        // committed first so the text includes it.
        if (!this.canEditAsText) return;
        this.finishInlineEdit(true, false);
        String text = ListEntriesDraft.toText(this.draft.getEntries());
        Component title = Component.translatable("fancymenu.overlay.menu_bar.variables.manage.edit_list.edit_as_text");
        TextEditorWindowBody editor = new TextEditorWindowBody(title, null, result -> {
            // Unchanged text returns early, so re-saving the same text records no change in the
            // draft.
            if ((result == null) || result.equals(text)) return;
            int selected = this.getSelectedEntryIndex();
            // The whole list is replaced by the parsed text. The previous selection is restored
            // only if that index still exists.
            if (this.draft.replaceAll(ListEntriesDraft.fromText(result), selected)) {
                this.rebuildRows(true);
                if (this.isValidEntryIndex(selected)) this.selectEntry(selected);
            }
        });
        editor.setMultilineMode(true);
        editor.setPlaceholdersAllowed(false);
        editor.setText(text);
        Pair<TextEditorWindowBody, PiPWindow> dialog = Dialogs.openGeneric(editor, title, null, PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        dialog.getSecond().setIcon(MaterialIcons.NOTES);
    }

    // --- Entry actions ---

    protected void deleteEntry(int entryIndex) {
        // After a delete, the entry now at the same index is selected, or the new last one when
        // the last was removed. Deleting index 4 of 5 selects 3. An empty list leaves nothing
        // selected.
        if (!this.isValidEntryIndex(entryIndex)) return;
        this.finishInlineEdit(true, false);
        // The second argument is the selection handed to the draft. Snapshots from undo and redo
        // return a selectedIndex that applyHistoryStep selects again.
        this.draft.remove(entryIndex, entryIndex);
        this.rebuildRows(true);
        if (this.draft.size() > 0) this.selectEntry(Math.min(entryIndex, this.draft.size() - 1));
    }

    protected void duplicateEntry(int entryIndex) {
        if (!this.isValidEntryIndex(entryIndex)) return;
        this.finishInlineEdit(true, false);
        // The draft returns where the copy went, and that index is selected after the rebuild.
        int copyIndex = this.draft.duplicate(entryIndex, entryIndex);
        this.rebuildRows(true);
        this.selectEntry(copyIndex);
    }

    /**
     * Reordering is blocked while a search filter is active, because the filtered view does not
     * correspond to draft indices, and while an inline edit is in progress.
     */
    protected boolean canReorder() {
        return !this.isSearching() && this.inlineEditBox == null;
    }

    /**
     * Does nothing while reordering is blocked or when the neighbour in that direction does not
     * exist. Alt+Up and Alt+Down share this path.
     */
    protected void moveEntry(int entryIndex, boolean up) {
        if (!this.canReorder() || !this.isValidEntryIndex(entryIndex)) return;
        int target = up ? entryIndex - 1 : entryIndex + 1;
        if (!this.isValidEntryIndex(target)) return;
        this.draft.move(entryIndex, target, entryIndex);
        this.rebuildRows(true);
        this.selectEntry(target);
        // Keeps an open menu aimed at the moved entry, because the move actions leave the menu
        // open.
        if (this.contextMenuTargetIndex == entryIndex) this.contextMenuTargetIndex = target;
    }

    /**
     * Copies the raw entry text to the system clipboard. Invalid indices are ignored.
     */
    protected void copyEntry(int entryIndex) {
        if (!this.isValidEntryIndex(entryIndex)) return;
        Minecraft.getInstance().keyboardHandler.setClipboard(this.draft.get(entryIndex));
    }

    /**
     * Pastes the whole clipboard as one entry, below the given entry or at the end when the index
     * is invalid (nothing or the add row selected). An empty clipboard is ignored.
     */
    protected void pasteEntry(int belowEntryIndex) {
        String text = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (text.isEmpty()) return;
        this.finishInlineEdit(true, false);
        int index = this.isValidEntryIndex(belowEntryIndex) ? (belowEntryIndex + 1) : this.draft.size();
        this.draft.insert(index, text, this.getSelectedEntryIndex());
        // The search is cleared so the pasted entry has a row to select. Clearing it fires a
        // rebuild of its own before the explicit one.
        if (this.isSearching()) this.searchBar.setValue("");
        this.rebuildRows(true);
        this.selectEntry(index);
    }

    // --- Undo / redo ---

    protected boolean undo() {
        // Both return whether a history step was applied. keyPressed lets the key fall through
        // when they return false.
        return this.applyHistoryStep(true);
    }

    protected boolean redo() {
        return this.applyHistoryStep(false);
    }

    /**
     * An open inline edit is discarded, not committed, so the history step applies to the draft as
     * it was. Any drag is dropped, and the current selection is handed to the draft. A null
     * snapshot means there was no step to apply.
     */
    private boolean applyHistoryStep(boolean undo) {
        this.finishInlineEdit(false, false);
        this.resetDrag();
        int selected = this.getSelectedEntryIndex();
        ListEntriesDraft.Snapshot snapshot = undo ? this.draft.undo(selected) : this.draft.redo(selected);
        if (snapshot == null) return false;
        this.rebuildRows(true);
        if (this.isValidEntryIndex(snapshot.selectedIndex())) this.selectEntry(snapshot.selectedIndex());
        else this.clearSelection();
        return true;
    }

    // --- Drag reorder ---

    private void resetDrag() {
        // Clears the press, the drag flag and the drop slot together, so a stale press cannot turn
        // into a drag later.
        this.pressedEntryIndex = -1;
        this.dragging = false;
        this.dropSlot = -1;
    }

    /** @return the index of the entry the dragged row would be inserted before, or the list size for the end. */
    private int computeDropSlot(double mouseY) {
        // Returns the first real row whose vertical middle lies below the pointer. Rows for
        // entries 0, 1 and 2 at y 100, 117 and 134 with height 17 and the pointer at 120 give slot
        // 1. Since reordering is blocked while searching, rows follow draft order here.
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if (!(entry instanceof EntryRow row) || row.isNew()) continue;
            if (mouseY < row.getY() + (row.getHeight() / 2.0F)) return row.entryIndex;
        }
        return this.draft.size();
    }

    /**
     * Runs once per frame from renderBody. Each frame near an edge moves the scroll by a tenth of
     * the wheel step, clamped to 0 to 1.
     */
    private void autoScrollWhileDragging(int mouseY) {
        ScrollArea area = this.entriesScrollArea;
        float step = 0.1F * area.verticalScrollBar.getWheelScrollSpeed();
        float scroll = area.verticalScrollBar.getScroll();
        if (mouseY <= (area.getInnerY() + DRAG_AUTO_SCROLL_EDGE)) {
            area.verticalScrollBar.setScroll(Math.max(0.0F, scroll - step));
        } else if (mouseY >= ((area.getInnerY() + area.getInnerHeight()) - DRAG_AUTO_SCROLL_EDGE)) {
            area.verticalScrollBar.setScroll(Math.min(1.0F, scroll + step));
        }
    }

    /**
     * Slots equal to the dragged index or one past it would leave the entry in place, so no line
     * is drawn. Dragging entry 2 hides the line for slots 2 and 3.
     */
    private void renderDropIndicator(@NotNull GuiGraphicsExtractor graphics) {
        int slot = this.dropSlot;
        if ((slot < 0) || (slot == this.pressedEntryIndex) || (slot == (this.pressedEntryIndex + 1))) return;
        // Stays -1 when there are no rows, and the clamp then puts the line at the top. For slot
        // equal to the size, the line ends below the last row.
        float lineY = -1.0F;
        for (ScrollAreaEntry entry : this.entriesScrollArea.getEntries()) {
            if (!(entry instanceof EntryRow row) || row.isNew()) continue;
            if (row.entryIndex == slot) {
                lineY = row.getY();
                break;
            }
            // Until the target row is found, the line sits below the last row seen.
            lineY = row.getY() + row.getHeight();
        }
        ScrollArea area = this.entriesScrollArea;
        // Clamped into the inner area so the line stays visible when the target row is scrolled
        // out of view. It is drawn 1 pixel tall around that y.
        float clampedY = Mth.clamp(lineY, area.getInnerY(), area.getInnerY() + area.getInnerHeight() - 1);
        UIBase.fillF(graphics, area.getInnerX(), clampedY - 0.5F, area.getInnerX() + area.getInnerWidth(), clampedY + 0.5F, VariableRowEntry.TextStyle.LABEL.getColor());
    }

    /**
     * Slots count positions before the dragged entry is removed, so slots after it shift down by
     * one. From 1 to slot 4 gives 3, from 3 to slot 0 gives 0, and slot 5 of 5 entries clamps to
     * 4.
     */
    private void dropDraggedEntry() {
        int from = this.pressedEntryIndex;
        int slot = this.dropSlot;
        // State is reset first, so a drop that changes nothing still ends the drag.
        this.resetDrag();
        if (!this.isValidEntryIndex(from) || (slot < 0)) return;
        int to = (slot > from) ? (slot - 1) : slot;
        to = Mth.clamp(to, 0, this.draft.size() - 1);
        if (this.draft.move(from, to, from)) {
            this.rebuildRows(true);
            this.selectEntry(to);
        }
    }

    // --- Input ---

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Unpacks the event so the int overload can also build new KeyEvents to forward to the
        // search bar, the inline box or the menu.
        return this.keyPressed(event.key(), event.scancode(), event.modifiers());
    }

    /**
     * Order of precedence: Ctrl+S (Done) works everywhere. Next, an open inline box takes every
     * key, then an open menu, then Escape cancels. Backspace always goes to the search bar, then
     * come undo and redo, then row shortcuts while the search bar is not focused, and finally
     * navigation.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean ctrl = InputUtils.isGuiShortcutModifierDown(modifiers);
        boolean shift = (modifiers & 1) != 0; // either Shift key
        boolean alt = (modifiers & 4) != 0; // either Alt key
        // Letter shortcuts compare the lowercased key name from InputUtils, not the raw key code.
        String keyName = InputUtils.getKeyName(keyCode, scanCode).toLowerCase(Locale.ROOT);
        boolean enterAlias = (keyCode == 257) || (keyCode == 335); // Enter / keypad Enter
        boolean navigateAlias = (keyCode == 265) || (keyCode == 264); // Up / Down

        if (ctrl && !shift && !alt && "s".equals(keyName)) {
            this.onDone();
            return true;
        }
        ExtendedEditBox box = this.inlineEditBox;
        // Every key is consumed while the box is open, so no list shortcut fires while typing.
        // Enter while adding passes addAnother to chain another add.
        if (box != null) {
            // Enter = done (+ add another below when adding), Escape = cancel,
            // Up/Down/Tab = done (+ jump to the adjacent row), Shift+Enter = continue in the text editor.
            if (enterAlias) {
                if (shift) this.switchInlineEditToTextEditor();
                else this.finishInlineEdit(true, this.inlineEditIsNew);
                return true;
            }
            if (keyCode == 256) { // Escape
                this.finishInlineEdit(false, false);
                return true;
            }
            // Tab only commits. Up and Down commit and then move the selection to the neighbouring
            // row.
            if (navigateAlias || (keyCode == 258)) { // Tab
                this.finishInlineEdit(true, false);
                if (navigateAlias) this.selectAdjacentRow(keyCode == 264);
                return true;
            }
            box.keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
            return true;
        }

        boolean contextMenuOpen = (this.rightClickContextMenu != null) && this.rightClickContextMenu.isOpen();
        // With the menu open, Escape closes just the menu. Up and Down drive the menu through
        // ContextMenuHandler, and other keys go to the default handling.
        if (contextMenuOpen) {
            if (keyCode == 256) {
                this.closeRightClickContextMenu();
                return true;
            }
            if (navigateAlias) {
                ContextMenuHandler.INSTANCE.keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
                return true;
            }
            return super.keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
        }

        // Without a box or menu, Escape means Cancel, with the unsaved-changes confirmation.
        if (keyCode == 256) {
            this.requestCancel();
            return true;
        }

        boolean searchBarFocused = (this.searchBar != null) && this.searchBar.isFocused();
        // Backspace always goes to the search bar.
        if ((keyCode == 259) && (this.searchBar != null)) {
            if (!searchBarFocused) this.focusSearchBar();
            this.searchBar.keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
            return true;
        }

        // Ctrl+Shift+Z redoes and Ctrl+Z undoes. When there is nothing to apply, the key falls
        // through to later checks.
        if (ctrl && "z".equals(keyName) && (shift ? this.redo() : this.undo())) return true;
        if (ctrl && "y".equals(keyName) && this.redo()) return true;

        // Row shortcuts apply only while the search bar is unfocused, so Ctrl+C, Ctrl+V, Delete
        // and Enter keep their text meaning inside the search field.
        if (!searchBarFocused) {
            int selected = this.getSelectedEntryIndex();
            if (ctrl && "c".equals(keyName) && (selected >= 0)) {
                this.copyEntry(selected);
                return true;
            }
            // With nothing or the add row selected, the selected index is -1 and paste appends at
            // the end.
            if (ctrl && "v".equals(keyName)) {
                this.pasteEntry(selected);
                return true;
            }
            if (ctrl && "d".equals(keyName) && (selected >= 0)) {
                this.duplicateEntry(selected);
                return true;
            }
            // Alt+Up moves the selected entry up, Alt+Down down.
            if (alt && navigateAlias && (selected >= 0)) {
                this.moveEntry(selected, keyCode == 265);
                return true;
            }
            if ((keyCode == 261) && (selected >= 0)) { // Delete
                this.deleteEntry(selected);
                return true;
            }
            // Enter on the add row starts an add at the end. On an entry, Enter edits inline and
            // Shift+Enter opens the text dialog.
            if (enterAlias) {
                ScrollAreaEntry selectedRow = this.getSelectedRow();
                if (selectedRow instanceof AddEntryRow) {
                    // Enter on the "+ add new entry" row: start adding at the end of the list.
                    this.startInlineAdd(this.draft.size());
                    return true;
                } else if (selected >= 0) {
                    if (shift) this.openEntryTextEditor(selected, this.draft.get(selected), false);
                    else this.startInlineEdit(selected);
                    return true;
                }
            }
        }
        // Tab is always consumed here and never reaches the default handling.
        if (keyCode == 258) return true;
        // Up and Down run even while the search bar is focused, because the search bar is slot 0
        // in the navigation ring.
        if (navigateAlias) return this.selectAdjacentRow(keyCode == 264);
        // Left / Right are consumed while the search bar is not focused.
        if (!searchBarFocused && ((keyCode == 263) || (keyCode == 262))) return true;

        return super.keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The inline box gets every character. Otherwise a printable character typed without the
        // shortcut modifier, with no menu open, moves focus to the search bar and starts
        // filtering.
        if (this.inlineEditBox != null) return this.inlineEditBox.charTyped(event);
        boolean contextMenuOpen = (this.rightClickContextMenu != null) && this.rightClickContextMenu.isOpen();
        char character = (char) event.codepoint();
        if (!contextMenuOpen && !Character.isISOControl(character) && !InputUtils.isGuiShortcutModifierDown() && (this.searchBar != null) && !this.searchBar.isFocused()) {
            this.focusSearchBar();
            if (this.searchBar.charTyped(event)) return true;
        }
        return super.charTyped(event);
    }

    /**
     * Clears the row selection so keys act on the search text instead of a row.
     */
    private void focusSearchBar() {
        if (this.searchBar == null) return;
        this.clearSelection();
        this.setFocused(this.searchBar);
        this.searchBar.setFocused(true);
    }

    /**
     * Takes focus away only if the search bar holds it, so other focus is left alone.
     */
    private void defocusSearchBar() {
        if (this.searchBar == null) return;
        this.searchBar.setFocused(false);
        if (this.getFocused() == this.searchBar) this.setFocused(null);
    }

    /**
     * Treats the search bar (0) and the navigable rows (1 to n) as a ring that wraps with
     * floorMod. With 2 entries and the add row, there are 4 targets, and Up from the search bar
     * gives 3, the add row. With nothing selected, Down goes to the first row and Up to the last.
     */
    private boolean selectAdjacentRow(boolean down) {
        List<ScrollAreaEntry> rows = this.getNavigableRows();
        int targets = rows.size() + 1;
        int current;
        if ((this.searchBar != null) && this.searchBar.isFocused()) {
            current = 0;
        } else {
            ScrollAreaEntry selected = this.getSelectedRow();
            int rowIndex = (selected != null) ? rows.indexOf(selected) : -1;
            current = (rowIndex >= 0) ? (rowIndex + 1) : -1;
        }
        int target = (current < 0) ? (down ? 1 : (targets - 1)) : Math.floorMod(current + (down ? 1 : -1), targets);
        if (target == 0) {
            this.focusSearchBar();
            return true;
        }
        // The min keeps the index in range even if the computed target exceeds the row count.
        ScrollAreaEntry row = rows.get(Math.min(target - 1, rows.size() - 1));
        this.defocusSearchBar();
        row.setSelected(true);
        this.ensureRowVisible(row);
        return true;
    }

    /**
     * A click outside an open inline box commits it and then continues as a normal click, unless
     * committing rebuilt the rows. A right click inside the list opens the context menu for the
     * row under the pointer.
     */
    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean isDoubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Clicks that belong to the context menu neither end an inline edit nor retarget the menu.
        boolean contextMenuInteracting = this.isUserNavigatingInRightClickContextMenu();

        // A click outside the inline editor closes it (keeping the value) and falls through, so the
        // click also selects whatever was clicked.
        ExtendedEditBox inlineBox = this.inlineEditBox;
        if (inlineBox != null && !contextMenuInteracting) {
            // Only the part of the box inside the visible list area receives clicks, so a box
            // scrolled partly out of view cannot be hit outside it.
            if (inlineBox.isMouseOver(mouseX, mouseY) && this.entriesScrollArea.isMouseOverInnerArea(mouseX, mouseY)) {
                inlineBox.mouseClicked(event, isDoubleClick);
                return true;
            }
            if (this.finishInlineEdit(true, false)) return true;
        }

        // A left click outside the menu closes it and clears the target.
        if ((button == 0) && !contextMenuInteracting) this.closeRightClickContextMenu();

        // The bordered bounds are used here, so right clicks on the border also open the menu. The
        // target is -1 for empty space, the spacer or the add row; any row under the pointer,
        // including the add row, gets selected.
        if (!contextMenuInteracting && (button == 1) && this.isInsideEntriesScrollArea(mouseX, mouseY)) {
            ScrollAreaEntry row = this.getRowAt(mouseX, mouseY);
            this.contextMenuTargetIndex = row instanceof EntryRow entryRow ? entryRow.entryIndex : -1;
            if (row != null) {
                this.defocusSearchBar();
                row.setSelected(true);
            }
            this.openRightClickContextMenuAtMouse(false);
            return true;
        }

        // If an inline box is open after the default handling but focus sits elsewhere, focus is
        // put back on the box so keys reach it.
        boolean handled = super.mouseClicked(event, isDoubleClick);
        ExtendedEditBox newFocusedBox = this.inlineEditBox;
        if (newFocusedBox != null && this.getFocused() != newFocusedBox) {
            this.setFocused(newFocusedBox);
            newFocusedBox.setFocused(true);
        }
        return handled;
    }

    /**
     * Only left clicks on real rows count. Two clicks on the same entry within 500 ms, at t=1000
     * and t=1400, start an inline edit; a click at t=1600 would not. Resetting lastClickedIndex
     * keeps a third click from counting again. Other clicks record a press for a possible drag.
     */
    private void onEntryRowClicked(@NotNull EntryRow row, double mouseX, double mouseY, int button) {
        if ((button != 0) || this.isUserNavigatingInRightClickContextMenu() || row.isNew()) return;
        this.defocusSearchBar();
        long now = System.currentTimeMillis();
        if ((row.entryIndex == this.lastClickedIndex) && ((now - this.lastClickTime) <= DOUBLE_CLICK_TIME_MS)) {
            this.lastClickedIndex = -1;
            this.resetDrag();
            this.startInlineEdit(row.entryIndex);
            return;
        }
        this.lastClickedIndex = row.entryIndex;
        this.lastClickTime = now;
        this.pressedEntryIndex = row.entryIndex;
        this.pressX = mouseX;
        this.pressY = mouseY;
        this.dragging = false;
    }

    /**
     * A left click on the add row starts an add at the end, unless the menu is being used.
     */
    private void onAddEntryRowClicked(int button) {
        if ((button != 0) || this.isUserNavigatingInRightClickContextMenu()) return;
        this.startInlineAdd(this.draft.size());
    }

    /**
     * The inline box gets the drag first, for text selection. A press becomes a drag once the
     * pointer is 3 or more pixels away and reordering is allowed: from (100, 50), (102, 52) is
     * 2.83 away and does not start one, while (103, 50) does. Starting a drag cancels double-click
     * detection and closes the menu.
     */
    @Override
    public boolean mouseDragged(@NotNull MouseButtonEvent event, double dragX, double dragY) {
        if (this.inlineEditBox != null && this.inlineEditBox.mouseDragged(event, dragX, dragY)) return true;
        if (event.button() == 0 && (this.pressedEntryIndex >= 0)) {
            if (!this.dragging && this.canReorder() && (Math.hypot(event.x() - this.pressX, event.y() - this.pressY) >= DRAG_START_DISTANCE)) {
                this.dragging = true;
                this.lastClickedIndex = -1;
                this.closeRightClickContextMenu();
            }
            // While dragging, the event is consumed so the scroll area does not also react to it.
            if (this.dragging) {
                this.dropSlot = this.computeDropSlot(event.y());
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        // The box gets every release, so a text selection started inside it always ends.
        if (this.inlineEditBox != null) this.inlineEditBox.mouseReleased(event);
        // The left button with no active drag just clears the press, so a later move cannot start a drag.
        if (event.button() == 0) {
            // Releasing the left button ends a drag with a drop.
            if (this.dragging) {
                this.dropDraggedEntry();
                return true;
            }
            this.resetDrag();
        }
        return super.mouseReleased(event);
    }

    /**
     * Uses the bordered bounds, unlike getRowAt, which uses only the inner area.
     */
    protected boolean isInsideEntriesScrollArea(double mouseX, double mouseY) {
        ScrollArea area = this.entriesScrollArea;
        return UIBase.isXYInArea(mouseX, mouseY, area.getXWithBorder(), area.getYWithBorder(), area.getWidthWithBorder(), area.getHeightWithBorder());
    }

    protected boolean isUserNavigatingInRightClickContextMenu() {
        return (this.rightClickContextMenu != null) && this.rightClickContextMenu.isUserNavigatingInMenu();
    }

    /**
     * True only when the menu was opened on an entry that still exists in the draft.
     */
    protected boolean hasContextMenuTarget() {
        return this.isValidEntryIndex(this.contextMenuTargetIndex);
    }

    protected void closeRightClickContextMenu() {
        if (this.rightClickContextMenu != null) this.rightClickContextMenu.closeMenu();
        this.contextMenuTargetIndex = -1;
    }

    /**
     * Reopening reuses the stored position, cast to int, and skips the open animation; otherwise
     * the current mouse position is used. The position used is stored for the next reopen.
     */
    protected void openRightClickContextMenuAtMouse(boolean reopen) {
        if (this.rightClickContextMenu == null) return;
        int mX = MouseInput.getMouseX();
        if (reopen && !Float.isNaN(this.rightClickContextMenuLastOpenX)) mX = (int) this.rightClickContextMenuLastOpenX;
        int mY = MouseInput.getMouseY();
        if (reopen && !Float.isNaN(this.rightClickContextMenuLastOpenY)) mY = (int) this.rightClickContextMenuLastOpenY;
        if (reopen) this.rightClickContextMenu.supressOpenAnimationForNextOpen();
        ContextMenuHandler.INSTANCE.setAndOpen(this.rightClickContextMenu, mX, mY);
        this.rightClickContextMenuLastOpenX = (float) mX;
        this.rightClickContextMenuLastOpenY = (float) mY;
    }

    /**
     * A single list entry row. {@link #entryIndex} is {@code -1} for the temporary row shown while
     * an inline add is in progress.
     */
    protected class EntryRow extends VariableRowEntry {

        /**
         * Not final: finishInlineEdit renumbers rows in place after an inline insert instead of
         * rebuilding them.
         */
        protected int entryIndex;
        /**
         * The number shown in the gutter. It can differ from entryIndex during an inline add, and
         * its text is built once in the constructor.
         */
        protected final int displayIndex;
        @NotNull
        protected String entry;
        @NotNull
        private final String displayIndexText;

        protected EntryRow(@NotNull ScrollArea parent, int entryIndex, int displayIndex, @NotNull String entry, int height) {
            super(parent, height);
            this.entryIndex = entryIndex;
            this.displayIndex = displayIndex;
            this.entry = entry;
            this.displayIndexText = String.valueOf(displayIndex);
        }

        protected boolean isNew() {
            return this.entryIndex < 0;
        }

        protected void setEntry(@NotNull String entry) {
            this.entry = entry;
            this.invalidateText();
        }

        /**
         * Every row reads the editor's shared gutter width, so the numbers and the add icon line
         * up in one column.
         */
        @Override
        protected float getLeadingWidth() {
            return ListVariableEditorWindowBody.this.indexGutterWidth;
        }

        @Override
        protected void renderLeading(@NotNull GuiGraphicsExtractor graphics, float x, float centerY) {
            this.renderIndex(graphics, this.displayIndexText, x, this.getLeadingWidth(), centerY);
        }

        /**
         * Space for the drag handle is reserved only on real rows, and only while reordering is
         * possible.
         */
        @Override
        protected float getTrailingWidth() {
            return (!this.isNew() && ListVariableEditorWindowBody.this.canReorder()) ? this.getIconSize() : 0.0F;
        }

        @Override
        protected void renderTrailing(@NotNull GuiGraphicsExtractor graphics, float x, float centerY, int mouseX, int mouseY) {
            // The handle shows on the hovered row while nothing is dragged, and only on the
            // dragged row during a drag.
            boolean dragged = ListVariableEditorWindowBody.this.dragging && (ListVariableEditorWindowBody.this.pressedEntryIndex == this.entryIndex);
            if (dragged || (this.isHovered() && !ListVariableEditorWindowBody.this.dragging)) {
                this.renderIcon(graphics, MaterialIcons.DRAG_INDICATOR, x, centerY, this.getSubtleIconColor());
            }
        }

        @Override
        protected boolean shouldRenderText() {
            // The edited row hides its own text while the inline box covers it: the temporary row
            // while adding, otherwise the row at the edited index.
            ListVariableEditorWindowBody editor = ListVariableEditorWindowBody.this;
            if (editor.inlineEditBox == null) return true;
            // The edited row's text is drawn by the inline edit box in renderLateBody.
            return editor.inlineEditIsNew ? !this.isNew() : (this.entryIndex != editor.inlineEditIndex);
        }

        @Override
        @NotNull
        protected List<VariableRowEntry.Segment> buildSegments() {
            List<VariableRowEntry.Segment> segments = new ArrayList<>();
            // An empty entry shows a muted placeholder so the row is not blank.
            if (this.entry.isEmpty()) {
                segments.add(new VariableRowEntry.Segment(I18n.get("fancymenu.overlay.menu_bar.variables.manage.empty_value"), VariableRowEntry.TextStyle.MUTED));
            } else {
                this.addSingleLineSegments(segments, this.entry, VariableRowEntry.TextStyle.LABEL);
            }
            return segments;
        }

        /**
         * Forwards clicks to the editor, which handles double-click editing and drag presses.
         */
        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
            ListVariableEditorWindowBody.this.onEntryRowClicked(this, mouseX, mouseY, button);
        }

    }

    /**
     * The "Add a new entry" row at the very bottom of the list.
     */
    protected class AddEntryRow extends VariableRowEntry {

        /**
         * Shares the entry rows' gutter width so its icon sits in the index column.
         */
        protected AddEntryRow(@NotNull ScrollArea parent, int height) {
            super(parent, height);
        }

        @Override
        protected float getLeadingWidth() {
            return ListVariableEditorWindowBody.this.indexGutterWidth;
        }

        @Override
        protected void renderLeading(@NotNull GuiGraphicsExtractor graphics, float x, float centerY) {
            // The add icon is right-aligned in the gutter and gets the full icon colour when the
            // row is hovered or selected, otherwise the subtle one.
            boolean highlighted = this.isHovered() || this.isSelected();
            this.renderIcon(graphics, MaterialIcons.ADD, x + this.getLeadingWidth() - this.getIconSize(), centerY,
                    highlighted ? UIBase.getUITheme().getUIIconColor(1.0F) : this.getSubtleIconColor());
        }

        @Override
        @NotNull
        protected List<VariableRowEntry.Segment> buildSegments() {
            return List.of(new VariableRowEntry.Segment(I18n.get("fancymenu.overlay.menu_bar.variables.manage.edit_list.add_entry"), VariableRowEntry.TextStyle.MUTED));
        }

        /**
         * Forwards clicks to the editor, which starts an add at the end on a left click.
         */
        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
            ListVariableEditorWindowBody.this.onAddEntryRowClicked(button);
        }

    }

}
