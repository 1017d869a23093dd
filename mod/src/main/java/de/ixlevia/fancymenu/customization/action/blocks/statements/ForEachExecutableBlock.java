/*
 * Iterates a list variable. execute fetches the entries of the list whose name has gone through
 * Variable.normalizeReferenceName, then runs its content once per entry in list order. Each pass
 * gets its own copy of the placeholder map with the entry and its index added, so the caller's map
 * is never changed.
 */
package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.variables.Variable;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Runs its content once for every entry of the list variable with the given name, with the entry
 * as {@code $$list_entry} and its index as {@code $$list_index}.
 */
public class ForEachExecutableBlock extends AbstractExecutableBlock {

    @NotNull
    protected String listVariableName;

    public ForEachExecutableBlock(@NotNull String listVariableName) {
        this.listVariableName = listVariableName;
    }

    @NotNull
    public String getListVariableName() {
        return this.listVariableName;
    }

    @Override
    public @NotNull String getBlockType() {
        return "for_each";
    }

    @Override
    public void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        List<String> entries = VariableHandler.getListEntries(Variable.normalizeReferenceName(this.listVariableName));
        // When null is returned, the content does not run at all; an empty list likewise gives
        // zero passes.
        if (entries == null) return;
        for (int i = 0; i < entries.size(); i++) {
            String entry = entries.get(i);
            String index = String.valueOf(i);
            // A fresh copy is made on each pass. The lambdas capture this pass's entry and index,
            // and a nested FOR-EACH overrides these keys only in its own copy, so the outer values
            // still hold after it returns. Example: entries [a, b] give one pass with list_entry a
            // and list_index 0, then one with b and 1.
            Map<String, Supplier<String>> inside = new LinkedHashMap<>(valuePlaceholders);
            inside.put("list_entry", () -> entry);
            inside.put("list_index", () -> index);
            this.executeContent(inside);
        }
    }

}
