/*
 * Replaces list_get with the entry at the given index of a named list. It returns the fallback
 * value whenever the list, the index or the entry can't be resolved.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.customization.variables.VariableLists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListGetPlaceholder extends AbstractListVariablePlaceholder {

    private static final String INDEX_VALUE = "index";
    private static final String FALLBACK_VALUE = "fallback";

    public ListGetPlaceholder() {
        this(VariableHandler::getListEntries);
    }

    /**
     * Package-private so that a different list lookup can be supplied.
     */
    ListGetPlaceholder(@NotNull Function<String, List<String>> listLookup) {
        super("list_get", "fancymenu.placeholders.list_get", listLookup);
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        // A missing fallback becomes an empty string, so every failed path returns a non-null
        // string.
        String fallback = Objects.requireNonNullElse(dps.values.get(FALLBACK_VALUE), "");
        List<String> entries = getListEntries(dps);
        if (entries == null) return fallback;
        Integer index = VariableLists.parseIndex(dps.values.get(INDEX_VALUE));
        if (index == null) return fallback;
        // VariableLists decides what an index means, including any treatment of negative numbers.
        // This method reads only a negative result as no entry.
        int resolved = VariableLists.resolveEntryIndex(index, entries.size());
        return (resolved >= 0) ? entries.get(resolved) : fallback;
    }

    @Override
    public @Nullable List<String> getValueNames() {
        return List.of(NAME_VALUE, INDEX_VALUE, FALLBACK_VALUE);
    }

    @Override
    public @NotNull DeserializedPlaceholderString getDefaultPlaceholderString() {
        // The LinkedHashMap keeps the values in the order name, index, fallback, the same order
        // getValueNames gives.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(NAME_VALUE, DEFAULT_LIST_NAME);
        values.put(INDEX_VALUE, "0");
        values.put(FALLBACK_VALUE, "");
        return new DeserializedPlaceholderString(this.getIdentifier(), values, "");
    }

}
