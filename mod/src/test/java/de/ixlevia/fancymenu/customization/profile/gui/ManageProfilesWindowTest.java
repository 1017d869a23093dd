package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.profile.Profile;
import de.ixlevia.fancymenu.customization.profile.ProfileFiles;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.profile.ProfileTask;
import de.ixlevia.fancymenu.customization.profile.ProfileTasks;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinKeyboardHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.screen.CellScreen;
import de.ixlevia.fancymenu.util.rendering.ui.screen.filebrowser.SaveFileWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.UIIconButton;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 9: the Manage Profiles window over the title screen, used through the game's mouse and
 * keyboard: select a profile, edit its title, export it through the save-file window, and drop
 * the archive back on the window, answering the choice dialog
 * with "Keep Both".
 */
class ManageProfilesWindowTest {

    private final List<Path> created = new ArrayList<>();

    @AfterEach
    void cleanUp() throws InterruptedException {
        PiPWindowHandler.INSTANCE.getOpenWindows().forEach(window -> PiPWindowHandler.INSTANCE.closeWindow(window.setCloseWindowCheck(null)));
        this.runUntil(() -> !ProfileHandler.isBusy());
        this.created.forEach(ProfileFiles::deleteQuietly);
        ProfileHandler.getProfiles().stream().filter(p -> !p.active()).forEach(p -> ProfileFiles.deleteQuietly(p.directory()));
    }

    @Test
    void profilesAreSelectedEditedExportedAndImportedThroughTheWindow() throws Exception {
        Minecraft minecraft = TestGame.start();
        AtomicReference<ProfileTask> done = new AtomicReference<>();
        ProfileTasks.createEmptyProfile("Alpha", done::set);
        this.runUntil(() -> done.get() != null);
        String alphaId = done.get().getResultProfileId();

        ManageProfilesWindowBody.openInWindow();
        TestGame.runTicks(2);
        PiPWindow manageWindow = this.frontWindow();
        ManageProfilesWindowBody manager = assertInstanceOf(ManageProfilesWindowBody.class, manageWindow.getScreen());
        // The list: the active profile first, then Alpha, the drop hint last.
        List<ScrollAreaEntry> rows = this.find(manager, ScrollArea.class).getEntries();
        assertTrue(((ProfileListEntry) rows.getFirst()).profile.active());
        assertEquals(alphaId, ((ProfileListEntry) rows.get(1)).profile.getId());
        assertInstanceOf(ProfileDropHintEntry.class, rows.getLast());

        this.key(GLFW.GLFW_KEY_DOWN, 0);
        assertEquals(alphaId, manager.getSelectedProfile().getId());

        // The toolbar's third button edits the selected profile.
        this.click(manageWindow, manager.children().stream().filter(UIIconButton.class::isInstance).map(UIIconButton.class::cast).toList().get(2));
        PiPWindow editWindow = this.frontWindow();
        PiPWindowBody editor = assertInstanceOf(EditProfileWindowBody.class, editWindow.getScreen());
        CellScreen.TextInputCell titleCell = this.find(editor, ScrollArea.class).getEntries().stream()
                .map(row -> ((CellScreen.CellScrollEntry) row).cell).filter(CellScreen.TextInputCell.class::isInstance)
                .map(CellScreen.TextInputCell.class::cast).findFirst().orElseThrow();
        this.click(editWindow, titleCell.editBox);
        this.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        "Renamed".codePoints().forEach(c -> ((IMixinKeyboardHandler) minecraft.keyboardHandler).invoke_charTyped_FancyMenu(0, new CharacterEvent(c)));
        this.click(editWindow, this.button(editor, "Done"));
        Path profileJson = ProfileHandler.getProfile(alphaId).directory().resolve("profile.json");
        assertTrue(Files.readString(profileJson).contains("\"Renamed\""));
        assertFalse(PiPWindowHandler.INSTANCE.getOpenWindows().contains(editWindow));

        // Export: the save window offers the title as file name.
        this.click(manageWindow, manager.children().stream().filter(UIIconButton.class::isInstance).map(UIIconButton.class::cast).toList().get(3));
        PiPWindow saveWindow = this.frontWindow();
        SaveFileWindowBody saver = assertInstanceOf(SaveFileWindowBody.class, saveWindow.getScreen());
        this.click(saveWindow, this.button(saver, "Save"));
        Path archive = minecraft.gameDirectory.toPath().resolve("Renamed.fmp");
        this.created.add(archive);
        this.runUntil(() -> this.frontWindow().getScreen() instanceof ProfileChoiceDialogBody);
        assertTrue(Files.isRegularFile(archive));
        PiPWindow successDialog = this.frontWindow();
        this.click(successDialog, this.button(successDialog.getScreen(), "OK"));

        // Dropping the archive back: the same id is installed, so the choice dialog asks.
        this.moveMouse(manageWindow.getBodyX() + 300, manageWindow.getBodyY() + 100);
        // The window system hands the dropped files to the mouse handler.
        Method onDrop = MouseHandler.class.getDeclaredMethod("onDrop", long.class, List.class, int.class);
        onDrop.setAccessible(true);
        onDrop.invoke(minecraft.mouseHandler, 0L, List.of(archive), 0);
        // The archive has this mod's version, so no newer-version warning comes first.
        PiPWindow conflictDialog = this.frontWindow();
        assertInstanceOf(ProfileChoiceDialogBody.class, conflictDialog.getScreen());
        int before = ProfileHandler.getProfiles().size();
        this.click(conflictDialog, this.button(conflictDialog.getScreen(), "Keep Both"));
        this.runUntil(() -> ProfileHandler.getProfiles().size() == before + 1);
        assertEquals(2, ProfileHandler.getProfiles().stream().filter(p -> p.metadata().getTitle().equals("Renamed")).count());
    }

    private PiPWindow frontWindow() {
        return PiPWindowHandler.INSTANCE.getOpenWindows().getLast();
    }

    private <T> T find(PiPWindowBody body, Class<T> type) {
        return body.children().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private ExtendedButton button(PiPWindowBody body, String label) {
        return body.children().stream().filter(ExtendedButton.class::isInstance).map(ExtendedButton.class::cast)
                .filter(button -> button.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    private void moveMouse(double x, double y) {
        ((AccessorMixinMouseHandler) TestGame.start().mouseHandler).invoke_onMove_FancyMenu(0, x, y);
        TestGame.runTicks(1);
    }

    /** Moves the mouse onto the widget of the window's body (laid out by a frame) and clicks it. */
    private void click(PiPWindow window, AbstractWidget widget) {
        TestGame.runTicks(1);
        double scale = window.getRenderScale();
        this.moveMouse(window.getBodyX() + (widget.getX() + 2) * scale, window.getBodyY() + (widget.getY() + 2) * scale);
        AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) TestGame.start().mouseHandler;
        mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
        TestGame.runTicks(1);
    }

    private void key(int key, int modifiers) {
        IMixinKeyboardHandler keyboard = (IMixinKeyboardHandler) TestGame.start().keyboardHandler;
        keyboard.invoke_keyPress_FancyMenu(0, GLFW.GLFW_PRESS, new KeyEvent(key, 0, modifiers));
        keyboard.invoke_keyPress_FancyMenu(0, GLFW.GLFW_RELEASE, new KeyEvent(key, 0, modifiers));
    }

    /** Runs the game until the condition holds (tasks finish on other threads). */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean() && (i < 500); i++) {
            TestGame.runTicks(1);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

}
