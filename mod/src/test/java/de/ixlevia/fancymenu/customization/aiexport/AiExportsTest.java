/*
 * Exercises every AI export kind. The first test builds a layout with a text element, a colour
 * background, a snow overlay and an open-screen script. It exports that layout to markdown, then
 * opens it in the layout editor and uses the element's and the overlay's AI export menus to copy
 * the export to the clipboard and save it to a file. The second test writes listener, scheduler,
 * custom GUI, server listener and welcome data files, reloads their handlers and checks that each
 * exporter reports what was loaded. Both put the home folder, files and handlers back in finally
 * blocks.
 */
package de.ixlevia.fancymenu.customization.aiexport;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.action.ActionInstance;
import de.ixlevia.fancymenu.customization.action.ActionRegistry;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.aiexport.exporters.*;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiHandler;
import de.ixlevia.fancymenu.customization.fmdata.FmDataServerListenerHandler;
import de.ixlevia.fancymenu.customization.fmdata.FmDataWelcomeDataHandler;
import de.ixlevia.fancymenu.customization.listener.AbstractListener;
import de.ixlevia.fancymenu.customization.listener.ListenerHandler;
import de.ixlevia.fancymenu.customization.listener.ListenerRegistry;
import de.ixlevia.fancymenu.customization.scheduler.SchedulerHandler;
import de.ixlevia.fancymenu.customization.screen.identifier.ScreenIdentifierHandler;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import de.ixlevia.fancymenu.customization.background.MenuBackground;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundRegistry;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayRegistry;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElement;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElementBuilder;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.customization.requirement.RequirementRegistry;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementInstance;
import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AiExportsTest {

    @Test
    void layoutExportAndTheEditorMenusCopyAndSave() throws Exception {
        Minecraft minecraft = TestGame.start();
        // Kept so the finally block can restore it, since it is pointed at the game folder further
        // down.
        String home = System.getProperty("user.home");
        TextElementBuilder textBuilder = (TextElementBuilder) ElementRegistry.getBuilder("text_v2");
        TextElement text = textBuilder.buildDefaultInstance();
        text.setInstanceIdentifier("aiexport_text");
        text.source.set("Hello $$score");
        // This requirement makes the export list the element's loading requirements.
        text.requirementContainer.getInstances().add(new RequirementInstance(RequirementRegistry.getRequirement("once_per_session"), null, RequirementInstance.RequirementMode.IF, text.requirementContainer));
        Layout layout = Layout.buildForScreen(minecraft.screen);
        layout.layoutFile = new File(LayoutHandler.LAYOUT_DIR, "aiexport_test.txt");
        // The export must show this as "Layout index: `3`".
        layout.layoutIndex = 3;
        layout.serializedElements.add(textBuilder.serializeElementInternal(text));
        MenuBackground<?> background = MenuBackgroundRegistry.getBuilder("color_background").buildDefaultInstance();
        layout.menuBackgrounds.add(background);
        AbstractDecorationOverlayBuilder<?> snow = DecorationOverlayRegistry.getByIdentifier("snow");
        AbstractDecorationOverlay<?> overlay = snow.buildDefaultInstance();
        // The overlay is switched on before it is stored together with its builder.
        overlay.showOverlay.set(true);
        layout.decorationOverlays.add(Pair.of(snow, overlay));
        GenericExecutableBlock script = new GenericExecutableBlock();
        // The value is a JSON object rather than the |||-separated form; the export is checked
        // only for the `set_list` identifier.
        script.getExecutables().add(new ActionInstance(ActionRegistry.getAction("set_list"), "{\"list\":\"fruits\"}"));
        layout.openScreenExecutableBlocks.add(script);
        TestGame.writeLayout(layout);
        LayoutEditorScreen editor = null;
        try {
            // With user.home at the game folder, the layout file path is exported as
            // ~/config/fancymenu/customization/aiexport_test.txt.
            System.setProperty("user.home", minecraft.gameDirectory.getAbsolutePath());
            LayoutHandler.reloadLayouts();
            // The copy loaded from disk is exported, not the one built above.
            Layout loaded = LayoutHandler.getAllLayouts().stream().filter(l -> l.getLayoutName().equals("aiexport_test")).findFirst().orElseThrow();
            String markdown = LayoutAiExporter.exportLayout(loaded).getMarkdown();
            assertTrue(markdown.startsWith("# FancyMenu AI Export: Layout aiexport_test\n"));
            assertTrue(markdown.contains("- **Layout file:** `~/config/fancymenu/customization/aiexport_test.txt`"));
            assertTrue(markdown.contains("- **Layout index:** `3`"));
            assertTrue(markdown.contains("## Menu Backgrounds (1)\n\n### Background: "));
            assertTrue(markdown.contains("## Decoration Overlays (1)\n\n### Decoration Overlay: "));
            assertTrue(markdown.contains("## Elements (1)\n\n"));
            assertTrue(markdown.contains("`source`"));
            assertTrue(markdown.contains("Loading requirements (the element only shows while they are met)"));
            assertTrue(markdown.contains("- **Actions when the screen opens:**"));
            assertTrue(markdown.contains("`set_list`"));
            assertTrue(markdown.contains("### Action Script Blocks"));
            // A layout built only in memory has no file, and the export says so.
            assertTrue(LayoutAiExporter.exportLayout(Layout.buildForScreen(minecraft.screen)).getMarkdown().contains("- **Layout file:** (none) (not saved yet)\n"));

            editor = new LayoutEditorScreen(loaded);
            minecraft.setScreen(editor);
            AbstractEditorElement<?, ?> element = editor.getElementByInstanceIdentifier("aiexport_text");
            // The element's right-click menu holds an ai_export submenu, which is opened before
            // clicks can reach its entries.
            ContextMenu exportMenu = ((ContextMenu.SubMenuContextMenuEntry) element.rightClickMenu.getEntry("ai_export")).getSubContextMenu();
            exportMenu.openMenuAt(0, 0);
            // A click near the top hits the first entry, which copies the export to the clipboard.
            exportMenu.mouseClicked(new MouseButtonEvent(5, 5, new MouseButtonInfo(0, 0)), false);
            String copied = minecraft.keyboardHandler.getClipboard();
            assertTrue(copied.startsWith("# FancyMenu AI Export: Element\n"));
            assertTrue(copied.contains("`aiexport_text`"));
            // The next entry saves the same text to the export folder under a name made from the
            // export kind and the layout.
            exportMenu.mouseClicked(new MouseButtonEvent(5, 25, new MouseButtonInfo(0, 0)), false);
            File saved = new File(AiExportActions.EXPORT_DIR, "fancymenu_ai_export_elements_aiexport_test.md");
            assertEquals(copied, Files.readString(saved.toPath()));
            assertTrue(saved.delete());

            ContextMenu overlayMenu = new ContextMenu();
            // The overlay's config menu is built into a fresh context menu, and that menu gets the
            // same ai_export submenu.
            loaded.decorationOverlays.getFirst().getSecond()._initConfigMenu(overlayMenu, editor);
            ContextMenu overlayExport = ((ContextMenu.SubMenuContextMenuEntry) overlayMenu.getEntry("ai_export")).getSubContextMenu();
            overlayExport.openMenuAt(0, 0);
            overlayExport.mouseClicked(new MouseButtonEvent(5, 5, new MouseButtonInfo(0, 0)), false);
            assertTrue(minecraft.keyboardHandler.getClipboard().contains("### Decoration Overlay: "));
        } finally {
            System.setProperty("user.home", home);
            layout.layoutFile.delete();
            LayoutHandler.reloadLayouts();
            minecraft.setScreen(new TitleScreen());
        }
    }

    @Test
    void everyOtherExportKindWritesTheStateOfTheModsFiles() throws Exception {
        Minecraft minecraft = TestGame.start();
        // Registers a listener type with one custom variable, key, so the listener and catalog
        // exports have a known type to describe.
        ListenerRegistry.registerListener(new AbstractListener("aiexport_on_test") {
            @Override
            public @NotNull List<CustomVariable> getCustomVariables() {
                return List.of(new CustomVariable("key", () -> "K"));
            }
            @Override
            public @NotNull Component getDisplayName() {
                return Component.literal("On Test");
            }
            @Override
            public @NotNull List<Component> getDescription() {
                return List.of(Component.literal("Fires in tests."));
            }
        });
        // One listener instance of the type just registered.
        Files.writeString(ListenerHandler.LISTENERS_FILE.toPath(), "type = fancymenu_listeners\n\nlistener {\n  listener_type = aiexport_on_test\n  instance_identifier = listener_1\n}\n");
        // With tick_delay_ms at 0 the export describes it as every 50 milliseconds;
        // start_on_launch makes it count as running after the reload.
        Files.writeString(SchedulerHandler.SCHEDULERS_FILE.toPath(), "type = fancymenu_schedulers\n\nscheduler {\n  identifier = tick_1\n  start_on_launch = true\n  tick_delay_ms = 0\n}\n");
        // my_gui replaces the current screen, while screen x points at a GUI name that is not
        // defined, and the export flags that.
        Files.writeString(CustomGuiHandler.CUSTOM_GUIS_FILE.toPath(), "{\"guis\":[{\"identifier\":\"my_gui\",\"title\":\"Mine\",\"popupMode\":true}],\"overridden_screens\":{\"" + ScreenIdentifierHandler.getIdentifierOfScreen(minecraft.screen) + "\":\"my_gui\",\"x\":\"gone\"}}");
        // The server listener file's folder is created first, since writeString does not create
        // folders.
        Files.createDirectories(FmDataServerListenerHandler.LISTENERS_FILE.getParentFile().toPath());
        Files.writeString(FmDataServerListenerHandler.LISTENERS_FILE.toPath(), "[{\"listener_name\":\"l1\",\"listen_for_identifier\":\"id\",\"commands_to_execute_on_fire\":[\"say a\",\"say b\"]}]");
        Files.writeString(FmDataWelcomeDataHandler.WELCOME_DATA_FILE.toPath(), "[{\"welcome_data_name\":\"w1\",\"data_identifier\":\"hi\",\"data\":\"there\"}]");
        VariableHandler.setList("aiexport_fruits", List.of("apple", "banana"));
        try {
            // Each handler reloads from the file written above, because the exporters read only
            // what was loaded.
            ListenerHandler.reload();
            SchedulerHandler.reload();
            CustomGuiHandler.reloadFromFile();
            FmDataServerListenerHandler.reload();
            FmDataWelcomeDataHandler.reload();
            assertContains(ListenersAiExporter.exportAll().getMarkdown(), "## Listeners (1)", "### Listener 1: On Test", "- **$$key:** `K`", "### Listener Types", "`$$key`");
            assertContains(SchedulersAiExporter.exportAll().getMarkdown(), "### Scheduler tick_1", "- **Running right now:** yes", "0 means every 50 milliseconds");
            assertContains(CustomGuisAiExporter.export().getMarkdown(), "### Custom GUI my_gui", "- **Renders an overlay over the screen behind the popup:** yes",
                    "- **Replaces these screens:** `" + ScreenIdentifierHandler.getIdentifierOfScreen(minecraft.screen) + "`", "- **x:** `gone` (the custom GUI that should replace it does not exist anymore)");
            // The listener's commands are exported as a fenced block indented by two spaces.
            assertContains(FmDataAiExporter.export().getMarkdown(), "- **Exported on:** the server", "(matching type `equals`, ignores case: no)", "  ```\n  say a\n  say b\n  ```", "### Welcome Data w1");
            // List entries are numbered from 0, so [1] is banana.
            assertContains(VariablesAiExporter.exportAll().getMarkdown(), "**$$aiexport_fruits:** list variable with 2 entries", "  - **[1]:** `banana`");
            // An unknown placeholder is flagged, while the list variable is resolved and
            // described.
            assertContains(TextAiExporter.export("{\"placeholder\":\"nope\"} $$aiexport_fruits").getMarkdown(), "- **Unknown placeholder:**",
                    "- **$$aiexport_fruits:** `[\"apple\",\"banana\"]` (a FancyMenu list variable with 2 entries");
            assertContains(SystemAiExporter.export().getMarkdown(), "Schedulers:** 1 (1 running right now)", "- **Listeners:** 1", "## Installed Mods (");
            assertContains(ScreenAiExporter.export(minecraft.screen).getMarkdown(), "- **Gets replaced by the custom GUI:** `my_gui`", "### Vanilla Widgets of This Screen (");
            assertContains(CatalogAiExporter.export().getMarkdown(), "## Listener Types (", "**On Test** (`aiexport_on_test`)");
            assertContains(SettingsAiExporter.export().getMarkdown(), "### Settings at Their Defaults (", "**Category ");
            assertContains(ProfilesAiExporter.export().getMarkdown(), "### Active Profile", "### Other Profiles (");
            assertContains(DialogAiExporter.export(Component.literal("Oops"), MessageDialogStyle.ERROR).getMarkdown(), "FancyMenu showed this error message", "```\nOops\n```");
        } finally {
            // Removes only the list variable this test created and keeps every other variable.
            VariableHandler.replaceVariables(VariableHandler.getVariableSnapshots().stream().filter(v -> !v.name().equals("aiexport_fruits")).toList());
            // Deletes the written files and reloads each handler so later tests start with none of
            // this data.
            for (File file : List.of(ListenerHandler.LISTENERS_FILE, SchedulerHandler.SCHEDULERS_FILE, CustomGuiHandler.CUSTOM_GUIS_FILE, FmDataServerListenerHandler.LISTENERS_FILE, FmDataWelcomeDataHandler.WELCOME_DATA_FILE)) file.delete();
            ListenerHandler.reload();
            SchedulerHandler.reload();
            CustomGuiHandler.reloadFromFile();
            FmDataServerListenerHandler.reload();
            FmDataWelcomeDataHandler.reload();
        }
    }

    /**
     * Checks each part on its own and prints the whole markdown on failure, so the missing line
     * can be found.
     */
    private static void assertContains(@NotNull String markdown, @NotNull String... parts) {
        for (String part : parts) assertTrue(markdown.contains(part), () -> "missing \"" + part + "\" in:\n" + markdown);
    }

}
