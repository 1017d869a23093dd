package de.ixlevia.fancymenu.customization.action.blocks;

import de.ixlevia.fancymenu.customization.action.Executable;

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

}
