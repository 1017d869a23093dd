package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Renders a FancyMenu message dialog to text.
 */
public final class DialogAiExporter {

    private DialogAiExporter() {
    }

    /**
     * Renders the dialog and returns the markdown document.
     *
     * @param text The message.
     * @param dialogStyle The style of the dialog.
     */
    public static @NotNull AiExportDocument export(@NotNull Component text, @NotNull MessageDialogStyle dialogStyle) {
        // The style name goes into both the title and the second name, so a style named "error"
        // gives "FancyMenu error message" and "error_message".
        return AiExports.create("FancyMenu " + dialogStyle.getName() + " message", dialogStyle.getName() + "_message", writer -> {
            writer.heading(2, "Message");
            writer.paragraph("FancyMenu showed this " + dialogStyle.getName() + " message to the user. The environment info above tells which screen was open when it happened. Messages of add-ons can have parts in the language of the user, when the add-on translated them before showing the message.");
            // The message is turned into plain text and put in a code block with no language, so
            // its wording shows exactly as the user saw it.
            writer.codeBlock(null, AiExportText.plain(text));
        });
    }

}
