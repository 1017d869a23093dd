/*
 * Checks the list placeholders against variables the test seeds itself. It resolves one string of
 * nine placeholders joined by "|" and compares the whole result at once, so each case is one
 * position in the expected string.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ListPlaceholdersTest {

    private static String placeholder(String identifier, String values) {
        return "{\"placeholder\":\"" + identifier + "\",\"values\":{" + values + "}}";
    }

    @Test
    void listPlaceholdersReadListVariables() {
        TestGame.start();
        List<UserVariableSnapshot> before = VariableHandler.getVariableSnapshots();
        // "fruits" holds three items and "text" holds a plain value, so a list placeholder given
        // "text" must fall back as if there were no list.
        VariableHandler.replaceVariables(List.of(UserVariableSnapshot.ofList("fruits", List.of("Apple", "Banana", "Cherry"), false), new UserVariableSnapshot("text", "x", false)));
        try {
            String text = String.join("|",
                    placeholder("list_get", "\"name\":\" fruits \",\"index\":\"-1\""),
                    placeholder("list_get", "\"name\":\"fruits\",\"index\":\"3\",\"fallback\":\"none\""),
                    placeholder("list_get", "\"name\":\"text\",\"index\":\"0\",\"fallback\":\"no list\""),
                    placeholder("list_index_of", "\"name\":\"fruits\",\"value\":\"banana\",\"ignore_case\":\"true\""),
                    placeholder("list_index_of", "\"name\":\"fruits\",\"value\":\"banana\""),
                    placeholder("list_join", "\"name\":\"fruits\",\"separator\":\"\\n\""),
                    placeholder("list_join", "\"name\":\"fruits\""),
                    placeholder("list_size", "\"name\":\"fruits\""),
                    placeholder("list_size", "\"name\":\"missing\""));
            // Traced: the name " fruits " is trimmed and index -1 gives the last item. Index 3 is
            // past the end, so "none". "banana" is found at 1 only with ignore_case. The JSON "\n"
            // separator yields real newlines, while the default is ", ". A missing list has size
            // 0.
            assertEquals("Cherry|none|no list|1|-1|Apple\nBanana\nCherry|Apple, Banana, Cherry|3|0", PlaceholderParser.replacePlaceholders(text));
        } finally {
            // Putting the earlier snapshots back keeps this test's variables out of other tests.
            VariableHandler.replaceVariables(before);
        }
    }

}
