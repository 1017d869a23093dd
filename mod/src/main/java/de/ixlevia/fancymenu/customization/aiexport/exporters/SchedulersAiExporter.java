/*
 * Exports schedulers as AI context, either all of them or a single one. Each export method creates
 * a document with a fresh AiExportReferences, writes the intro, calls writeScheduler for each
 * scheduler, and writes the references last. writeScheduler writes the settings and live running
 * state. It hands the action script to ActionScriptAiExporter.writeScript, passing the same
 * references, so action types used in scripts end up in the shared notes.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.scheduler.SchedulerHandler;
import de.ixlevia.fancymenu.customization.scheduler.SchedulerInstance;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SchedulersAiExporter {

    /** Intro text of the exports, so an AI can make sense of the schedulers. */
    private static final String SCHEDULERS_INTRO = "Schedulers run their action script again and again in the background, "
            + "every \"tick delay\" milliseconds, for \"ticks to run\" ticks or forever. They start with the game when "
            + "\"start on launch\" is on, or when the \"Start Scheduler\" action starts them by their identifier, "
            + "and the \"Stop Scheduler\" action stops them. Action scripts run their actions from top to bottom. "
            + "Blocks like IF contain more actions, which are listed one level deeper. "
            + "The \"right now\" results of conditions were checked at the moment of the export.";

    private SchedulersAiExporter() {
    }

    @NotNull
    public static AiExportDocument exportAll() {
        // The no-argument form exports the instances that SchedulerHandler currently holds.
        return exportAll(SchedulerHandler.getInstances());
    }

    @NotNull
    public static AiExportDocument exportAll(@NotNull List<SchedulerInstance> schedulers) {
        return AiExports.create("All Schedulers", "schedulers", writer -> {

            AiExportReferences references = new AiExportReferences();

            writer.heading(2, "Schedulers (" + schedulers.size() + ")");
            writer.paragraph(SCHEDULERS_INTRO);

            // With an empty list, only the message is added. The loop does nothing, and the
            // references are still written.
            if (schedulers.isEmpty()) {
                writer.paragraph("There are no schedulers.");
            }
            schedulers.forEach(scheduler -> writeScheduler(writer, scheduler, references));

            references.write(writer);

        });
    }

    @NotNull
    public static AiExportDocument exportSingle(@NotNull SchedulerInstance scheduler) {
        // The scheduler identifier is embedded in both the title and the second argument, for
        // example "scheduler_myTask" for the id myTask.
        return AiExports.create("Scheduler " + scheduler.getIdentifier(), "scheduler_" + scheduler.getIdentifier(), writer -> {

            AiExportReferences references = new AiExportReferences();

            writer.paragraph(SCHEDULERS_INTRO);
            writeScheduler(writer, scheduler, references);

            references.write(writer);

        });
    }

    /**
     * Writes the full details of one scheduler, like its settings and the content of its action script.
     */
    private static void writeScheduler(@NotNull AiExportWriter writer, @NotNull SchedulerInstance scheduler, @NotNull AiExportReferences references) {

        // In exportAll, this level-3 heading sits under the level-2 heading. exportSingle writes
        // no level-2 heading.
        writer.heading(3, "Scheduler " + scheduler.getIdentifier());

        writer.field("Identifier", scheduler.getIdentifier());
        // The running state is looked up by identifier at the moment of the export, not read from
        // the instance.
        writer.fieldText("Running right now", AiExportText.yesNo(SchedulerHandler.isRunning(scheduler.getIdentifier())));
        writer.fieldText("Starts on game launch", AiExportText.yesNo(scheduler.isStartOnLaunch()));
        writer.field("Start delay in milliseconds", scheduler.getStartDelayMs());
        // The hint is only added for values of 0 or below. For example, a tick delay of 0 gets the
        // note, while 100 gets none; a negative value also gets the "0 means" note.
        writer.field("Tick delay in milliseconds", scheduler.getTickDelayMs(),
                (scheduler.getTickDelayMs() <= 0L) ? "0 means every 50 milliseconds" : null);
        writer.field("Ticks to run", scheduler.getTicksToRun(),
                (scheduler.getTicksToRun() <= 0L) ? "0 means it runs until it gets stopped" : null);

        writer.bullet("**Action script:**");
        // The script is written nested under the bullet, so its actions appear one level deeper.
        writer.nested(() -> ActionScriptAiExporter.writeScript(writer, scheduler.getActionScript(), references));

    }

}
