/*
 * An ELSE-IF block holding a requirement container. execute hands that container to the base
 * class's executeContentIfMet, the same call an IF block makes. The two therefore differ only in
 * their type string and in where they sit in a chain.
 */
package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Appended to an IF or ELSE-IF: runs its content when the blocks before it did not run and its condition is met.
 */
public class ElseIfExecutableBlock extends AbstractExecutableBlock {

    /**
     * This field is public and can be swapped after construction. The deserializer supplies an
     * empty container when none is saved or found.
     */
    @NotNull
    public RequirementContainer condition;

    public ElseIfExecutableBlock(@NotNull RequirementContainer condition) {
        this.condition = condition;
    }

    @Override
    public @NotNull String getBlockType() {
        return "else_if";
    }

    @Override
    public void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        this.executeContentIfMet(this.condition, valuePlaceholders);
    }

}
