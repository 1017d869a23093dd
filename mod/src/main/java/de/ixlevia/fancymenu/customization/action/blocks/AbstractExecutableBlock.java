/*
 * Holds an ordered list of actions and nested blocks and runs them with one shared map of value
 * placeholders. An appended block forms a chain. When a block's condition fails,
 * executeContentIfMet hands the run to the next block in the chain, as an ELSE-IF or ELSE does.
 * The delay helper resolves placeholders before it reads a number.
 */
package de.ixlevia.fancymenu.customization.action.blocks;

import de.ixlevia.fancymenu.customization.action.Executable;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;

import de.ixlevia.fancymenu.util.MathUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block of an action script: holds actions and nested blocks. A block can have a block appended
 * to it that follows it as a sibling (an ELSE-IF or ELSE after an IF).
 */
public abstract class AbstractExecutableBlock implements Executable {

    @NotNull
    public String identifier = UUID.randomUUID().toString();
    /**
     * Runs in list order. The list is returned as it is, so changes to it change the block.
     */
    @NotNull
    protected final List<Executable> executables = new ArrayList<>();
    @Nullable
    protected AbstractExecutableBlock appendedBlock;
    /** The values the script gets (as {@code $$name}) from what runs it, by name. */
    @NotNull
    protected final Map<String, Supplier<String>> valuePlaceholders = new LinkedHashMap<>();

    /** The type name the block is saved under. */
    @NotNull
    public abstract String getBlockType();

    @Override
    public @NotNull String getIdentifier() {
        return this.identifier;
    }

    @NotNull
    public List<Executable> getExecutables() {
        return this.executables;
    }

    @Nullable
    public AbstractExecutableBlock getAppendedBlock() {
        return this.appendedBlock;
    }

    public void setAppendedBlock(@Nullable AbstractExecutableBlock appendedBlock) {
        this.appendedBlock = appendedBlock;
    }

    @NotNull
    public Map<String, Supplier<String>> getValuePlaceholders() {
        return this.valuePlaceholders;
    }

    /** Runs the block as a script, with its own value placeholders. */
    public void execute() {
        this.execute(this.valuePlaceholders);
    }

    /** Runs the content; the block kinds that decide whether, when or how often it runs override this. */
    @Override
    public void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        this.executeContent(valuePlaceholders);
    }

    /** Runs the actions and blocks in order. */
    protected void executeContent(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        for (Executable executable : this.executables) {
            // The same map goes down to every part, so nested blocks see the values of the run
            // they are in.
            executable.execute(valuePlaceholders);
        }
    }

    /** Runs the content when the condition is met, else hands on to the appended block. */
    protected void executeContentIfMet(@NotNull RequirementContainer condition, @NotNull Map<String, Supplier<String>> valuePlaceholders) {
        if (condition.requirementsMet()) {
            this.executeContent(valuePlaceholders);
        } else if (this.appendedBlock != null) {
            // The appended block gets the same values and applies its own condition, so the chain
            // goes on until one block runs or the chain ends.
            this.appendedBlock.execute(valuePlaceholders);
        }
    }

    /** The delay in milliseconds, placeholders in it replaced; 0 when it is no number. */
    protected static long parseDelayMs(@NotNull String delayMsRaw, @NotNull Map<String, Supplier<String>> valuePlaceholders) {
        String delay = Executable.replacePlaceholders(delayMsRaw, valuePlaceholders);
        // The text is trimmed and any fraction dropped. Placeholders resolving to "1500.9" give
        // 1500, and text that isn't a number gives 0.
        return MathUtils.isDouble(delay) ? (long) Double.parseDouble(delay.trim()) : 0L;
    }

}
