/*
 * Exercises three UI helpers inside the started game: a context menu whose entries are built only
 * when it opens, the sizing of a long message dialog in its picture-in-picture window, and closing
 * a question dialog with the keyboard. Input goes through the mouse handler's accessor methods and
 * TestGame.key, the same path real events take. Each case closes what it opened, because the
 * handlers are shared singletons.
 */
package de.ixlevia.fancymenu.util.rendering.ui;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.LazyContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogBody;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The UI helpers: the lazy context menu, the message dialog layout and the PiP body sizing
 * where the program uses them.
 */
class UiHelpersTest {

    @Test
    void aLazyMenuIsBuiltOnceWhenOpenedAndItsEntryTakesTheClick() {
        Minecraft minecraft = TestGame.start();
        List<String> events = new ArrayList<>();
        // The builder records "built" and adds one entry whose click records "clicked";
        // constructing the menu must not run it.
        LazyContextMenu menu = new LazyContextMenu(lazy -> {
            events.add("built");
            lazy.addClickableEntry("entry", Component.literal("Entry"), (m, entry) -> events.add("clicked"));
        });
        assertTrue(events.isEmpty());
        ContextMenuHandler.INSTANCE.setAndOpen(menu, 100, 100);
        // One tick lets the opened menu build and lay out before input arrives.
        TestGame.runTicks(1);
        AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) minecraft.mouseHandler;
        // Moves to (110, 105), ten right of and five below the menu origin, so the cursor lands on
        // the first entry.
        mouse.invoke_onMove_FancyMenu(0, 110, 105);
        // Press and release together make the click; the recorded list proves the builder ran
        // exactly once, and before the click.
        mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
        assertEquals(List.of("built", "clicked"), events);
        // Closing keeps the shared ContextMenuHandler from carrying this menu into other cases.
        menu.closeMenu();
    }

    @Test
    void aLongMessageGetsThreeQuartersOfTheScreenAndKeepsItsSizeAtTwiceTheGuiScale() {
        Minecraft minecraft = TestGame.start();
        minecraft.getWindow().setGuiScale(2.0);
        try {
            // Sixty lines make the message taller than the limit, so the size comes from the
            // screen share and not from the text.
            Pair<MessageDialogBody, PiPWindow> dialog = Dialogs.openMessage(Component.literal("line\n".repeat(60)), MessageDialogStyle.ERROR);
            TestGame.runTicks(1);
            // The window is 720 high; the body asks for 3/4 of it in the mod's UI scale, 270 of the 360 GUI pixels at scale 2.
            assertEquals(360, dialog.getFirst().width);
            assertEquals(540, dialog.getFirst().height);
            assertEquals(270, dialog.getSecond().getBodyHeight());
            assertEquals(180, dialog.getSecond().getBodyWidth());
            PiPWindowHandler.INSTANCE.closeWindow(dialog.getSecond());
        } finally {
            minecraft.getWindow().setGuiScale(1.0);
        }
    }

    @Test
    void escapeClosesAQuestionAsItsCloseButtonDoesAndAnswersNo() {
        TestGame.start();
        List<Boolean> answers = new ArrayList<>();
        // Every answer the callback gets is added to answers.
        MessageDialogBody dialog = Dialogs.openMessageWithCallback(Component.literal("Sure?"), MessageDialogStyle.WARNING, answers::add);
        // Escape with no modifiers goes through the game's key path to the open dialog window.
        TestGame.key(GLFW.GLFW_KEY_ESCAPE, 0);
        assertEquals(List.of(false), answers);
        // The window that held the question must be gone from the open window list.
        assertFalse(PiPWindowHandler.INSTANCE.getOpenWindows().contains(dialog.getWindow()));
    }

}
