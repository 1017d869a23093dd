package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;

import org.jetbrains.annotations.NotNull;

/**
 * Runs its content after the given number of milliseconds (as written, placeholders allowed).
 */
public class ExecuteLaterExecutableBlock extends AbstractExecutableBlock {

    @NotNull
    protected String delayMsRaw;

    public ExecuteLaterExecutableBlock(@NotNull String delayMsRaw) {
        this.delayMsRaw = delayMsRaw;
    }

    @NotNull
    public String getDelayMsRaw() {
        return this.delayMsRaw;
    }

    @Override
    public @NotNull String getBlockType() {
        return "execute_later";
    }

}
