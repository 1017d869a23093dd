/*
 * Builds the AI export for the screen that is currently open, covering its identity, customization
 * state, matching layouts, vanilla widgets and layout elements. export resolves the screen
 * identifier first, because it is also used in the document title and name. Inside the writer
 * callback, it writes the screen fields and looks up the screen's customization layer once. It
 * passes that layer to writeLayouts, writeWidgets and writeElements, in that order. Each of these
 * accepts a null layer. One AiExportReferences instance collects the element and requirement types
 * along the way and is written last.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiBaseScreen;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiHandler;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.screen.identifier.ScreenIdentifierHandler;
import de.ixlevia.fancymenu.customization.widget.WidgetMeta;
import de.ixlevia.fancymenu.util.window.WindowHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScreenAiExporter {

    private ScreenAiExporter() {
    }

    /**
     * Creates the complete export for the currently open screen, as context for the AI, so it knows about the
     * screen, the layouts which use it, the vanilla widgets of the screen and the FancyMenu elements of them.
     *
     * @param screen The currently open screen, or {@code null}, if no screen is open.
     */
    @NotNull
    public static AiExportDocument export(@Nullable Screen screen) {

        // A null screen yields "none". If resolving the identifier fails, "unknown" is used, and
        // the rest of the export is still built with that value.
        String identifier = (screen != null)
                ? AiExportText.safe(() -> ScreenIdentifierHandler.getIdentifierOfScreen(screen), "unknown")
                : "none";

        return AiExports.create("Current Screen " + identifier, "screen_" + identifier, writer -> {

            AiExportReferences references = new AiExportReferences();

            writer.heading(2, "Current Screen");
            // For a null screen, only the heading and this sentence are written. The early return
            // also skips references.write.
            if (screen == null) {
                writer.paragraph("No screen is open.");
                return;
            }

            writer.paragraph("The screen that was open when the user made the export. Layouts and actions use the screen identifier to target this screen.");

            Minecraft minecraft = Minecraft.getInstance();

            writer.field("Screen identifier", identifier);
            writer.field("Screen class", screen.getClass().getName());
            writer.field("Title", AiExportText.safe(() -> screen.getTitle().getString(), ""));
            // Combines the scaled GUI size, the real window size and the GUI scale into one line.
            // For example, "427x240 (scaled GUI pixels), window 854x480 (real pixels), GUI scale
            // 2".
            writer.fieldText("Size", screen.width + "x" + screen.height + " (scaled GUI pixels), window "
                    + minecraft.getWindow().getWidth() + "x" + minecraft.getWindow().getHeight() + " (real pixels), GUI scale "
                    + WindowHandler.getGuiScale());
            // The blacklist check is used twice: once for the yes/no answer and once to add the
            // explanation when the screen is blacklisted.
            writer.fieldText("FancyMenu can customize this screen",
                    AiExportText.yesNo(!ScreenCustomization.isScreenBlacklisted(screen))
                            + (ScreenCustomization.isScreenBlacklisted(screen) ? " (FancyMenu blacklists it, so layouts don't apply to it)" : ""));
            writer.fieldText("Customization is turned on for this screen", AiExportText.yesNo(ScreenCustomization.isCustomizationEnabledForScreen(screen)));

            if (screen instanceof CustomGuiBaseScreen customGui) {
                writer.fieldText("Custom GUI", "yes, this is the custom GUI " + AiExportWriter.inlineCode(customGui.getIdentifier())
                        + ", which the user made with FancyMenu");
            }
            // The override map is keyed by screen identifier. A null result means no custom GUI
            // replaces this screen.
            String overriddenWith = CustomGuiHandler.getOverriddenScreens().get(identifier);
            if (overriddenWith != null) {
                writer.field("Gets replaced by the custom GUI", overriddenWith);
            }

            // The layer can be null. Each section writer then falls back to showing no active
            // layouts, widgets or elements.
            ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);

            writeLayouts(writer, identifier, layer, references);
            writeWidgets(writer, layer);
            writeElements(writer, layer, references);

            references.write(writer);

        });

    }

    private static void writeLayouts(@NotNull AiExportWriter writer, @NotNull String identifier,
                                     @Nullable ScreenCustomizationLayer layer, @NotNull AiExportReferences references) {

        // Layouts for this identifier are copied into a new list before the universal layouts,
        // fetched through the universal placeholder identifier, are appended.
        List<Layout> layouts = new ArrayList<>(LayoutHandler.getAllLayoutsForScreenIdentifier(identifier, false));
        layouts.addAll(LayoutHandler.getAllLayoutsForScreenIdentifier("%fancymenu:universal_layout%", true));

        writer.heading(3, "Layouts for This Screen (" + layouts.size() + ")");
        writer.paragraph("Layouts that target this screen, and universal layouts, which target all screens. "
                + "Use the \"Export Layout for AI\" option of a layout to get all its details.");

        if (layouts.isEmpty()) {
            writer.paragraph("There are no layouts for this screen.");
            return;
        }

        for (Layout layout : layouts) {
            // A layout counts as active only when a layer exists and its activeLayouts contains
            // the layout. Without a layer, every layout reads as not active.
            boolean active = (layer != null) && layer.activeLayouts.contains(layout);
            writer.bullet(AiExportWriter.inlineCode(layout.getLayoutName()) + " (" + (layout.isUniversalLayout() ? "universal layout" : "normal layout") + ")");
            writer.nested(() -> {

                writer.fieldText("Enabled", AiExportText.yesNo(layout.isEnabled()));
                writer.fieldText("Active on this screen right now", AiExportText.yesNo(active));

                // Layout-wide requirements are only written when present, and they are evaluated
                // at export time because check is true.
                if (!layout.layoutWideRequirementContainer.isEmpty()) {
                    RequirementAiExporter.writeContainer(writer, "Layout-wide requirements",
                            layout.layoutWideRequirementContainer, references, true);
                }

                // Whitelist and blacklist only matter for universal layouts, so normal layouts
                // never show them.
                if (layout.isUniversalLayout() && !layout.universalLayoutMenuWhitelist.isEmpty()) {
                    writer.field("Only applies to these screens (whitelist)", String.join(", ", layout.universalLayoutMenuWhitelist));
                }
                if (layout.isUniversalLayout() && !layout.universalLayoutMenuBlacklist.isEmpty()) {
                    writer.field("Does not apply to these screens (blacklist)", String.join(", ", layout.universalLayoutMenuBlacklist));
                }

            });
        }

    }

    private static void writeWidgets(@NotNull AiExportWriter writer, @Nullable ScreenCustomizationLayer layer) {

        // Without a layer, an empty list is used, so the heading shows 0 and the "no widgets"
        // message follows.
        List<WidgetMeta> widgets = (layer != null) ? layer.cachedScreenWidgetMetas : List.of();

        writer.heading(3, "Vanilla Widgets of This Screen (" + widgets.size() + ")");
        writer.paragraph("The widgets the screen has on its own, like its buttons. Layouts can customize them by their widget identifier, "
                + "and actions or requirements can find them by their locator (`screen_identifier:widget_identifier`).");

        if (widgets.isEmpty()) {
            writer.paragraph("FancyMenu found no widgets on this screen.");
            return;
        }

        for (WidgetMeta meta : widgets) {
            AbstractWidget widget = meta.getWidget();
            // The label falls back to an empty string if reading it fails. The widget's simple
            // class name is appended.
            writer.bullet(AiExportWriter.inlineCode(AiExportText.safe(() -> meta.label.getString(), "")) + " (" + widget.getClass().getSimpleName() + ")");
            writer.nested(() -> {
                writer.field("Widget identifier", meta.getIdentifier());
                writer.field("Locator", AiExportText.safe(meta::getLocator, ""));
                // Position and size come from the widget meta, which the text describes as the
                // values before layouts change them.
                writer.fieldText("Original position and size", "x " + meta.x + ", y " + meta.y + ", "
                        + meta.width + "x" + meta.height + " (before layouts change it)");
                writer.fieldText("Visible", AiExportText.yesNo(widget.visible));
                writer.fieldText("Active (can be used)", AiExportText.yesNo(widget.active));
            });
        }

    }

    private static void writeElements(@NotNull AiExportWriter writer, @Nullable ScreenCustomizationLayer layer,
                                      @NotNull AiExportReferences references) {

        // Unlike the other sections, there is no empty-list message here. Zero elements leave only
        // the heading with (0) and the intro.
        List<AbstractElement> elements = (layer != null) ? layer.allElements : List.of();

        writer.heading(3, "FancyMenu Elements on This Screen (" + elements.size() + ")");
        writer.paragraph("The elements of the active layouts, like they are right now. \"Shown\" tells if the element was rendered in the last frame.");

        for (AbstractElement element : elements) {
            // Registers each element's type so the references section can describe it.
            references.addElementType(element.getBuilder());
            // The display name falls back to the builder identifier if getting the display name
            // fails.
            String name = AiExportText.safe(() -> AiExportText.plain(element.getDisplayName()), element.getBuilder().getIdentifier());
            writer.bullet(AiExportWriter.inlineCode(name) + " (type " + AiExportWriter.inlineCode(element.getBuilder().getIdentifier())
                    + ", identifier " + AiExportWriter.inlineCode(element.getInstanceIdentifier()) + ")");
            writer.nested(() -> {

                Layout parentLayout = element.getParentLayout();
                if (parentLayout != null) {
                    writer.field("From layout", parentLayout.getLayoutName());
                }
                // Reflects whether the element rendered in the last frame, not whether it would
                // render now.
                writer.fieldText("Shown", AiExportText.yesNo(element.lastTickShouldRender));

                // Loading requirements are only written when present, and they are evaluated at
                // export time with check set to true.
                if (!element.requirementContainer.isEmpty()) {
                    RequirementAiExporter.writeContainer(writer, "Loading requirements",
                            element.requirementContainer, references, true);
                }

            });
        }

    }

}
