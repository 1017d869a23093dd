/*
 * Builds the export document for one screen. `export` works out the screen identifier once, then,
 * inside the writer callback given to `AiExports.create`, writes the general screen fields and
 * passes the screen's customization layer to `writeLayouts`, `writeWidgets` and `writeElements` in
 * that order. All three share one `AiExportReferences`, which collects element types and
 * requirement references as sections are written. It is written last, so it can list everything
 * gathered. A null screen gives only a heading and a note, and a null layer gives empty widget and
 * element sections.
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

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exports the screen that is open when the user creates an export. The export lists the
 * layouts that target the screen (including universal layouts), the vanilla widgets the screen
 * has on its own, and the FancyMenu elements of the screen's customization layer.
 */
public final class ScreenAiExporter {

    /**
     * Holds static methods only, so it is never instantiated.
     */
    private ScreenAiExporter() {
    }

    @NotNull
    public static AiExportDocument export(@Nullable class_437 screen) {
        // The identifier is "none" when no screen is open, and "unknown" is the fallback given to
        // `AiExportText.safe` for the lookup. The same string names the document, forms its
        // "screen_" key and is the key for the override and layout lookups below.
        String identifier = (screen != null) ? AiExportText.safe(() -> ScreenIdentifierHandler.getIdentifierOfScreen(screen), "unknown") : "none";
        return AiExports.create("Current Screen " + identifier, "screen_" + identifier, writer -> {
            // Created inside the callback, so each written document collects its own references.
            AiExportReferences references = new AiExportReferences();
            writer.heading(2, "Current Screen");
            // After the heading, a null screen ends the document, so none of the layout, widget,
            // element or reference sections are written.
            if (screen == null) {
                writer.paragraph("No screen is open.");
                return;
            }
            writer.paragraph("The screen that was open when the user made the export. Layouts and actions use the screen identifier to target this screen.");
            class_310 minecraft = class_310.method_1551();
            writer.field("Screen identifier", identifier);
            writer.field("Screen class", screen.getClass().getName());
            writer.field("Title", AiExportText.safe(() -> screen.method_25440().getString(), ""));
            // Combines the screen's own size (`field_22789` x `field_22790`, labelled as scaled
            // GUI pixels) with the window size and the GUI scale, so both coordinate systems
            // appear in one field.
            writer.fieldText("Size", screen.field_22789 + "x" + screen.field_22790 + " (scaled GUI pixels), window " + minecraft.method_22683().method_4489() + "x" + minecraft.method_22683().method_4506() + " (real pixels), GUI scale " + WindowHandler.getGuiScale());
            // "yes" means the screen is not blacklisted. The blacklist check runs a second time
            // only to decide whether to append the explanation.
            writer.fieldText("FancyMenu can customize this screen", AiExportText.yesNo(!ScreenCustomization.isScreenBlacklisted(screen)) + (ScreenCustomization.isScreenBlacklisted(screen) ? " (FancyMenu blacklists it, so layouts don't apply to it)" : ""));
            writer.fieldText("Customization is turned on for this screen", AiExportText.yesNo(ScreenCustomization.isCustomizationEnabledForScreen(screen)));
            if (screen instanceof CustomGuiBaseScreen customGui) {
                writer.fieldText("Custom GUI", "yes, this is the custom GUI " + AiExportWriter.inlineCode(customGui.getIdentifier()) + ", which the user made with FancyMenu");
            }
            // Looked up by the identifier string, so a null result means no custom GUI is mapped
            // to this identifier.
            String overriddenWith = CustomGuiHandler.getOverriddenScreens().get(identifier);
            if (overriddenWith != null) {
                writer.field("Gets replaced by the custom GUI", overriddenWith);
            }
            // The layer may be null. Each helper accepts that and falls back to empty data or "not
            // active".
            ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);
            writeLayouts(writer, identifier, layer, references);
            writeWidgets(writer, layer);
            writeElements(writer, layer, references);
            // Must come after the three sections, because they are what fill `references`.
            references.write(writer);
        });
    }

    private static void writeLayouts(@NotNull AiExportWriter writer, @NotNull String identifier,
                                     @Nullable ScreenCustomizationLayer layer,
                                     @NotNull AiExportReferences references) {
        // Copied into a new list so the universal layouts can be appended without modifying the
        // list the handler returned. The heading count covers both groups.
        List<Layout> layouts = new ArrayList<>(LayoutHandler.getAllLayoutsForScreenIdentifier(identifier, false));
        layouts.addAll(LayoutHandler.getAllLayoutsForScreenIdentifier("%fancymenu:universal_layout%", true));
        writer.heading(3, "Layouts for This Screen (" + layouts.size() + ")");
        writer.paragraph("Layouts that target this screen, and universal layouts, which target all screens. Use the \"Export Layout for AI\" option of a layout to get all its details.");
        if (layouts.isEmpty()) {
            writer.paragraph("There are no layouts for this screen.");
            return;
        }
        for (Layout layout : layouts) {
            // With no layer, every layout is reported as not active.
            boolean active = (layer != null) && layer.activeLayouts.contains(layout);
            writer.bullet(AiExportWriter.inlineCode(layout.getLayoutName()) + " (" + (layout.isUniversalLayout() ? "universal layout" : "normal layout") + ")");
            writer.nested(() -> {
                writer.fieldText("Enabled", AiExportText.yesNo(layout.isEnabled()));
                writer.fieldText("Active on this screen right now", AiExportText.yesNo(active));
                // Empty requirement containers are skipped. Non-empty ones share `references`, so
                // their requirement types end up in the final reference section.
                if (!layout.layoutWideRequirementContainer.isEmpty()) {
                    RequirementAiExporter.writeContainer(writer, "Layout-wide requirements", layout.layoutWideRequirementContainer, references, true);
                }
                // The whitelist and blacklist only apply to universal layouts, so they are written
                // only for those, joined as a comma-separated list.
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
        // With no layer this is an empty list, so the heading shows 0 and the "no widgets" note is
        // written.
        List<WidgetMeta> widgets = (layer != null) ? layer.cachedScreenWidgetMetas : List.of();
        writer.heading(3, "Vanilla Widgets of This Screen (" + widgets.size() + ")");
        writer.paragraph("The widgets the screen has on its own, like its buttons. Layouts can customize them by their widget identifier, and actions or requirements can find them by their locator (`screen_identifier:widget_identifier`).");
        if (widgets.isEmpty()) {
            writer.paragraph("FancyMenu found no widgets on this screen.");
            return;
        }
        for (WidgetMeta meta : widgets) {
            class_339 widget = meta.getWidget();
            // The bullet shows the widget's label (empty if reading it fails) and the runtime
            // class name of the widget.
            writer.bullet(AiExportWriter.inlineCode(AiExportText.safe(() -> meta.label.getString(), "")) + " (" + widget.getClass().getSimpleName() + ")");
            writer.nested(() -> {
                writer.field("Widget identifier", meta.getIdentifier());
                writer.field("Locator", AiExportText.safe(meta::getLocator, ""));
                // Shows the stored `meta` position and size, which are labelled as the values
                // before layouts change them, not the widget's current ones.
                writer.fieldText("Original position and size", "x " + meta.x + ", y " + meta.y + ", " + meta.width + "x" + meta.height + " (before layouts change it)");
                writer.fieldText("Visible", AiExportText.yesNo(widget.field_22764));
                writer.fieldText("Active (can be used)", AiExportText.yesNo(widget.field_22763));
            });
        }
    }

    private static void writeElements(@NotNull AiExportWriter writer, @Nullable ScreenCustomizationLayer layer,
                                      @NotNull AiExportReferences references) {
        // With no layer this section still gets a heading with count 0. Unlike the other two
        // sections, it adds no "none found" note.
        List<AbstractElement> elements = (layer != null) ? layer.allElements : List.of();
        writer.heading(3, "FancyMenu Elements on This Screen (" + elements.size() + ")");
        writer.paragraph("The elements of the active layouts, like they are right now. \"Shown\" tells if the element was rendered in the last frame.");
        for (AbstractElement element : elements) {
            // Registers each element's builder, so the reference section can describe every
            // element type that appears here.
            references.addElementType(element.getBuilder());
            // Falls back to the builder identifier when the display name can't be read.
            String name = AiExportText.safe(() -> AiExportText.plain(element.getDisplayName()), element.getBuilder().getIdentifier());
            writer.bullet(AiExportWriter.inlineCode(name) + " (type " + AiExportWriter.inlineCode(element.getBuilder().getIdentifier()) + ", identifier " + AiExportWriter.inlineCode(element.getInstanceIdentifier()) + ")");
            writer.nested(() -> {
                Layout parentLayout = element.getParentLayout();
                if (parentLayout != null) {
                    writer.field("From layout", parentLayout.getLayoutName());
                }
                // Reports `lastTickShouldRender`, the render decision stored on the element, not a
                // check made now.
                writer.fieldText("Shown", AiExportText.yesNo(element.lastTickShouldRender));
                if (!element.requirementContainer.isEmpty()) {
                    RequirementAiExporter.writeContainer(writer, "Loading requirements", element.requirementContainer, references, true);
                }
            });
        }
    }

}
