/*
 * Writes FancyMenu variables into AI export documents: either all of them sorted by name, or a
 * single one. Both start with the same explanatory paragraph. Both entry points take snapshots of
 * the variables and hand them to writeVariable. It renders a text variable as one field, and a
 * list variable as a bullet with at most MAX_LISTED_ENTRIES entries nested below it.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.Variable;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class VariablesAiExporter {

    /** How many entries of a list variable get listed at most. */
    static final int MAX_LISTED_ENTRIES = 200;

    /**
     * Shared by both export methods so each document opens with the same explanation.
     */
    static final String VARIABLES_INTRO = "FancyMenu variables are global values. Text variables hold one text, list variables hold a list of text entries. They stay saved when the game closes, unless they are set to get cleared on every game launch. Texts can show a variable with `$$variable_name` or the \"Get Variable Value\" placeholder (`getvariable`), and actions like \"Set Variable Value\" (`set_variable`) change them. For list variables, `$$variable_name` and everything else that only knows text give the whole list as a JSON array of strings, like `[\"apple\",\"banana\"]`. Text that gets set to a list variable gets read as such a JSON array, blank text empties the list, and any other text becomes its only entry, so a list never turns into a text variable by itself. Lists have their own actions (`add_to_list`, `set_list_entry`, `remove_from_list`, `clear_list`, `set_list`, `arrange_list`), placeholders (`list_get`, `list_size`, `list_index_of`, `list_join`), the \"List Contains Entry\" requirement and the \"For Each List Entry\" action script block, which runs its actions once for every entry, with the entry as `$$list_entry` and its index as `$$list_index`. The first entry has index 0, and negative indexes count from the end, so -1 is the last entry.";

    private VariablesAiExporter() {}

    @NotNull
    public static AiExportDocument exportAll() {
        // The list is built and sorted by name here, outside the writer lambda, which only reads
        // it.
        List<UserVariableSnapshot> variables = VariableHandler.getVariableSnapshots().stream()
                .sorted(Comparator.comparing(UserVariableSnapshot::name))
                .toList();
        return AiExports.create("All Variables", "variables", writer -> {
            writer.heading(2, "Variables (" + variables.size() + ")");
            writer.paragraph(VARIABLES_INTRO);
            // With no variables, the heading still shows "(0)" and the intro is written before
            // this note.
            if (variables.isEmpty()) {
                writer.paragraph("There are no variables.");
                return;
            }
            variables.forEach(variable -> writeVariable(writer, variable));
        });
    }

    @NotNull
    public static AiExportDocument exportSingle(@NotNull Variable variable) {
        // One snapshot supplies the title, the id suffix and the written content, so all three
        // reflect the same state.
        UserVariableSnapshot snapshot = variable.snapshot();
        return AiExports.create("Variable " + snapshot.name(), "variable_" + snapshot.name(), writer -> {
            writer.heading(2, "Variable");
            writer.paragraph(VARIABLES_INTRO);
            writeVariable(writer, snapshot);
        });
    }

    /**
     * Package-private so other exporters in this package can reuse it. A text variable becomes one
     * field whose note mentions clearing on launch when resetOnLaunch is set. A list variable
     * becomes a bullet with its entry count, plus an emptied-on-launch note under the same
     * condition.
     */
    static void writeVariable(@NotNull AiExportWriter writer, @NotNull UserVariableSnapshot variable) {
        if (!variable.isList()) {
            writer.field("$$" + variable.name(), variable.value(), variable.resetOnLaunch()
                    ? "text variable, gets cleared on every game launch"
                    : "text variable");
            return;
        }
        List<String> entries = variable.listEntries();
        String title = "**$$" + variable.name() + ":** list variable with " + entries.size() + ((entries.size() == 1) ? " entry" : " entries");
        writer.bullet(variable.resetOnLaunch() ? title + ", gets emptied on every game launch" : title);
        writer.nested(() -> {
            // Entries are written with their zero-based index. With 250 entries, indexes 0 to 199
            // get listed and one bullet reports the 50 left out.
            int listed = Math.min(entries.size(), MAX_LISTED_ENTRIES);
            for (int i = 0; i < listed; i++) {
                writer.field("[" + i + "]", entries.get(i));
            }
            if (entries.size() > listed) {
                writer.bullet("(" + (entries.size() - listed) + " more entries are not listed)");
            }
        });
    }

}
