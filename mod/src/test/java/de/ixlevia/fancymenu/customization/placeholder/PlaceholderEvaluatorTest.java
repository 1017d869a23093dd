/*
 * Tests PlaceholderParser and VariableHandler together on a running game. Each test starts from
 * four known user variables: two plain values whose names share a prefix, a three-entry list, and
 * a value used as a lookup key. The previous variables and options are put back after each test.
 * The tests cover nested placeholders and $$ references, the gate that decides which texts are
 * processed, result caching, the length limit, escapes, and the variables file with its backup.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.FreshValuesScope;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PlaceholderEvaluatorTest {

    /**
     * Counts the fruits list; the count changes from 3 to 1 once the cache test replaces the list.
     */
    private static final String SIZE = "{\"placeholder\":\"list_size\",\"values\":{\"name\":\"fruits\"}}";

    private List<UserVariableSnapshot> variablesBefore;

    @BeforeEach
    void start() {
        TestGame.start();
        // Keeps whatever variables existed before, so that restore can put them back.
        this.variablesBefore = VariableHandler.getVariableSnapshots();
        VariableHandler.replaceVariables(List.of(new UserVariableSnapshot("name", "Steve", false), new UserVariableSnapshot("name_long", "Alex", false),
                UserVariableSnapshot.ofList("fruits", List.of("apple", "banana", "cherry"), false), new UserVariableSnapshot("which", "banana", false)));
    }

    @AfterEach
    void restore() {
        // Null options drop the caching settings written by the cache test.
        TestGame.writeOptions(null);
        VariableHandler.replaceVariables(this.variablesBefore);
    }

    @Test
    void nestedPlaceholdersAndVariableReferencesAreReplaced() throws IOException {
        // The index is itself a placeholder whose value is a $$ reference; unknown placeholders stay.
        String text = "{\"placeholder\":\"list_get\",\"values\":{\"name\":\"fruits\",\"index\":\"{\"placeholder\":\"list_index_of\",\"values\":{\"name\":\"fruits\",\"value\":\"$$which\"}}\"}}"
                + " $$fruits {\"placeholder\":\"no_such\",\"values\":{\"a\":\"b\"}}";
        // The inner call resolves first: $$which gives banana, its index is 1, and list_get at
        // index 1 returns banana. The list reference prints as a JSON array.
        assertEquals("banana [\"apple\",\"banana\",\"cherry\"] {\"placeholder\":\"no_such\",\"values\":{\"a\":\"b\"}}", PlaceholderParser.replacePlaceholders(text));
        // The longest variable name wins; unknown references stay.
        assertEquals("Alex & Steve $$unknown", PlaceholderParser.replacePlaceholdersPreservingFormattingCodes("$$name_long & $$name $$unknown"));
        // Variables survive a restart of the handler through the file in the mod's folder.
        VariableHandler.init();
        assertEquals(List.of("apple", "banana", "cherry"), VariableHandler.getListEntries("fruits"));
        File file = new File(FancyMenu.MOD_DIR, "user_variables.json");
        assertTrue(file.isFile());
        // A malformed entry costs only itself, and the file is backed up before a change writes over it.
        String broken = "[{\"value\":\"x\"},{\"name\":\"kept\",\"value\":\"v\"}]";
        Files.writeString(file.toPath(), broken);
        VariableHandler.init();
        // The entry with no name is skipped, and the named entry still loads.
        assertEquals(List.of("kept"), VariableHandler.getVariableNames());
        File[] backups = file.getParentFile().listFiles((dir, name) -> name.startsWith("user_variables.json.") && name.endsWith(".bak"));
        // Exactly one backup matches and it holds the broken text; deleting it keeps the count at
        // one on the next run.
        assertEquals(1, backups.length);
        assertEquals(broken, Files.readString(backups[0].toPath()));
        assertTrue(backups[0].delete());
    }

    @Test
    void onlyTextsPassingTheGateAreProcessed() {
        // Formatting codes are turned into section codes only in texts with a placeholder or a reference.
        assertEquals("&aplain text", PlaceholderParser.replacePlaceholders("&aplain text"));
        // $$name lets the text pass the gate, so &a is turned into a section sign code along with
        // the replacement.
        assertEquals("\u00a7aSteve & x", PlaceholderParser.replacePlaceholders("&a$$name & x"));
        // The preserving variant replaces the placeholder but leaves &a as written.
        assertEquals("&a3", PlaceholderParser.replacePlaceholdersPreservingFormattingCodes("&a" + SIZE));
        // A bare $$ with no name after it stays as plain text.
        assertEquals("ab$$", PlaceholderParser.replacePlaceholders("ab$$"));
        assertFalse(PlaceholderParser.containsPlaceholders("{\"placeholder\" no"));
        // Spaces around the colon are still recognized.
        assertTrue(PlaceholderParser.containsPlaceholders("x{ \"placeholder\" : \"list_size\"}"));
    }

    @Test
    void cachedResultsAreServedUntilAFreshValueIsAsked() {
        TestGame.writeOptions("cache_placeholders = true\nplaceholder_caching_duration_ms = 60000\n");
        assertEquals("3", PlaceholderParser.replacePlaceholders(SIZE));
        VariableHandler.setList("fruits", List.of("kiwi"));
        // Within the 60000 ms cache duration the old count of 3 comes back, even though the list
        // now has one entry.
        assertEquals("3", PlaceholderParser.replacePlaceholders(SIZE));
        // Preserving formatting codes and a fresh-values scope both bypass the cache.
        assertEquals("1", PlaceholderParser.replacePlaceholdersPreservingFormattingCodes(SIZE));
        try (FreshValuesScope ignored = FreshValuesScope.open()) {
            // try-with-resources closes the scope, which ends the fresh-values mode after this
            // call.
            assertEquals("1", PlaceholderParser.replacePlaceholders(SIZE));
        }
        // Without caching in the options, cached results are no longer served.
        TestGame.writeOptions(null);
        assertEquals("1", PlaceholderParser.replacePlaceholders(SIZE));
    }

    @Test
    void tooLongTextIsNotParsed() {
        // The text is 3 × MAX_TEXT_LENGTH characters long, past the limit, so the parser returns
        // the too-long message instead of any replacement.
        String text = "$$x".repeat(PlaceholderParser.MAX_TEXT_LENGTH);
        assertEquals(PlaceholderParser.getTextTooLongMessage(), PlaceholderParser.replacePlaceholders(text));
    }

    @Test
    void escapedBracesAndQuotesAreNoSyntax() {
        String escaped = "\\" + SIZE;
        // A backslash before the brace keeps the whole call as literal text, with the backslash
        // included.
        assertEquals(escaped, PlaceholderParser.replacePlaceholders(escaped));
        // An escaped quote doesn't end a value: the separator is backslash and quote.
        assertEquals("apple\\\"banana\\\"cherry", PlaceholderParser.replacePlaceholders("{\"placeholder\":\"list_join\",\"values\":{\"name\":\"fruits\",\"separator\":\"\\\"\"}}"));
    }

}
