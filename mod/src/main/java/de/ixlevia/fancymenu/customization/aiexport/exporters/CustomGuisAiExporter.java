/*
 * Describes every custom GUI and the screens replaced by one. The GUI list and the map from screen
 * identifier to replacing GUI identifier are read once, before the document is created, and the
 * body uses only these two copies. The first section writes one level 3 block per GUI with its
 * settings, its layouts and the screens it replaces. The second section lists the whole map,
 * noting for each entry whether its GUI still exists.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.customgui.CustomGui;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiHandler;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Writes markdown for the custom GUIs of the game of the user - their screens, the layouts placed in
 * them and the screens that get replaced.
 */
public final class CustomGuisAiExporter {

    private CustomGuisAiExporter() {
    }

    /**
     * Exports all custom GUIs into an export document.
     */
    @NotNull
    public static AiExportDocument export() {
        // Both values are captured by the body lambda, so the counts and both sections all work
        // from the same data.
        List<CustomGui> guis = CustomGuiHandler.getGuis();
        Map<String, String> overriddenScreens = CustomGuiHandler.getOverriddenScreens();
        return AiExports.create("Custom GUIs", "custom_guis", writer -> {
            writer.heading(2, "Custom GUIs (" + guis.size() + ")");
            writer.paragraph("Custom GUIs are empty screens users make with FancyMenu and fill with layouts. Their identifier works like a screen identifier, "
                    + "so layouts target them by it and the \"Open Screen\" action opens them by it.");
            if (guis.isEmpty()) {
                writer.paragraph("There are no custom GUIs.");
            }
            for (CustomGui gui : guis) {
                // A level 3 heading per GUI also resets any indentation left from the previous
                // GUI.
                writer.heading(3, "Custom GUI " + gui.identifier);
                writer.field("Identifier", gui.identifier);
                writer.field("Title", gui.title);
                writer.fieldText("Closes with ESC", AiExportText.yesNo(gui.allowEsc));
                writer.fieldText("Pauses the game in worlds", AiExportText.yesNo(gui.pauseGame));
                writer.fieldText("Shows the world in the background when in a world", AiExportText.yesNo(gui.worldBackground));
                writer.fieldText("Renders the vanilla blur and tint over the world background", AiExportText.yesNo(gui.worldBackgroundOverlay));
                writer.fieldText("Popup mode (shows on top of the screen it got opened from)", AiExportText.yesNo(gui.popupMode));
                // The overlay setting is only written when popup mode is on.
                if (gui.popupMode) {
                    writer.fieldText("Renders an overlay over the screen behind the popup", AiExportText.yesNo(gui.popupModeBackgroundOverlay));
                }
                // Layouts are listed by name as inline code, with disabled ones marked, for
                // example "`main`, `alt` (disabled)". No layouts gives "none, so it is empty".
                List<Layout> layouts = LayoutHandler.getAllLayoutsForScreenIdentifier(gui.identifier, false);
                writer.fieldText("Layouts for it", layouts.isEmpty() ? "none, so it is empty"
                        : String.join(", ", layouts.stream().map(layout -> AiExportWriter.inlineCode(layout.getLayoutName()) + (layout.isEnabled() ? "" : " (disabled)")).toList()));
                // This is a reverse lookup over the whole map for every GUI. With the entry
                // title_screen → my_gui, the GUI my_gui lists "title_screen".
                List<String> replaces = overriddenScreens.entrySet().stream().filter(entry -> gui.identifier.equals(entry.getValue())).map(Map.Entry::getKey).toList();
                if (!replaces.isEmpty()) {
                    writer.field("Replaces these screens", String.join(", ", replaces));
                }
            }
            writer.heading(2, "Replaced Screens (" + overriddenScreens.size() + ")");
            writer.paragraph("Screens of the game that open a custom GUI instead of themselves.");
            if (overriddenScreens.isEmpty()) {
                writer.paragraph("No screens get replaced.");
            }
            // Each map entry uses the screen identifier as the label, the GUI identifier as the
            // value and a note chosen by guiExists. An existing GUI gives "**title_screen:**
            // `my_gui` (gets replaced by this custom GUI)".
            overriddenScreens.forEach((screen, replacementGui) -> writer.field(screen, replacementGui,
                    CustomGuiHandler.guiExists(replacementGui) ? "gets replaced by this custom GUI" : "the custom GUI that should replace it does not exist anymore"));
        });
    }

}
