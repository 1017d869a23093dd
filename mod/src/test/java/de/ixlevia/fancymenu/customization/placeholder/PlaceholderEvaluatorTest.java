package de.ixlevia.fancymenu.customization.placeholder;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PlaceholderEvaluatorTest {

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
    void variableReferencesTakeTheLongestNameAndListsGiveJsonArrays() {
        VariableHandler.replaceVariables(List.of(new UserVariableSnapshot("name", "Steve", false), new UserVariableSnapshot("name_long", "Alex", false),
                UserVariableSnapshot.ofList("fruits", List.of("apple", "banana"), false)));
        assertEquals("Alex & Steve: [\"apple\",\"banana\"] $$unknown", PlaceholderParser.replacePlaceholdersPreservingFormattingCodes("$$name_long & $$name: $$fruits $$unknown"));
        // Without preserving, & codes become section codes; a lone & stays.
        assertEquals("\u00a7aSteve & x", PlaceholderParser.replacePlaceholders("&a$$name & x"));
        // Variables survive a restart of the handler through the file in the mod's folder.
        VariableHandler.init();
        assertEquals(List.of("apple", "banana"), VariableHandler.getListEntries("fruits"));
        assertTrue(new java.io.File(FancyMenu.MOD_DIR, "user_variables.json").isFile());
    }

    @Test
    void tooLongTextIsNotParsed() {
        String text = "$$x".repeat(PlaceholderParser.MAX_TEXT_LENGTH);
        assertEquals(PlaceholderParser.getTextTooLongMessage(), PlaceholderParser.replacePlaceholders(text));
    }

}
