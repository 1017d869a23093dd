/*
 * Checks that a custom window title option containing a variable reference is evaluated again
 * every tick. Changing the variable changes the title, and clearing the option brings back the
 * default title. Variables are swapped through VariableHandler snapshots and restored in finally,
 * so other cases see the original set.
 */
package de.ixlevia.fancymenu.util.window;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WindowTitleTest {

    @Test
    void windowTitleFollowsAVariableReferenceEveryTick() {
        Minecraft minecraft = TestGame.start();
        // Snapshot of the current variables, put back in finally.
        List<UserVariableSnapshot> before = VariableHandler.getVariableSnapshots();
        try {
            setTitleVariable(before, "\nOne");
            // Formatting codes and line breaks don't reach the title.
            TestGame.writeOptions("custom_window_title = &aMenu$$window_title_test\n");
            TestGame.runTicks(1);
            assertEquals("Menu One", minecraft.getWindow().getTitle());
            // Only the variable changes, and one tick is enough for the title to follow.
            setTitleVariable(before, "\nTwo");
            TestGame.runTicks(1);
            assertEquals("Menu Two", minecraft.getWindow().getTitle());
        } finally {
            TestGame.writeOptions(null);
            VariableHandler.replaceVariables(before);
        }
        TestGame.runTicks(1);
        // With the option cleared and the variables restored, the default title returns.
        assertEquals("Minecraft", minecraft.getWindow().getTitle());
    }

    /**
     * Copies the given snapshots, adds the title variable and replaces every variable with that
     * list.
     */
    private static void setTitleVariable(List<UserVariableSnapshot> others, String value) {
        List<UserVariableSnapshot> variables = new ArrayList<>(others);
        variables.add(new UserVariableSnapshot("window_title_test", value, false));
        VariableHandler.replaceVariables(variables);
    }

}
