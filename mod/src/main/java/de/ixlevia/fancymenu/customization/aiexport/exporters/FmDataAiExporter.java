/*
 * Builds a markdown document describing the server's FMData listeners and welcome data. export
 * reads both lists from their handlers once, then passes two writer callbacks to
 * AiExportDocument.create: the first adds a field saying where the export was made. The second
 * writes one section per list: a heading with the count, an explanatory paragraph, a notice when
 * the list is empty, and one subsection per entry. Entries are written in list order, and their
 * fields come straight from the public fields of each listener or welcome data object.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.fmdata.FmDataServerListener;
import de.ixlevia.fancymenu.customization.fmdata.FmDataServerListenerHandler;
import de.ixlevia.fancymenu.customization.fmdata.FmDataWelcomeData;
import de.ixlevia.fancymenu.customization.fmdata.FmDataWelcomeDataHandler;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Renders the FMData setup of the server to text.
 */
public final class FmDataAiExporter {

    private FmDataAiExporter() {
    }

    /**
     * Renders the listeners and the welcome data of the server and returns the markdown document.
     */
    public static @NotNull AiExportDocument export() {
        // Both lists are fetched before the document is created, so the counts in the headings and
        // the entries written below come from the same lists.
        List<FmDataServerListener> listeners = FmDataServerListenerHandler.getListeners();
        List<FmDataWelcomeData> welcomeData = FmDataWelcomeDataHandler.getWelcomeDataEntries();
        return AiExportDocument.create("Server FMData Setup", "server_fmdata", writer -> {
                    writer.fieldText("Exported on", "the server, with the /fmdata command");
                },
                writer -> {
                    writer.heading(2, "FMData Server Listeners (" + listeners.size() + ")");
                    writer.paragraph("FMData lets FancyMenu clients and the server send text data to each other. Clients send data with the \"Send FM Data To Server\" action. Server listeners run server commands when data with a matching data identifier and data arrives. A match value of `*` matches everything. Users manage listeners with `/fmdata listener add|edit|remove|list`.");
                    // An empty list still gets its heading with (0), followed by this notice.
                    if (listeners.isEmpty()) {
                        writer.paragraph("There are no listeners.");
                    }
                    for (FmDataServerListener listener : listeners) {
                        // The heading and the Name field both use listener_name, so two listeners
                        // with the same name get identical headings.
                        writer.heading(3, "Listener " + listener.listener_name);
                        writer.field("Name", listener.listener_name);
                        // Matching types are shown in normalized form, and the ignore-case flags
                        // are rendered as yes or no.
                        writer.field("Data identifier must match", listener.listen_for_identifier,
                                "matching type " + AiExportWriter.inlineCode(listener.matchingTypeIdentifierNormalized()) + ", ignores case: " + AiExportText.yesNo(listener.ignore_case_identifier));
                        writer.field("Data must match", listener.listen_for_data,
                                "matching type " + AiExportWriter.inlineCode(listener.matchingTypeDataNormalized()) + ", ignores case: " + AiExportText.yesNo(listener.ignore_case_data));
                        // A null fire_for_player is shown as * with the note "fires for everyone";
                        // any other value is printed as is and labelled a player selector.
                        writer.field("Only fires for players matching", (listener.fire_for_player != null) ? listener.fire_for_player : "*",
                                (listener.fire_for_player == null) ? "fires for everyone" : "a player selector");
                        // All commands go into one field value, separated by newlines, in list
                        // order.
                        writer.field("Commands it runs", String.join("\n", listener.commands_to_execute_on_fire));
                    }

                    writer.heading(2, "FMData Welcome Data (" + welcomeData.size() + ")");
                    writer.paragraph("Data the server sends to FancyMenu clients when they join. Clients react to it with the \"On FM Data Received\" listener. Users manage it with `/fmdata welcome_data add|edit|remove|list`.");
                    if (welcomeData.isEmpty()) {
                        writer.paragraph("There is no welcome data.");
                    }
                    for (FmDataWelcomeData entry : welcomeData) {
                        writer.heading(3, "Welcome Data " + entry.welcome_data_name);
                        writer.field("Name", entry.welcome_data_name);
                        // A null target_player is shown as *, like the listener player filter, but
                        // without an explanatory note.
                        writer.field("Sent to players matching", (entry.target_player != null) ? entry.target_player : "*");
                        writer.field("Data identifier", entry.data_identifier);
                        writer.field("Data", entry.data);
                    }
                });
    }

}
