package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;

/**
 * Exports the message of a FancyMenu message dialog.
 */
public final class DialogAiExporter {

    private DialogAiExporter() {
    }

    /**
     * @param message     The message the dialog shows. When it comes from an add-on, it can
     *                    already have parts that are translated into the language of the user.
     * @param style       The type of the dialog that shows the message
     */
    @NotNull
    public static AiExportDocument export(@NotNull class_2561 message, @NotNull MessageDialogStyle style) {
        // The style name appears both in the title and in the second argument. A style named
        // "error", for example, gives "FancyMenu error message" and "error_message".
        return AiExports.create("FancyMenu " + style.getName() + " message", style.getName() + "_message", writer -> {
            writer.heading(2, "Message");
            writer.paragraph("FancyMenu showed this " + style.getName() + " message to the user. The environment info above tells which screen was open when it happened. Messages of add-ons can have parts in the language of the user, when the add-on translated them before showing the message.");
            // The message is turned into plain text and written as a code block after the
            // explanation, so its content stays separate from the surrounding text.
            writer.codeBlock(null, AiExportText.plain(message));
        });
    }

}
