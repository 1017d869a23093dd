/*
 * An IF block that passes its requirement container to the base class's executeContentIfMet. It
 * can head a chain: the deserializer reads the ELSE-IF or ELSE that follows it from the "appended"
 * JSON object and sets it as the appended block.
 */
package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Runs its content when its condition is met, else hands on to its appended ELSE-IF or ELSE block.
 */
public class IfExecutableBlock extends AbstractExecutableBlock {

    /**
     * This field is public and mutable. The deserializer fills it from the shared condition map,
     * or with an empty container when no match exists.
     */
    @NotNull
    public RequirementContainer condition;

    public IfExecutableBlock(@NotNull RequirementContainer condition) {
        this.condition = condition;
    }

    @Override
    public @NotNull String getBlockType() {
        return "if";
    }

    @Override
    public void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        this.executeContentIfMet(this.condition, valuePlaceholders);
    }

}
