/*
 * Rate-limits its content. Each execute call compares the current time with the last run, kept in
 * lastRunMs, and runs the content only when enough time has passed. The delay is parsed again on
 * every call, so a placeholder in it can change the gap between runs.
 */
package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A delay gate: runs its content only when the given number of milliseconds (as written, placeholders allowed) passed since it last ran.
 */
public class DelayExecutableBlock extends AbstractExecutableBlock {

    @NotNull
    protected String delayMsRaw;
    /** When the content last ran, or -1 before it first ran. */
    private long lastRunMs = -1L;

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

    @Override
    public void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        long now = System.currentTimeMillis();
        // The first call always runs, because lastRunMs is still -1. Example: with a delay of 1000
        // and a last run at t=5000, a call at t=5600 returns (600 < 1000), while a call at t=6000
        // runs.
        if ((this.lastRunMs >= 0L) && ((now - this.lastRunMs) < parseDelayMs(this.delayMsRaw, valuePlaceholders))) return;
        // The time is stored before the content runs, so the gap is measured between starts, and
        // skipped calls never push it back.
        this.lastRunMs = now;
        this.executeContent(valuePlaceholders);
    }

}
