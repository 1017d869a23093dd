/*
 * Tests the list editor's undo history directly on a ListEntriesDraft, then drives
 * ListVariableEditorWindowBody with simulated keys and checks what it hands to its callback. The
 * draft test follows one fixed sequence of edits, so every undo and redo expectation depends on
 * the steps before it. The window tests open a fresh editor through open, whose callback appends
 * each delivered list. closeWindows clears every window after each test so the next one starts
 * with none open.
 */
package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The list draft's undo/redo history and the list editor's key rules (inline edit and add, the
 * search bar, reordering, save and cancel).
 */
class ListVariableEditorRulesTest {

    @AfterEach
    void closeWindows() {
        // Each window's close check is removed first, so windows left with unsaved edits still
        // close.
        PiPWindowHandler.INSTANCE.getOpenWindows().forEach(window -> PiPWindowHandler.INSTANCE.closeWindow(window.setCloseWindowCheck(null)));
    }

    @Test
    void draftUndoesAndRedoesStepsWithTheirSelection() {
        // Starts from [a, b] with an empty history.
        ListEntriesDraft draft = new ListEntriesDraft(List.of("a", "b"));
        // An equal value records no step.
        assertFalse(draft.set(0, "a", 0));
        assertFalse(draft.canUndo());
        // Inserts c at index 2 with selection 1, giving [a, b, c].
        draft.insert(2, "c", 1);
        // Moves a from index 0 to 2, giving [b, c, a].
        draft.move(0, 2, 0);
        // Removes index 1, the c, giving [b, a].
        draft.remove(1, 2);
        assertEquals(List.of("b", "a"), draft.getEntries());

        // The argument to undo is the selection at the moment of undoing, kept for redo; the
        // returned index 2 is the selection recorded with the remove, and c is back.
        assertEquals(2, draft.undo(5).selectedIndex());
        assertEquals(List.of("b", "c", "a"), draft.getEntries());
        // Undoing the move returns its recorded selection 0 and restores the order [a, b, c].
        assertEquals(0, draft.undo(4).selectedIndex());
        assertEquals(List.of("a", "b", "c"), draft.getEntries());
        // Redo gives back the selection the undo was made with.
        assertEquals(4, draft.redo(0).selectedIndex());
        assertEquals(List.of("b", "c", "a"), draft.getEntries());
        // A new edit ends the redo chain.
        draft.set(0, "x", 0);
        assertFalse(draft.canRedo());
        assertNull(draft.redo(0));
        while (draft.canUndo()) draft.undo(0);
        assertEquals(List.of("a", "b"), draft.getEntries());
        // Back at the starting entries, the draft reports no change.
        assertFalse(draft.isChanged());

        // The history keeps the last 100 steps.
        for (int i = 0; i < 105; i++) draft.insert(0, "n" + i, 0);
        int undone = 0;
        while (draft.undo(0) != null) undone++;
        assertEquals(100, undone);
        // 107 entries minus 100 undone inserts leaves 7: the five oldest inserts stay because
        // their steps fell out of the history.
        assertEquals(7, draft.size());
    }

    @Test
    void inlineEditAndAddFollowTheKeys() {
        List<List<String>> results = this.open(List.of("apple", "banana"));
        // Enter edits the selected row inline; the whole value is selected, so typing replaces
        // it, and list shortcuts go to the box while it is open.
        TestGame.key(GLFW.GLFW_KEY_DOWN, 0);
        // Down moved from the search bar to apple; Enter opens apple for inline editing.
        TestGame.key(GLFW.GLFW_KEY_ENTER, 0);
        TestGame.type("kiwi");
        // With the box open, Ctrl+D goes to the box, so no duplicate row appears.
        TestGame.key(GLFW.GLFW_KEY_D, GLFW.GLFW_MOD_CONTROL);
        // Enter commits kiwi, giving [kiwi, banana].
        TestGame.key(GLFW.GLFW_KEY_ENTER, 0);
        // Escape drops an inline edit without closing the editor.
        TestGame.key(GLFW.GLFW_KEY_ENTER, 0);
        TestGame.type("x");
        TestGame.key(GLFW.GLFW_KEY_ESCAPE, 0);
        // Nothing has been delivered yet: commits and the dropped edit only change the draft.
        assertTrue(results.isEmpty());
        // Up from the search bar selects the last row, the add row: Enter adds at the end and
        // each Enter opens the next add below, which Escape drops while it is empty.
        TestGame.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        // Backspace first returns focus to the search bar, so Up from there reaches the add row.
        TestGame.key(GLFW.GLFW_KEY_UP, 0);
        TestGame.key(GLFW.GLFW_KEY_ENTER, 0);
        TestGame.type("cherry");
        // Enter commits cherry as a third entry and opens a new add row below it.
        TestGame.key(GLFW.GLFW_KEY_ENTER, 0);
        // Escape drops the still-empty add row, leaving cherry selected.
        TestGame.key(GLFW.GLFW_KEY_ESCAPE, 0);
        // Ctrl+S saves, with a pending inline value included.
        TestGame.key(GLFW.GLFW_KEY_ENTER, 0);
        // The Enter above opened cherry with its whole value selected, so "date" replaces it,
        // which is why cherry is missing from the saved list.
        TestGame.type("date");
        TestGame.key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);
        // A single delivery: the list saved by Ctrl+S.
        assertEquals(List.of(List.of("kiwi", "banana", "date")), results);
    }

    @Test
    void searchTakesTypingAndBlocksReordering() {
        List<List<String>> results = this.open(List.of("apple", "banana", "cherry"));
        // Alt+Down moves the selected entry.
        TestGame.key(GLFW.GLFW_KEY_DOWN, 0);
        // Alt+Down moves apple one place down, giving [banana, apple, cherry].
        TestGame.key(GLFW.GLFW_KEY_DOWN, GLFW.GLFW_MOD_ALT);
        // A printable key with the list focused goes into the search bar; while it filters,
        // entries don't move. Backspace goes back to the search bar too.
        TestGame.type("ch");
        // With "ch" filtering, Down selects the only match, cherry; the Alt+Up after it leaves the
        // order unchanged.
        TestGame.key(GLFW.GLFW_KEY_DOWN, 0);
        TestGame.key(GLFW.GLFW_KEY_UP, GLFW.GLFW_MOD_ALT);
        TestGame.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        // Two Backspaces remove the two typed characters and clear the filter.
        TestGame.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        TestGame.key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);
        assertEquals(List.of(List.of("banana", "apple", "cherry")), results);

        // Escape without changes closes at once and delivers nothing.
        List<List<String>> cancelled = this.open(List.of("apple"));
        TestGame.key(GLFW.GLFW_KEY_ESCAPE, 0);
        assertTrue(PiPWindowHandler.INSTANCE.getOpenWindows().isEmpty());
        // A cancel delivers exactly one null.
        assertEquals(Collections.singletonList(null), cancelled);
    }

    /** Opens the editor; the returned list collects what it delivers (null for nothing). */
    private List<List<String>> open(List<String> entries) {
        TestGame.start();
        List<List<String>> results = new ArrayList<>();
        // The editor is named "fruits" and gets a null second argument to openInWindow; each
        // delivery is appended to results.
        ListVariableEditorWindowBody.openInWindow(new ListVariableEditorWindowBody("fruits", entries, results::add), null);
        // One tick lets the editor open before keys are sent to it.
        TestGame.runTicks(1);
        return results;
    }

}
