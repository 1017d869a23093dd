/*
 * The two list-variable edits the list actions make, each returning the result of the edit.
 */
package de.ixlevia.fancymenu.customization.action.actions.variables;

import de.ixlevia.fancymenu.customization.variables.ListEditResult;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The edits the list actions make to list variables.
 */
public interface ListVariableAccess {

    @NotNull
    ListEditResult setList(@NotNull String listName, @NotNull List<String> entries);

    @NotNull
    ListEditResult setListEntry(@NotNull String listName, int index, @NotNull String entry);

}
