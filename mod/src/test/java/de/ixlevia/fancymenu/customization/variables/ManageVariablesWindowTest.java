/*
 * Drives ManageVariablesWindowBody and the windows it opens with simulated clicks and keys,
 * checking the variables stored in VariableHandler after each step. The test starts from a fixed
 * pair of variables. It edits the list "fruits" in the list editor, cancels a second edit, and
 * converts the text "csv" to a list and back. Every expectation depends on the state the earlier
 * steps left behind. The variables present before the test are snapshotted when the test instance
 * is built and restored in cleanUp.
 */
package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Manage Variables window over the title screen, used through the game's mouse and
 * keyboard: a list variable edited in the list editor with its keys and saved, an edit cancelled,
 * and a text variable converted to a list and back.
 */
class ManageVariablesWindowTest {

    /**
     * Taken when JUnit builds the test instance, before the test replaces the variables; cleanUp
     * restores it.
     */
    private final List<UserVariableSnapshot> variablesBefore = VariableHandler.getVariableSnapshots();

    @AfterEach
    void cleanUp() {
        PiPWindowHandler.INSTANCE.getOpenWindows().forEach(window -> PiPWindowHandler.INSTANCE.closeWindow(window.setCloseWindowCheck(null)));
        // Puts the earlier variables back, undoing both the replacement and the edits.
        VariableHandler.replaceVariables(this.variablesBefore);
    }

    @Test
    void listIsEditedByKeysAndVariablesAreConverted() {
        TestGame.start();
        // As clicked below, row 0 is the list "fruits" and row 1 the text "csv".
        VariableHandler.replaceVariables(List.of(UserVariableSnapshot.ofList("fruits", List.of("apple", "banana"), false),
                new UserVariableSnapshot("csv", " a, b,,c", false)));
        AtomicReference<List<UserVariableSnapshot>> result = new AtomicReference<>();
        // result receives the variable list when the manager is closed with Done.
        ManageVariablesWindowBody.openInWindow(new ManageVariablesWindowBody(result::set));
        TestGame.runTicks(2);
        PiPWindow manageWindow = this.frontWindow();
        ManageVariablesWindowBody manager = assertInstanceOf(ManageVariablesWindowBody.class, manageWindow.getScreen());

        // Selects fruits so that Edit List opens it.
        this.clickRow(manageWindow, manager, 0);
        TestGame.click(manageWindow, TestGame.button(manager, "Edit List"));
        PiPWindow editorWindow = this.frontWindow();
        assertInstanceOf(ListVariableEditorWindowBody.class, editorWindow.getScreen());
        // Down leaves the search bar for the first row; Ctrl+D duplicates it, Delete removes the
        // copy, Ctrl+Z brings it back and Ctrl+Y removes it again.
        TestGame.key(GLFW.GLFW_KEY_DOWN, 0);
        // Ctrl+D copies apple, giving [apple, apple, banana].
        TestGame.key(GLFW.GLFW_KEY_D, GLFW.GLFW_MOD_CONTROL);
        // Delete removes the copy again, giving [apple, banana].
        TestGame.key(GLFW.GLFW_KEY_DELETE, 0);
        TestGame.key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        // Ctrl+Y redoes that delete, back to [apple, banana].
        TestGame.key(GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);
        // Redo selects the row that was selected before the undo: banana, copied and pasted below.
        TestGame.key(GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL);
        TestGame.key(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
        // The variable is not touched until the editor saves.
        assertEquals(List.of("apple", "banana"), VariableHandler.getListEntries("fruits"));
        TestGame.key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);
        // Ctrl+S writes the edited list and closes the editor.
        assertEquals(List.of("apple", "banana", "banana"), VariableHandler.getListEntries("fruits"));
        // Ctrl+C put the selected banana on the game's clipboard.
        assertEquals("banana", TestGame.start().keyboardHandler.getClipboard());
        assertFalse(PiPWindowHandler.INSTANCE.getOpenWindows().contains(editorWindow));

        // Cancel: Escape asks before the change is dropped; nothing reaches the variable.
        TestGame.click(manageWindow, TestGame.button(manager, "Edit List"));
        TestGame.key(GLFW.GLFW_KEY_DOWN, 0);
        // Delete removes apple from the editor's draft only.
        TestGame.key(GLFW.GLFW_KEY_DELETE, 0);
        TestGame.key(GLFW.GLFW_KEY_ESCAPE, 0);
        PiPWindow warning = this.frontWindow();
        // OK on the warning drops the change and closes the editor.
        TestGame.click(warning, TestGame.button(warning.getScreen(), "OK"));
        assertEquals(List.of("apple", "banana", "banana"), VariableHandler.getListEntries("fruits"));
        // Only the editor closed; the manager window is in front again.
        assertSame(manageWindow, this.frontWindow());

        // The text " a, b,,c" split at "," with trimmed entries and empty ones left out.
        this.clickRow(manageWindow, manager, 1);
        TestGame.click(manageWindow, TestGame.button(manager, "Convert"));
        assertInstanceOf(ConvertTextToListWindowBody.class, this.frontWindow().getScreen());
        // Enter accepts the conversion with the dialog's settings as opened.
        TestGame.key(GLFW.GLFW_KEY_ENTER, 0);
        assertEquals(List.of("a", "b", "c"), VariableHandler.getListEntries("csv"));
        TestGame.click(manageWindow, TestGame.button(manager, "Convert"));
        assertInstanceOf(ConvertListToTextWindowBody.class, this.frontWindow().getScreen());
        // Enter accepts the list-to-text conversion the same way.
        TestGame.key(GLFW.GLFW_KEY_ENTER, 0);
        UserVariableSnapshot csv = VariableHandler.getVariableSnapshots().stream().filter(v -> v.name().equals("csv")).findFirst().orElseThrow();
        assertEquals(VariableType.TEXT, csv.type());
        // The entries are joined with "," and no spaces.
        assertEquals("a,b,c", csv.value());

        TestGame.click(manageWindow, TestGame.button(manager, "Done"));
        // Done delivers both variables, fruits and csv.
        assertEquals(2, result.get().size());
    }

    private PiPWindow frontWindow() {
        return PiPWindowHandler.INSTANCE.getOpenWindows().getLast();
    }

    private void clickRow(PiPWindow window, PiPWindowBody body, int index) {
        // A tick first lays out the rows, so their positions are current before they are read.
        TestGame.runTicks(1);
        ScrollAreaEntry row = body.children().stream().filter(ScrollArea.class::isInstance).map(ScrollArea.class::cast).findFirst().orElseThrow().getEntries().get(index);
        // Clicks 2 units in from the row's top-left corner, which is inside the row.
        TestGame.clickInWindow(window, row.getX() + 2, row.getY() + 2);
    }

}
