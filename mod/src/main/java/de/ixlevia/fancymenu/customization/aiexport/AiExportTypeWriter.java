/*
 * Renders one bullet per type for the reference part, with the type's details nested beneath it.
 * Each write method builds a title from the display name, identifier, deprecation flag and runtime
 * class, then writes a description and type-specific fields inside writer.nested. Getters are
 * mostly wrapped in AiExportText.safe, so a getter that throws or returns null falls back to the
 * identifier for names and to "" elsewhere instead of aborting the export.
 */
package de.ixlevia.fancymenu.customization.aiexport;

import de.ixlevia.fancymenu.customization.action.Action;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.listener.AbstractListener;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.customization.requirement.Requirement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes type definitions (actions, requirements, placeholders, etc.) for the references section
 * of an export: one bullet per type, in FancyMenu's own words, with its details nested below.
 */
public final class AiExportTypeWriter {

    /**
     * Compared against the runtime class name of each type. Classes outside this prefix are marked
     * in the title as coming from an add-on.
     */
    private static final String FANCYMENU_PACKAGE = "de.ixlevia.fancymenu.";

    private AiExportTypeWriter() {
    }

    public static void writeAction(@NotNull AiExportWriter writer, @NotNull Action action) {
        // If the display name cannot be read, the identifier stands in for it, so the bold title
        // is never empty.
        writer.bullet(title(action, AiExportText.safe(() -> AiExportText.plain(action.getDisplayName()), action.getIdentifier()),
                action.getIdentifier(), action.isDeprecated()));
        writer.nested(() -> {
            writeDescription(writer, AiExportText.safe(() -> AiExportText.plain(action.getDescription()), ""));
            // A type without a value gets an explicit "none" field rather than no field, so a
            // missing value is stated instead of looking forgotten.
            if (action.hasValue()) {
                writeValueFormat(writer,
                        AiExportText.safe(() -> AiExportText.plain(action.getValueDisplayName()), ""),
                        AiExportText.safe(() -> action.getValuePreset(), ""));
            } else {
                writer.fieldText("Value", "none, this action has no value");
            }
        });
    }

    public static void writeRequirement(@NotNull AiExportWriter writer, @NotNull Requirement requirement) {
        writer.bullet(title(requirement, AiExportText.safe(() -> AiExportText.plain(requirement.getDisplayName()), requirement.getIdentifier()),
                requirement.getIdentifier(), false));
        writer.nested(() -> {
            writeDescription(writer, AiExportText.safe(() -> AiExportText.plain(requirement.getDescription()), ""));
            // A blank category, or a getter that failed, writes no Category field at all.
            String category = AiExportText.safe(() -> requirement.getCategory(), "");
            if (!category.isBlank()) writer.fieldText("Category", AiExportText.plain(category));
            if (requirement.hasValue()) {
                writeValueFormat(writer,
                        AiExportText.safe(() -> AiExportText.plain(requirement.getValueDisplayName()), ""),
                        AiExportText.safe(() -> requirement.getValuePreset(), ""));
            } else {
                writer.fieldText("Value", "none, this requirement has no value");
            }
        });
    }

    public static void writePlaceholder(@NotNull AiExportWriter writer, @NotNull Placeholder placeholder) {
        writer.bullet(title(placeholder, AiExportText.safe(() -> AiExportText.plain(placeholder.getDisplayName()), placeholder.getIdentifier()),
                placeholder.getIdentifier(), false));
        writer.nested(() -> {
            writeDescription(writer, AiExportText.safe(() -> AiExportText.plainStringLines(placeholder.getDescription()), ""));
            String category = AiExportText.safe(() -> placeholder.getCategory(), "");
            if (!category.isBlank()) writer.fieldText("Category", AiExportText.plain(category));
            // Read without safe. A null or empty list writes no alias field.
            List<String> alternativeIdentifiers = placeholder.getAlternativeIdentifiers();
            if ((alternativeIdentifiers != null) && !alternativeIdentifiers.isEmpty()) {
                writer.field("Also works with the identifiers", String.join(", ", alternativeIdentifiers));
            }
            List<String> valueNames = placeholder.getValueNames();
            // Always written: "none" when there are no value names, otherwise all names in one
            // inline code span. For example, names "a" and "b" give the span "a, b".
            writer.fieldText("Values", ((valueNames == null) || valueNames.isEmpty())
                    ? "none"
                    : AiExportWriter.inlineCode(String.join(", ", valueNames)));
            // Uses toString of the default placeholder string and falls back to "" if building it
            // throws.
            writer.field("Example", AiExportText.safe(() -> placeholder.getDefaultPlaceholderString().toString(), ""));
        });
    }

