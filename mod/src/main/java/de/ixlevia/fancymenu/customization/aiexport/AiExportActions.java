/*
 * Carries out the export menu's two actions on a supplied export builder. Both go through build,
 * which runs the builder and renders the Markdown inside AiExportLanguage.supplyInEnglish, turning
 * any exception into a logged null. Each action then returns false on null, so callers only check
 * the boolean. The Markdown is cached during build, so the later getMarkdown calls here do not
 * build it again.
 */
package de.ixlevia.fancymenu.customization.aiexport;

import de.ixlevia.fancymenu.FancyMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the entries of the export menu do with an export: copy its Markdown text to the clipboard
 * or save it as a file in the mod's folder. The export gets built (in English) at the click.
 */
public final class AiExportActions {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The folder the exports get saved to. */
    public static final File EXPORT_DIR = new File(FancyMenu.MOD_DIR, "ai_exports");

    private AiExportActions() {
    }

    /**
     * @return If the export was built and copied.
     */
    public static boolean copyToClipboard(@NotNull Supplier<AiExportDocument> exportBuilder) {
        AiExportDocument document = build(exportBuilder);
        if (document == null) return false;
        Minecraft.getInstance().keyboardHandler.setClipboard(document.getMarkdown());
        return true;
    }

    /**
     * Saves the export to {@link #EXPORT_DIR}. A file of the same name gets a number added, so no
     * earlier export is overwritten.
     *
     * @return If the export was built and saved.
     */
    public static boolean saveToFile(@NotNull Supplier<AiExportDocument> exportBuilder) {
        AiExportDocument document = build(exportBuilder);
        if (document == null) return false;
        try {
            // Creates the folder and any missing parents, and leaves them alone if they already
            // exist.
            Files.createDirectories(EXPORT_DIR.toPath());
            String fileName = document.getFileName();
            // Strips the ".md" suffix, which getFileName always appends, to get the base for
            // numbered names.
            String base = fileName.substring(0, fileName.length() - ".md".length());
            File file = new File(EXPORT_DIR, fileName);
            // Tries base_2.md, base_3.md and so on until one is free. Example: if
            // fancymenu_ai_export_x.md and fancymenu_ai_export_x_2.md exist, the export goes to
            // fancymenu_ai_export_x_3.md.
            for (int i = 2; file.exists(); i++) {
                file = new File(EXPORT_DIR, base + "_" + i + ".md");
            }
            // The charset is given explicitly, so the file's encoding does not depend on the
            // platform default.
            Files.writeString(file.toPath(), document.getMarkdown(), StandardCharsets.UTF_8);
            LOGGER.info("[FANCYMENU] AI export saved to: " + file.getAbsolutePath());
            return true;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to save an AI export!", ex);
            return false;
        }
    }

    /**
     * Builds the export and its Markdown text with English forced, so the export reads the same
     * for every user.
     */
    @Nullable
    private static AiExportDocument build(@NotNull Supplier<AiExportDocument> exportBuilder) {
        try {
            return AiExportLanguage.supplyInEnglish(() -> {
                AiExportDocument document = exportBuilder.get();
                // The text is rendered here, while English is forced, because getMarkdown caches
                // what it builds on its first call. The later call in copyToClipboard or
                // saveToFile just returns that cached text.
                document.getMarkdown();
                return document;
            });
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to build an AI export!", ex);
            return null;
        }
    }

}
