/*
 * Writes one level 2 section per registry, with the number of entries in its heading, and formats
 * each entry with the matching AiExportTypeWriter method. Element, background, decoration overlay
 * and listener types keep the order their registries return. Actions are sorted by identifier, and
 * requirements and placeholders by category, then identifier, so related entries appear together.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.action.Action;
import de.ixlevia.fancymenu.customization.action.ActionRegistry;
import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportTypeWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundRegistry;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayRegistry;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.listener.ListenerRegistry;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderRegistry;
import de.ixlevia.fancymenu.customization.requirement.Requirement;
import de.ixlevia.fancymenu.customization.requirement.RequirementRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Writes "everything FancyMenu can do in the game of the user" - every element type, background
 * type, decoration overlay type, listener type, action, requirement and placeholder including
 * add-ons - via the shared {@code AiExportTypeWriter} formatters, one structure for every type.
 */
public final class CatalogAiExporter {

    private CatalogAiExporter() {
    }

    /**
     * Exports the catalog into an export document.
     */
    @NotNull
    public static AiExportDocument export() {
        return AiExports.create("Everything FancyMenu Can Do", "catalog", writer -> {
            writer.paragraph("This lists every element, background, decoration overlay, listener, action, requirement and placeholder "
                    + "FancyMenu has in the game of the user, with their identifiers, descriptions and value formats. "
                    + "It includes the ones add-ons add, and leaves out the ones that don't exist in this FancyMenu version.");
            // These four sections are written in the order their registries return them, with no
            // sorting.
            writeSection(writer, "Element Types", ElementRegistry.getBuilders(), AiExportTypeWriter::writeElementType);
            writeSection(writer, "Menu Background Types", MenuBackgroundRegistry.getBuilders(), AiExportTypeWriter::writeBackgroundType);
            writeSection(writer, "Decoration Overlay Types", DecorationOverlayRegistry.getAll(), AiExportTypeWriter::writeDecorationOverlayType);
            writeSection(writer, "Listener Types", ListenerRegistry.getListeners(), AiExportTypeWriter::writeListener);
            // Sorting works on a stream copy turned into a new list, so the registry lists
            // themselves are left untouched.
            writeSection(writer, "Actions", ActionRegistry.getActions().stream().sorted(Comparator.comparing(Action::getIdentifier)).toList(), AiExportTypeWriter::writeAction);
            // The category is read through AiExportText.safe with "" as the fallback, and entries
            // with equal categories are ordered by identifier. For example, two entries of one
            // category with ids "b" and "a" come out as "a", then "b".
            writeSection(writer, "Requirements", RequirementRegistry.getRequirements().stream().sorted(Comparator.comparing((Requirement r) -> AiExportText.safe(r::getCategory, "")).thenComparing(Requirement::getIdentifier)).toList(), AiExportTypeWriter::writeRequirement);
            writeSection(writer, "Placeholders", PlaceholderRegistry.getPlaceholders().stream().sorted(Comparator.comparing((Placeholder p) -> AiExportText.safe(p::getCategory, "")).thenComparing(Placeholder::getIdentifier)).toList(), AiExportTypeWriter::writePlaceholder);
        });
    }

    /**
     * The heading carries the list size, so 3 listeners give "Listener Types (3)", and an empty
     * list writes only a "(0)" heading. Because heading resets the indentation, every section
     * starts at the top level.
     */
    private static <T> void writeSection(@NotNull AiExportWriter writer, @NotNull String title, @NotNull List<T> types, @NotNull BiConsumer<AiExportWriter, T> typeWriter) {
        writer.heading(2, title + " (" + types.size() + ")");
        types.forEach(type -> typeWriter.accept(writer, type));
    }

}