    public static void writeListener(@NotNull AiExportWriter writer, @NotNull AbstractListener listener) {
        writer.bullet(title(listener, AiExportText.safe(() -> AiExportText.plain(listener.getDisplayName()), listener.getIdentifier()),
                listener.getIdentifier(), false));
        writer.nested(() -> {
            writeDescription(writer, AiExportText.safe(() -> AiExportText.plainLines(listener.getDescription()), ""));
            // Each custom variable name gets a "$$" prefix, so "key" and "x" become "$$key, $$x".
            // A failure gives "", which is then written as "none".
            String variables = AiExportText.safe(() -> String.join(", ", listener.getCustomVariables().stream()
                    .map(variable -> "$$" + variable.name()).toList()), "");
            writer.fieldText("Variables it gives its action script", variables.isEmpty()
                    ? "none"
                    : AiExportWriter.inlineCode(variables));
        });
    }

    public static void writeElementType(@NotNull AiExportWriter writer, @NotNull ElementBuilder<?, ?> builder) {
        writer.bullet(title(builder, AiExportText.safe(() -> AiExportText.plain(builder.getDisplayName(null)), builder.getIdentifier()),
                builder.getIdentifier(), builder.isDeprecated()));
        writer.nested(() -> writeDescription(writer, AiExportText.safe(() -> AiExportText.plainLines(builder.getDescription(null)), "")));
    }

    public static void writeBackgroundType(@NotNull AiExportWriter writer, @NotNull MenuBackgroundBuilder<?> builder) {
        writer.bullet(title(builder, AiExportText.safe(() -> AiExportText.plain(builder.getDisplayName()), builder.getIdentifier()),
                builder.getIdentifier(), builder.isDeprecated()));
        writer.nested(() -> writeDescription(writer, AiExportText.safe(() -> AiExportText.plain(builder.getDescription()), "")));
    }

    public static void writeDecorationOverlayType(@NotNull AiExportWriter writer, @NotNull AbstractDecorationOverlayBuilder<?> builder) {
        writer.bullet(title(builder, AiExportText.safe(() -> AiExportText.plain(builder.getDisplayName()), builder.getIdentifier()),
                builder.getIdentifier(), false));
        writer.nested(() -> writeDescription(writer, AiExportText.safe(() -> AiExportText.plain(builder.getDescription()), "")));
    }

    private static @NotNull String title(@NotNull Object type, @NotNull String displayName, @NotNull String identifier, boolean deprecated) {
        // For display name "Open Link", identifier "open_link" and deprecated true, this gives the
        // bold name, the identifier in code style in parentheses, then the deprecation note.
        String title = "**" + displayName + "** (" + AiExportWriter.inlineCode(identifier) + ")";
        if (deprecated) title += " (deprecated, users should not add it anymore)";
        String className = type.getClass().getName();
        // Any type whose class lies outside the FancyMenu package also gets its full class name
        // appended, so add-on types can be told apart.
        if (!className.startsWith(FANCYMENU_PACKAGE)) {
            title += " (added by an add-on, class " + AiExportWriter.inlineCode(className) + ")";
        }
        return title;
    }

    private static void writeDescription(@NotNull AiExportWriter writer, @Nullable String description) {
        // Blank or null descriptions add no field. Double newlines are collapsed, so paragraph
        // breaks become single line breaks inside the field.
        if ((description == null) || description.isBlank()) return;
        writer.fieldText("Description", description.replace("\n\n", "\n"));
    }

    private static void writeValueFormat(@NotNull AiExportWriter writer, @NotNull String valueName, @Nullable String example) {
        // A value without a display name is still reported as "yes". The example line is only
        // added when the preset is non-blank.
        writer.fieldText("Value", valueName.isBlank() ? "yes" : valueName.replace("\n\n", "\n"));
        if ((example != null) && !example.isBlank()) writer.field("Example value", example);
    }

}
