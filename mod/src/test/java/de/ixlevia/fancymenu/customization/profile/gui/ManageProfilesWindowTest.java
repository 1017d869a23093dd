/*
 * Drives the Manage Profiles window the way a player would, with simulated keys, clicks, mouse
 * moves and a file drop, then checks the files the profile system writes and the windows it opens.
 * The first test takes one profile through creation, selection, editing, export to an archive and
 * re-import. Each step relies on state the one before it left behind: the profile id, the edited
 * title that names the archive, and the manager window that stays open throughout. The second test
 * reads the GUI renderer's recorded draws to check the toolbar icon quads. cleanUp runs after each
 * test and removes what the run put on disk.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import com.mojang.blaze3d.textures.GpuTexture;
import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.profile.Profile;
import de.ixlevia.fancymenu.customization.profile.ProfileFiles;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.profile.ProfileTask;
import de.ixlevia.fancymenu.customization.profile.ProfileTasks;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinGuiGraphicsExtractor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.screen.CellScreen;
import de.ixlevia.fancymenu.util.rendering.ui.screen.filebrowser.SaveFileWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.theme.UITheme;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.UIIconButton;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Manage Profiles window over the title screen, used through the game's mouse and
 * keyboard: select a profile, edit its title, authors and issue tracker (kept when a link is added),
 * export it through the save-file window, and drop
 * the archive back on the window, answering the choice dialog
 * with "Keep Both".
 */
class ManageProfilesWindowTest {

