/*
 * Builds an AI export document for one text from the text editor: the raw text, its text with
 * placeholders replaced at export time, a tree of the placeholders it contains and the $$ variable
 * references it uses. export writes these sections in a fixed order. writePlaceholders recurses
 * into placeholder values and fills an AiExportReferences object shared by all its calls. export
 * writes that object only after every section, so it holds every placeholder collected at any
 * depth.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderRegistry;
import de.ixlevia.fancymenu.customization.placeholder.ShortReferenceResolver;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class TextAiExporter {

    /** How deep placeholders nested inside placeholder values get listed. */
    private static final int MAX_PLACEHOLDER_DEPTH = 8;

    private TextAiExporter() {}

    @NotNull
    public static AiExportDocument export(@NotNull String text) {
        return AiExports.create("Text", "text", writer -> {
            // Created once per export and passed to every recursive writePlaceholders call, so
            // placeholders from all nesting levels end up in this one object.
            AiExportReferences references = new AiExportReferences();
            writer.heading(2, "Text");
            writer.paragraph("A text from FancyMenu's text editor. Placeholders are JSON-like snippets like `{\"placeholder\":\"playername\"}` that get replaced with a value, and `$$name` gets replaced with the value of the FancyMenu variable with that name (list variables give their entries as JSON array of strings, like `[\"apple\",\"banana\"]`). Placeholders can be inside the values of other placeholders.");
            writer.heading(3, "Raw Text");
            writer.codeBlock(null, text);
            writer.heading(3, "What It Shows Right Now");
            writer.paragraph("The text with all placeholders replaced, at the moment of the export. Formatting codes like `&a` are still in it.");
            // The second argument is the text shown in the code block when replacing the
            // placeholders fails, so the document still gets its later sections.
            writer.codeBlock(null, AiExportText.safe(() -> PlaceholderParser.replacePlaceholdersPreservingFormattingCodes(text), "(failed to replace the placeholders)"));
            writer.heading(3, "Placeholders in the Text");
            // The count includes unknown and unreadable placeholders, so the "no placeholders"
            // note appears only when the parser finds none at all.
            int found = writePlaceholders(writer, text, references, 0);
            if (found == 0) {
                writer.paragraph("The text has no placeholders.");
            }
            writeVariableReferences(writer, text);
            // Written last so it covers every placeholder added during writePlaceholders.
            references.write(writer);
        });
    }

    /**
     * Lists each placeholder found in text as a bullet with its values, and for each value calls
     * itself with depth + 1 to list placeholders nested in that value. Returns how many
     * placeholders were parsed at this level only, unknown ones included; the counts from nested
     * calls are discarded. Past MAX_PLACEHOLDER_DEPTH it writes nothing and returns 0.
     */
    private static int writePlaceholders(@NotNull AiExportWriter writer, @NotNull String text, @NotNull AiExportReferences references, int depth) {
        if (depth > MAX_PLACEHOLDER_DEPTH) return 0;
        List<PlaceholderParser.ParsedPlaceholder> placeholders = PlaceholderParser.findPlaceholders(text, new HashMap<>());
        for (PlaceholderParser.ParsedPlaceholder parsed : placeholders) {
            String identifier = parsed.getIdentifier();
            // A null identifier skips the registry lookup and gets reported below as unreadable
            // rather than as a missing identifier.
            Placeholder placeholder = (identifier != null) ? PlaceholderRegistry.getPlaceholder(identifier) : null;
            if (placeholder == null) {
                writer.field("Unknown placeholder", parsed.placeholderString, (identifier != null)
                        ? "no placeholder with the identifier " + AiExportWriter.inlineCode(identifier) + " exists, maybe a typo or a missing add-on"
                        : "its identifier could not be read, so it is probably broken");
                continue;
            }
            references.addPlaceholder(placeholder);
            // Falls back to the identifier if getting or flattening the display name fails.
            String name = AiExportText.safe(() -> AiExportText.plain(placeholder.getDisplayName()), identifier);
            writer.bullet("**" + name + "** (" + AiExportWriter.inlineCode(identifier) + ")");
            writer.nested(() -> {
                Map<String, String> values = parsed.getValues();
                if (values == null) {
                    writer.fieldText("Values", "could not be read, so the placeholder is probably broken");
                } else if (!values.isEmpty()) {
                    for (Map.Entry<String, String> value : new LinkedHashMap<>(values).entrySet()) {
                        writer.field("Value " + value.getKey(), value.getValue());
                        // Each value is parsed again as text, so a placeholder inside a value
                        // shows up nested under that value's field.
                        writer.nested(() -> writePlaceholders(writer, value.getValue(), references, depth + 1));
                    }
                }
            });
        }
        return placeholders.size();
    }

    /**
     * Finds the $$ references in text and lists each distinct name once, in order of first
     * appearance, with the variable's current value or a note that no variable matches. Nothing,
     * not even the heading, is written when no $$ is followed by a variable name or a name
     * character.
     */
    private static void writeVariableReferences(@NotNull AiExportWriter writer, @NotNull String text) {
        List<UserVariableSnapshot> variables = VariableHandler.getVariableSnapshots();
        // Maps each referenced name to its snapshot, or to null when no variable matched it.
        Map<String, UserVariableSnapshot> found = new LinkedHashMap<>();
        int prefixIndex = text.indexOf("$$");
        while (prefixIndex >= 0) {
            int nameStart = prefixIndex + "$$".length();
            UserVariableSnapshot variable = ShortReferenceResolver.findLongestName(text, nameStart, variables, UserVariableSnapshot::name);
            if (variable != null) {
                found.put(variable.name(), variable);
                // Resumes after the whole matched name, so a $$ inside it is not read as a new
                // reference.
                prefixIndex = text.indexOf("$$", nameStart + variable.name().length());
            } else {
                int nameEnd = nameStart;
                while ((nameEnd < text.length()) && isNameChar(text.charAt(nameEnd))) nameEnd++;
                if (nameEnd > nameStart) {
                    // putIfAbsent keeps an entry already stored under the same name.
                    found.putIfAbsent(text.substring(nameStart, nameEnd), null);
                }
                // nameEnd is never below nameStart, so the search never moves backwards. With
                // "$$$$x" and no matching variable, nameEnd stays at 2, and the next search finds
                // the $$ that starts at index 2.
                prefixIndex = text.indexOf("$$", Math.max(nameEnd, nameStart));
            }
        }
        if (found.isEmpty()) return;
        writer.heading(3, "$$ References in the Text");
        found.forEach((name, variable) -> {
            if ((variable != null) && variable.isList()) {
                int size = variable.listEntries().size();
                writer.field("$$" + name, variable.value(), "a FancyMenu list variable with " + size + ((size == 1) ? " entry" : " entries") + " right now, which `$$` gives as JSON array like this");
            } else if (variable != null) {
                writer.field("$$" + name, variable.value(), "a FancyMenu variable with this value right now");
            } else {
                writer.fieldText("$$" + name, "no FancyMenu variable starts with this name, so it stays as it is, unless it is a value placeholder of an action script or listener");
            }
        });
    }

    /**
     * Accepts ASCII letters, digits, underscore and hyphen; && binds tighter than ||, so each
     * range pair is checked as one unit.
     */
    private static boolean isNameChar(char c) {
        return (c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z') || (c >= '0') && (c <= '9') || (c == '_') || (c == '-');
    }

}
