/*
 * Checks the set_list and set_list_entry actions against the list variables and the placeholders
 * that read them, and checks set_list's value editor, which opens in a PiP window. Every test
 * snapshots the user variables before it runs and restores them afterwards, because the actions
 * write to one global variable store.
 */
package de.ixlevia.fancymenu.customization.action.actions.variables;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.action.Action;
import de.ixlevia.fancymenu.customization.action.ActionInstance;
import de.ixlevia.fancymenu.customization.action.ActionRegistry;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ListActionsTest {

    /**
     * Filled before each test and written back after it.
     */
    private List<UserVariableSnapshot> variablesBefore;

    @BeforeEach
    void start() {
        TestGame.start();
        this.variablesBefore = VariableHandler.getVariableSnapshots();
    }

    @AfterEach
    void restore() {
        VariableHandler.replaceVariables(this.variablesBefore);
    }

    @Test
    void setListAndSetListEntryEditTheListsPlaceholdersRead() {
        Action setList = ActionRegistry.getAction("set_list");
        Action setListEntry = ActionRegistry.getAction("set_list_entry");
        // With both flags true the parts are trimmed and the blank one is dropped, so "apple,
        // banana , ,cherry" becomes [apple, banana, cherry].
        setList.execute("fruits|||split_text|||,|||true|||true|||apple, banana , ,cherry");
        // list_get with index 1 reads the second entry, and $$fruits renders the whole list as a
        // JSON array.
        String text = "{\"placeholder\":\"list_get\",\"values\":{\"name\":\"fruits\",\"index\":\"1\"}} $$fruits";
        assertEquals("banana [\"apple\",\"banana\",\"cherry\"]", PlaceholderParser.replacePlaceholders(text));
        // Index -1 targets the last entry, so cherry becomes kiwi and no fourth entry is added.
        setListEntry.execute("fruits|||-1|||kiwi");
        // An index that is no number or out of range leaves the list as it is.
        setListEntry.execute("fruits|||x|||never");
        // 3 is out of range for three entries, whose valid indices are 0 to 2.
        setListEntry.execute("fruits|||3|||never");
        assertEquals("banana [\"apple\",\"banana\",\"kiwi\"]", PlaceholderParser.replacePlaceholders(text));
        // Lines (escaped line breaks too) without trimming, then a JSON array; a text variable is no list.
        setList.execute("fruits|||split_text|||\\n|||false|||true||| a\\nb");
        assertEquals(List.of(" a", "b"), VariableHandler.getListEntries("fruits"));
        // The JSON entry "y|||z" keeps that text whole; it is not split at the field separator.
        setList.execute("fruits|||json_array|||,|||true|||true|||[\"x\", \"y|||z\"]");
        assertEquals(List.of("x", "y|||z"), VariableHandler.getListEntries("fruits"));
        // Redefines fruits as a text variable; set_list then leaves it alone, and no list can be
        // read under that name.
        VariableHandler.replaceVariables(List.of(new UserVariableSnapshot("fruits", "text", false)));
        setList.execute("fruits|||json_array|||,|||true|||true|||[\"x\"]");
        assertNull(VariableHandler.getListEntries("fruits"));
    }

    @Test
    void theValueEditorPreviewsAndSavesTheEditedValue() {
        SetListAction action = (SetListAction) ActionRegistry.getAction("set_list");
        // A null value opens the editor with its default settings, which preview as the
        // three-fruit list.
        ActionInstance instance = new ActionInstance(action, null);
        List<String> edits = new ArrayList<>();
        // The first callback records saves as "old -> new" and the second records cancels.
        action.editValueInternal(instance, (edited, oldValue, newValue) -> edits.add(oldValue + " -> " + newValue), edited -> edits.add("canceled"));
        // The editor is the newest PiP window, the one editValueInternal opened.
        SetListAction.SetListActionValueScreen editor = (SetListAction.SetListActionValueScreen) PiPWindowHandler.INSTANCE.getOpenWindows().getLast().getScreen();
        TestGame.runTicks(1);
        assertEquals("Preview (3 entries): [\"apple\",\"banana\",\"cherry\"]", editor.previewHint.hint.getString());
        // A separator with "|" is saved encoded, so the value still splits into its parts.
        editor.config.separator = "|";
        editor.config.text = "a|b";
        editor.updatePreview();
        assertEquals("Preview (2 entries): [\"a\",\"b\"]", editor.previewHint.hint.getString());
        // A blank list name makes onDone save nothing, so no callback runs.
        editor.config.listName = " ";
        editor.onDone();
        assertTrue(edits.isEmpty());
        editor.config.listName = "my_list";
        editor.onDone();
        // The "|" separator is stored as %7C so it cannot clash with the ||| field separator; the
        // old value was null.
        assertEquals(List.of("null -> my_list|||split_text|||%7C|||true|||true|||a|b"), edits);
        assertEquals("my_list = \"a|b\" split at \"|\"", action.getValueSummary(instance.value).getString());
        // Saving closes the editor's window.
        assertFalse(PiPWindowHandler.INSTANCE.getOpenWindows().stream().anyMatch(window -> window.getScreen() == editor));
        // Entry summaries take the form name[index] = "value".
        assertEquals("my_list[-1] = \"kiwi\"", ActionRegistry.getAction("set_list_entry").getValueSummary("my_list|||-1|||kiwi").getString());
    }

}