    /**
     * Archive paths the test writes outside the profile directories; cleanUp deletes them.
     */
    private final List<Path> created = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        // Each window's close check is removed before the window is closed, so the close goes
        // through without that check.
        PiPWindowHandler.INSTANCE.getOpenWindows().forEach(window -> PiPWindowHandler.INSTANCE.closeWindow(window.setCloseWindowCheck(null)));
        // Waits for profile tasks still running in the background to finish before their files are
        // deleted, and asserts that the wait ends.
        assertTrue(TestGame.runUntil(() -> !ProfileHandler.isBusy()));
        this.created.forEach(ProfileFiles::deleteQuietly);
        // Deletes every inactive profile directory, which removes Alpha and the copy made by Keep
        // Both; the active profile stays.
        ProfileHandler.getProfiles().stream().filter(p -> !p.active()).forEach(p -> ProfileFiles.deleteQuietly(p.directory()));
    }

    @Test
    void profilesAreSelectedEditedExportedAndImportedThroughTheWindow() throws Exception {
        Minecraft minecraft = TestGame.start();
        AtomicReference<ProfileTask> done = new AtomicReference<>();
        // Profile creation finishes asynchronously: the callback stores the finished task, and
        // runUntil keeps ticking the game until it arrives, so the id read next always comes from
        // a finished task.
        ProfileTasks.createEmptyProfile("Alpha", done::set);
        assertTrue(TestGame.runUntil(() -> done.get() != null));
        String alphaId = done.get().getResultProfileId();

        ManageProfilesWindowBody.openInWindow();
        // Two ticks let the window open and lay out its widgets before they are looked up.
        TestGame.runTicks(2);
        PiPWindow manageWindow = this.frontWindow();
        ManageProfilesWindowBody manager = assertInstanceOf(ManageProfilesWindowBody.class, manageWindow.getScreen());
        // The list: the active profile first, then Alpha, the drop hint last.
        List<ScrollAreaEntry> rows = this.find(manager, ScrollArea.class).getEntries();
        assertTrue(((ProfileListEntry) rows.getFirst()).profile.active());
        assertEquals(alphaId, ((ProfileListEntry) rows.get(1)).profile.getId());
        assertInstanceOf(ProfileDropHintEntry.class, rows.getLast());

        // Down moves the selection from the active profile in row 0 to Alpha in row 1, which the
        // assertion confirms.
        TestGame.key(GLFW.GLFW_KEY_DOWN, 0);
        assertEquals(alphaId, manager.getSelectedProfile().getId());

        // The toolbar's third button edits the selected profile.
        TestGame.click(manageWindow, manager.children().stream().filter(UIIconButton.class::isInstance).map(UIIconButton.class::cast).toList().get(2));
        PiPWindow editWindow = this.frontWindow();
        PiPWindowBody editor = assertInstanceOf(EditProfileWindowBody.class, editWindow.getScreen());
        // The text inputs: title, version, authors, description, issue tracker.
        List<CellScreen.TextInputCell> inputs = this.find(editor, ScrollArea.class).getEntries().stream()
                .map(row -> ((CellScreen.CellScrollEntry) row).cell).filter(CellScreen.TextInputCell.class::isInstance)
                .map(CellScreen.TextInputCell.class::cast).toList();
        // Index 0 of the inputs is the title box, 2 the authors box and 4 the issue tracker box,
        // following the cell order described above.
        TestGame.click(editWindow, inputs.getFirst().editBox);
        // Ctrl+A selects the existing title "Alpha", so the typed text replaces it instead of
        // being appended.
        TestGame.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        TestGame.type("Renamed");
        TestGame.click(editWindow, inputs.get(2).editBox);
        // The single authors text is stored as two separate names, as the JSON check for "Ann" and
        // "Bob" below shows.
        TestGame.type("Ann, Bob");
        TestGame.click(editWindow, inputs.get(4).editBox);
        TestGame.type("https://example.com/issues");
        // Adding a link rebuilds the cells; the typed authors and issue tracker stay.
        TestGame.click(editWindow, this.find(editor, ScrollArea.class).getEntries().stream().map(row -> ((CellScreen.CellScrollEntry) row).cell)
                .filter(CellScreen.WidgetCell.class::isInstance).map(cell -> ((CellScreen.WidgetCell) cell).widget).toList().getLast());
        // profile.json is read straight after this click, so Done has already written the file by
        // the time the click returns.
        TestGame.click(editWindow, TestGame.button(editor, "Done"));
        Path profileJson = ProfileHandler.getProfile(alphaId).directory().resolve("profile.json");
        String json = Files.readString(profileJson);
        // The whole JSON text is the failure message, so a failed check shows exactly what was
        // written.
        assertTrue(json.contains("\"Renamed\"") && json.contains("\"Ann\"") && json.contains("\"Bob\"") && json.contains("https://example.com/issues"), json);
        assertFalse(PiPWindowHandler.INSTANCE.getOpenWindows().contains(editWindow));

        // Export: the save window offers the title as file name.
        TestGame.click(manageWindow, manager.children().stream().filter(UIIconButton.class::isInstance).map(UIIconButton.class::cast).toList().get(3));
        PiPWindow saveWindow = this.frontWindow();
        SaveFileWindowBody saver = assertInstanceOf(SaveFileWindowBody.class, saveWindow.getScreen());
        // The offered file name is kept, so the archive lands in the game directory as the edited
        // title plus ".fmp".
        TestGame.click(saveWindow, TestGame.button(saver, "Save"));
        Path archive = minecraft.gameDirectory.toPath().resolve("Renamed.fmp");
        this.created.add(archive);
        // Export runs in the background; the wait ends when a ProfileChoiceDialogBody comes to the
        // front, which here is the success dialog closed with OK below.
        assertTrue(TestGame.runUntil(() -> this.frontWindow().getScreen() instanceof ProfileChoiceDialogBody));
        assertTrue(Files.isRegularFile(archive));
        PiPWindow successDialog = this.frontWindow();
        TestGame.click(successDialog, TestGame.button(successDialog.getScreen(), "OK"));

        // Dropping the archive back: the same id is installed, so the choice dialog asks.
        this.moveMouse(manageWindow.getBodyX() + 300, manageWindow.getBodyY() + 100);
        // The window system hands the dropped files to the mouse handler.
        Method onDrop = MouseHandler.class.getDeclaredMethod("onDrop", long.class, List.class, int.class);
        onDrop.setAccessible(true);
        // The handler is called directly with a window handle of 0 and the archive as the only
        // dropped path.
        onDrop.invoke(minecraft.mouseHandler, 0L, List.of(archive), 0);
        // The archive has this mod's version, so no newer-version warning comes first.
        PiPWindow conflictDialog = this.frontWindow();
        assertInstanceOf(ProfileChoiceDialogBody.class, conflictDialog.getScreen());
        // Profile count before the choice, so the wait below can tell when the import has added
        // exactly one profile.
        int before = ProfileHandler.getProfiles().size();
        TestGame.click(conflictDialog, TestGame.button(conflictDialog.getScreen(), "Keep Both"));
        assertTrue(TestGame.runUntil(() -> ProfileHandler.getProfiles().size() == before + 1));
        // Both the edited profile and the imported copy carry the title "Renamed", so Keep Both
        // kept the original and added a second profile instead of replacing it.
        assertEquals(2, ProfileHandler.getProfiles().stream().filter(p -> p.metadata().getTitle().equals("Renamed")).count());
    }

    /**
     * Each toolbar button's icon comes from the icon font: one glyph quad in the button, rasterized
     * into the atlas, in the button's label colour; an icon name the font lacks draws nothing.
     */
    @Test
    void toolbarIconsAreDrawnFromTheIconFont() {
        Minecraft minecraft = TestGame.start();
        ManageProfilesWindowBody.openInWindow();
        TestGame.runTicks(2);
        PiPWindow window = this.frontWindow();
        // The body is drawn at this scale, so button coordinates in body units are multiplied by
        // it before comparing them with vertex positions; with scale 2, a button at x 10 starts 20
        // units right of the body's x.
        double scale = window.getRenderScale();
        UITheme theme = UIBase.getUITheme();
        List<GuiRenderer.Draw> icons = minecraft.gameRenderer.getGuiRenderer().getDraws().stream()
                .filter(draw -> draw.textureSetup().texture0() != null && draw.textureSetup().texture0().texture().getLabel().startsWith("fancymenu_smooth_font_icons")).toList();
        List<UIIconButton> toolbar = window.getScreen().children().stream().filter(UIIconButton.class::isInstance).map(UIIconButton.class::cast).toList();
        // Seven toolbar buttons, each of which must pass every check in the loop.
        assertEquals(7, toolbar.size());
        for (UIIconButton button : toolbar) {
            double left = window.getBodyX() + button.getX() * scale, top = window.getBodyY() + button.getY() * scale;
            List<GuiRenderer.Draw> inButton = icons.stream().filter(draw -> {
                // The floats at byte offsets 0 and 4 are the first vertex's x and y; a draw
                // belongs to this button when that corner falls inside the button's scaled
                // rectangle.
                float x = draw.vertices().getFloat(0), y = draw.vertices().getFloat(4);
                return x >= left && x < left + button.getWidth() * scale && y >= top && y < top + button.getHeight() * scale;
            }).toList();
            // Exactly one glyph per button: zero would mean the icon was not drawn, two would mean
            // it was drawn twice.
            assertEquals(1, inButton.size());
            GuiRenderer.Draw draw = inButton.getFirst();
            // Four vertices make the single quad of one glyph.
            assertEquals(4, draw.drawState().vertexCount());
            ByteBuffer vertex = draw.vertices();
            // Each vertex takes 24 bytes; bytes 20 to 22 are red, green and blue and byte 23 is
            // alpha, reassembled here as an ARGB int to compare with getColorInt.
            int color = ((vertex.get(23) & 0xFF) << 24) | ((vertex.get(20) & 0xFF) << 16) | ((vertex.get(21) & 0xFF) << 8) | (vertex.get(22) & 0xFF);
            // Active buttons must use the normal label colour and inactive ones the inactive label
            // colour.
            assertEquals((button.active ? theme.ui_interface_widget_label_color_normal : theme.ui_interface_widget_label_color_inactive).getColorInt(), color);
            // The glyph's tile in the atlas page has ink.
            GpuTexture page = draw.textureSetup().texture0().texture();
            int size = page.getWidth(0), ink = 0;
            // The UVs sit at offsets 12 and 16 of vertex 0 and of vertex 2, two 24-byte strides
            // on; these give the tile's opposite corners, and min and max let the loops run in
            // either order.
            float u0 = vertex.getFloat(12), v0 = vertex.getFloat(16), u1 = vertex.getFloat(2 * 24 + 12), v1 = vertex.getFloat(2 * 24 + 16);
            for (int y = (int) (Math.min(v0, v1) * size); y < Math.max(v0, v1) * size; y++) {
                for (int x = (int) (Math.min(u0, u1) * size); x < Math.max(u0, u1) * size; x++) {
                    // The page has size texels per row, four bytes each, with alpha at +3; every
                    // texel with non-zero alpha counts as ink.
                    if (page.texels()[(y * size + x) * 4 + 3] != 0) ink++;
                }
            }
            // More than 20 inked texels shows a glyph was rasterized into the tile, not an empty
            // area.
            assertTrue(ink > 20, "ink texels: " + ink);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        // A name the icon font lacks, rendered at 16 by 16 with colour -1; the check below expects
        // no element at all.
        new MaterialIcon("no_such_icon").render(graphics, 0, 0, 16, 16, -1);
        ((IMixinGuiGraphicsExtractor) graphics).get_guiRenderState_FancyMenu().forEachElement(element -> fail("drawn: " + element));
    }

    /**
     * The last entry in the open-window list is used as the front window, the one opened most
     * recently.
     */
    private PiPWindow frontWindow() {
        return PiPWindowHandler.INSTANCE.getOpenWindows().getLast();
    }

    /**
     * Returns the body's first child of the given type; orElseThrow fails the test with
     * NoSuchElementException when there is none.
     */
    private <T> T find(PiPWindowBody body, Class<T> type) {
        return body.children().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /**
     * Feeds a cursor move to the mouse handler through its accessor with window handle 0, then
     * ticks once so hover state follows the new position.
     */
    private void moveMouse(double x, double y) {
        ((AccessorMixinMouseHandler) TestGame.start().mouseHandler).invoke_onMove_FancyMenu(0, x, y);
        TestGame.runTicks(1);
    }

}
