/*
 * Defers its content. execute parses the delay and schedules a task on a delayed executor; when
 * the delay ends, that task queues the content on the main thread before the next client tick.
 * execute itself returns at once, so the rest of the script does not wait for this block's
 * content.
 */
package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.util.threading.MainThreadTaskExecutor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Runs its content after the given number of milliseconds (as written, placeholders allowed), on the game's thread.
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

    @Override
    public void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders) {
        // A negative parsed delay is clamped to 0, so the content is queued at once. The delay is
        // parsed at scheduling time, but the suppliers in the placeholder map are only called when
        // the content finally runs, so they give the values current at that later moment.
        CompletableFuture.delayedExecutor(Math.max(0L, parseDelayMs(this.delayMsRaw, valuePlaceholders)), TimeUnit.MILLISECONDS)
                .execute(() -> MainThreadTaskExecutor.executeInMainThread(() -> this.executeContent(valuePlaceholders), MainThreadTaskExecutor.ExecuteTiming.PRE_CLIENT_TICK));
    }

}
