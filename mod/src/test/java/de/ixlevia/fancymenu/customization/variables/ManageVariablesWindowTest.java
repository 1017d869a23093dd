package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinKeyboardHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 16: the Manage Variables window over the title screen, used through the game's mouse and
 * keyboard: a list variable edited in the list editor with its keys and saved, an edit cancelled,
 * and a text variable converted to a list and back.
 */
class ManageVariablesWindowTest {

    private final List<UserVariableSnapshot> variablesBefore = VariableHandler.getVariableSnapshots();

    @AfterEach
    void cleanUp() {
        PiPWindowHandler.INSTANCE.getOpenWindows().forEach(window -> PiPWindowHandler.INSTANCE.closeWindow(window.setCloseWindowCheck(null)));
        VariableHandler.replaceVariables(this.variablesBefore);
    }

    @Test
    void listIsEditedByKeysAndVariablesAreConverted() {
        TestGame.start();
        VariableHandler.replaceVariables(List.of(UserVariableSnapshot.ofList("fruits", List.of("apple", "banana"), false),
                new UserVariableSnapshot("csv", " a, b,,c", false)));
        AtomicReference<List<UserVariableSnapshot>> result = new AtomicReference<>();
        ManageVariablesWindowBody.openInWindow(new ManageVariablesWindowBody(result::set));
        TestGame.runTicks(2);
        PiPWindow manageWindow = this.frontWindow();
        ManageVariablesWindowBody manager = assertInstanceOf(ManageVariablesWindowBody.class, manageWindow.getScreen());

        this.clickRow(manageWindow, manager, 0);
        this.click(manageWindow, this.button(manager, "Edit List"));
        PiPWindow editorWindow = this.frontWindow();
        assertInstanceOf(ListVariableEditorWindowBody.class, editorWindow.getScreen());
        // Down leaves the search bar for the first row; Ctrl+D duplicates it, Delete removes the
        // copy, Ctrl+Z brings it back and Ctrl+Y removes it again.
        this.key(GLFW.GLFW_KEY_DOWN, 0);
        this.key(GLFW.GLFW_KEY_D, GLFW.GLFW_MOD_CONTROL);
        this.key(GLFW.GLFW_KEY_DELETE, 0);
        this.key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        this.key(GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);
        // Redo selects the row that was selected before the undo: banana, copied and pasted below.
        this.key(GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL);
        this.key(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
        assertEquals(List.of("apple", "banana"), VariableHandler.getListEntries("fruits"));
        this.key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);
        assertEquals(List.of("apple", "banana", "banana"), VariableHandler.getListEntries("fruits"));
        assertEquals("banana", TestGame.start().keyboardHandler.getClipboard());
        assertFalse(PiPWindowHandler.INSTANCE.getOpenWindows().contains(editorWindow));

        // Cancel: Escape asks before the change is dropped; nothing reaches the variable.
        this.click(manageWindow, this.button(manager, "Edit List"));
        this.key(GLFW.GLFW_KEY_DOWN, 0);
        this.key(GLFW.GLFW_KEY_DELETE, 0);
        this.key(GLFW.GLFW_KEY_ESCAPE, 0);
        PiPWindow warning = this.frontWindow();
        this.click(warning, this.button(warning.getScreen(), "OK"));
        assertEquals(List.of("apple", "banana", "banana"), VariableHandler.getListEntries("fruits"));
        assertSame(manageWindow, this.frontWindow());

        // The text " a, b,,c" split at "," with trimmed entries and empty ones left out.
        this.clickRow(manageWindow, manager, 1);
        this.click(manageWindow, this.button(manager, "Convert"));
        assertInstanceOf(ConvertTextToListWindowBody.class, this.frontWindow().getScreen());
        this.key(GLFW.GLFW_KEY_ENTER, 0);
        assertEquals(List.of("a", "b", "c"), VariableHandler.getListEntries("csv"));
        this.click(manageWindow, this.button(manager, "Convert"));
        assertInstanceOf(ConvertListToTextWindowBody.class, this.frontWindow().getScreen());
        this.key(GLFW.GLFW_KEY_ENTER, 0);
        UserVariableSnapshot csv = VariableHandler.getVariableSnapshots().stream().filter(v -> v.name().equals("csv")).findFirst().orElseThrow();
        assertEquals(VariableType.TEXT, csv.type());
        assertEquals("a,b,c", csv.value());

        this.click(manageWindow, this.button(manager, "Done"));
        assertEquals(2, result.get().size());
    }

    private PiPWindow frontWindow() {
        return PiPWindowHandler.INSTANCE.getOpenWindows().getLast();
    }

    private ExtendedButton button(PiPWindowBody body, String label) {
        return body.children().stream().filter(ExtendedButton.class::isInstance).map(ExtendedButton.class::cast)
                .filter(button -> button.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    private void clickRow(PiPWindow window, PiPWindowBody body, int index) {
        TestGame.runTicks(1);
        ScrollAreaEntry row = body.children().stream().filter(ScrollArea.class::isInstance).map(ScrollArea.class::cast).findFirst().orElseThrow().getEntries().get(index);
        this.clickAt(window, row.getX() + 2, row.getY() + 2);
    }

    private void click(PiPWindow window, ExtendedButton button) {
        TestGame.runTicks(1);
        this.clickAt(window, button.getX() + 2, button.getY() + 2);
    }

    /** Moves the mouse onto the point of the window's body and clicks the left button. */
    private void clickAt(PiPWindow window, float x, float y) {
        AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) TestGame.start().mouseHandler;
        double scale = window.getRenderScale();
        mouse.invoke_onMove_FancyMenu(0, window.getBodyX() + x * scale, window.getBodyY() + y * scale);
        TestGame.runTicks(1);
        mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
        TestGame.runTicks(1);
    }

    private void key(int key, int modifiers) {
        IMixinKeyboardHandler keyboard = (IMixinKeyboardHandler) TestGame.start().keyboardHandler;
        keyboard.invoke_keyPress_FancyMenu(0, GLFW.GLFW_PRESS, new KeyEvent(key, 0, modifiers));
        keyboard.invoke_keyPress_FancyMenu(0, GLFW.GLFW_RELEASE, new KeyEvent(key, 0, modifiers));
        TestGame.runTicks(1);
    }

}
