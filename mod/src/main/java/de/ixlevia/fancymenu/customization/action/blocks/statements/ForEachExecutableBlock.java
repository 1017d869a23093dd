package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;

import org.jetbrains.annotations.NotNull;

/**
 * Runs its content once for every entry of the list variable with the given name.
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

}
