/*
 * Holds one scheduler's timing settings and action script, read from a property container by
 * deserialize. Only deserialize writes the private fields, so the settings stay fixed after
 * loading.
 */
package de.ixlevia.fancymenu.customization.scheduler;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.ExecutableBlockDeserializer;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scheduler: runs its action script every "tick delay" milliseconds, for "ticks to run" ticks
 * (0 runs until it gets stopped), after a start delay.
 */
public class SchedulerInstance {

    public static final String CONTAINER_TYPE = "scheduler";

    @NotNull
    private final String identifier;
    private boolean startOnLaunch = false;
    private long startDelayMs = 0L;
    private long tickDelayMs = 0L;
    private long ticksToRun = 0L;
    @NotNull
    private GenericExecutableBlock actionScript = new GenericExecutableBlock();

    public SchedulerInstance(@NotNull String identifier) {
        this.identifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    public boolean isStartOnLaunch() {
        return this.startOnLaunch;
    }

    public long getStartDelayMs() {
        return this.startDelayMs;
    }

    public long getTickDelayMs() {
        return this.tickDelayMs;
    }

    public long getTicksToRun() {
        return this.ticksToRun;
    }

    @NotNull
    public GenericExecutableBlock getActionScript() {
        return this.actionScript;
    }

    /** Reads a scheduler from its saved form, or null if it has no identifier. */
    @Nullable
    public static SchedulerInstance deserialize(@NotNull PropertyContainer container) {
        String identifier = container.getValue("identifier");
        if ((identifier == null) || identifier.isBlank()) return null;
        SchedulerInstance scheduler = new SchedulerInstance(identifier);
        // Only the exact text "true" turns on start at launch; anything else, a missing value
        // included, leaves it off.
        scheduler.startOnLaunch = "true".equals(container.getValue("start_on_launch"));
        // Missing or unparsable numbers become 0, so a scheduler saved without settings starts at
        // once, runs on every tick and never stops by itself.
        scheduler.startDelayMs = parseLong(container.getValue("start_delay_ms"));
        scheduler.tickDelayMs = parseLong(container.getValue("tick_delay_ms"));
        scheduler.ticksToRun = parseLong(container.getValue("ticks_to_run"));
        String scriptIdentifier = container.getValue("action_script");
        // Of the blocks saved in the container, the last generic block whose identifier equals the
        // action_script value becomes the script. Without a match the empty default block stays.
        for (AbstractExecutableBlock block : ExecutableBlockDeserializer.deserializeAll(container)) {
            if ((block instanceof GenericExecutableBlock generic) && block.getIdentifier().equals(scriptIdentifier)) scheduler.actionScript = generic;
        }
        return scheduler;
    }

    static long parseLong(@Nullable String value) {
        try {
            // Surrounding whitespace is trimmed first, so " 250 " reads as 250. Null and text that
            // Long.parseLong rejects give 0, and negative numbers pass through.
            return (value != null) ? Long.parseLong(value.trim()) : 0L;
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

}
