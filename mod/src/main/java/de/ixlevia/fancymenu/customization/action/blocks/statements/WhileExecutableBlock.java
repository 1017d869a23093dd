/*
 * A loop block that checks its requirement container again before every pass and runs its content
 * for as long as the container is met.
 */
package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Runs its content again and again while its condition is met.
 */
public class WhileExecutableBlock extends AbstractExecutableBlock {

    @NotNull
    public RequirementContainer condition;

    public WhileExecutableBlock(@NotNull RequirementContainer condition) {
        this.condition = condition;
    }

    @Override
    public @NotNull String getBlockType() {
        return "while";
    }

    @Override
    public void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        // The condition is checked before the first pass, so an unmet condition runs the content
        // zero times. The loop runs on the calling thread and returns only once the condition is
        // no longer met.
        while (this.condition.requirementsMet()) {
            this.executeContent(valuePlaceholders);
        }
    }

}
