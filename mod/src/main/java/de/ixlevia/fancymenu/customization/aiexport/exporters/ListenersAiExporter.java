/*
 * Builds AI export documents for every listener or for a single one. Both entry points wrap their
 * work in AiExports.create and use one AiExportReferences that collects listener types while
 * writing. writeListener adds a level-3 heading, the type, the name set by the user, the
 * identifier and the action script, which ActionScriptAiExporter writes. The references are
 * written after all listeners.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.listener.ListenerHandler;
import de.ixlevia.fancymenu.customization.listener.ListenerInstance;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Turns listeners into the plain-language description written by the AI text export.
 *
 * @see ActionScriptAiExporter
 */
public final class ListenersAiExporter {
    
    /**
     * Shared intro of both the full and the single listener export.
     */
    private static final String LISTENERS_INTRO = "Listeners run an action script every time something happens in the game, like a key press or opening a screen. Listeners give their script values about what happened as `$$` value placeholders, like `$$key`, which only have the right values while the script runs. Action scripts run their actions from top to bottom. Blocks like IF contain more actions, which are listed one level deeper. The \"right now\" results of conditions were checked at the moment of the export.";
    
    private ListenersAiExporter() {
    }
    
    /**
     * Exports all listeners.
     */
    @NotNull
    public static AiExportDocument exportAll() {
        // Uses the listeners registered in ListenerHandler, in the order it returns them.
        return exportAll(ListenerHandler.getInstances());
    }
    
    /**
     * Exports the given listeners, in the given order.
     */
    @NotNull
    public static AiExportDocument exportAll(@NotNull List<ListenerInstance> listeners) {
        return AiExports.create("All Listeners", "listeners", writer -> {
            AiExportReferences references = new AiExportReferences();
            writer.heading(2, "Listeners (" + listeners.size() + ")");
            writer.paragraph(LISTENERS_INTRO);
            // The heading and intro are still written when there are no listeners, followed by
            // this note.
            if (listeners.isEmpty()) writer.paragraph("There are no listeners.");
            // Numbering starts at 1 because writeListener treats index 0 as "no number".
            int index = 1;
            for (ListenerInstance listener : listeners) {
                writeListener(writer, listener, index, references);
                index++;
            }
            references.write(writer);
        });
    }
    
    /**
     * Exports a single listener.
     */
    @NotNull
    public static AiExportDocument exportSingle(@NotNull ListenerInstance listener) {
        // Falls back to the type identifier when the user set no name; the result appears in both
        // the title and the second argument of create.
        String name = (listener.getDisplayName() != null) ? listener.getDisplayName() : listener.parent.getIdentifier();
        return AiExports.create("Listener " + name, "listener_" + name, writer -> {
            AiExportReferences references = new AiExportReferences();
            writer.heading(2, "Listener");
            writer.paragraph(LISTENERS_INTRO);
            // Index 0 makes the heading show only the name, without a "Listener N:" prefix.
            writeListener(writer, listener, 0, references);
            references.write(writer);
        });
    }
    
    private static void writeListener(@NotNull AiExportWriter writer, @NotNull ListenerInstance listener, int index, @NotNull AiExportReferences references) {
        // The type is registered before writing, so references.write can list it afterwards.
        references.addListener(listener.parent);
        String typeName = AiExportText.safe(() -> AiExportText.plain(listener.parent.getDisplayName()), listener.parent.getIdentifier());
        String name = (listener.getDisplayName() != null) ? listener.getDisplayName() : typeName;
        // For example, index 2 and the name "Join sound" give "Listener 2: Join sound".
        writer.heading(3, ((index > 0) ? ("Listener " + index + ": ") : "") + name);
        writer.fieldText("Type", typeName + " (" + AiExportWriter.inlineCode(listener.parent.getIdentifier()) + ")");
        writer.field("Name set by the user", listener.getDisplayName());
        writer.field("Identifier", listener.instanceIdentifier);
        writer.bullet("**Action script:**");
        // The script is written one level deeper, under the "Action script" bullet.
        writer.nested(() -> ActionScriptAiExporter.writeScript(writer, listener.getActionScript(), references));
    }
    
}
