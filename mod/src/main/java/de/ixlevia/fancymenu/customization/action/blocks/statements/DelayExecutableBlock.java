package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;

import org.jetbrains.annotations.NotNull;

/**
 * A delay gate: runs its content only when the given number of milliseconds (as written, placeholders allowed) passed since it last ran.
 */
public class DelayExecutableBlock extends AbstractExecutableBlock {

    @NotNull
    protected String delayMsRaw;

    public DelayExecutableBlock(@NotNull String delayMsRaw) {
        this.delayMsRaw = delayMsRaw;
    }

    @NotNull
    public String getDelayMsRaw() {
        return this.delayMsRaw;
    }

    @Override
    public @NotNull String getBlockType() {
        return "delay";
    }

}
