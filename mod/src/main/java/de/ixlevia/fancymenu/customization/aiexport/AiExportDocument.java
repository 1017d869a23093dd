/*
 * Holds the inputs of one export and renders them to Markdown through an AiExportWriter.
 * getMarkdown writes a fixed title heading, the intro paragraph, and an Environment section opened
 * by the mod version. It then lets the client-fields consumer and the body consumer append their
 * parts, in that order, and caches the result. getFileName derives a sanitized file name from the
 * base, independently of the text.
 */
package de.ixlevia.fancymenu.customization.aiexport;

import de.ixlevia.fancymenu.FancyMenu;

import java.util.Locale;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One AI export: a title, the fields that describe the client it was made on, and the body an
 * exporter writes. The Markdown text is built the first time it is asked for, so building a
 * document costs nothing until it gets copied or saved.
 */
public final class AiExportDocument {

    /**
     * Fixed text placed under the title of every export, so that whoever reads it knows what the
     * data describes.
     */
    private static final String INTRO = "This is an export of FancyMenu, a mod for the game Minecraft that customizes the screens of the game (layouts, elements, "
            + "backgrounds, actions, placeholders, variables and more). The user made it to give an AI the context it needs to help them with FancyMenu. "
            + "Paths of the user's home folder are shortened to `~`.";
    /**
     * A base cut to 64 characters keeps the whole name at 87 characters: the 20-character prefix
     * with its underscore, the base, and ".md". A number added by saveToFile can make it longer.
     */
    private static final int MAX_FILE_NAME_BASE_LENGTH = 64;

    @NotNull
    private final String title;
    @NotNull
    private final String fileNameBase;
    @NotNull
    private final Consumer<AiExportWriter> clientFields;
    @NotNull
    private final Consumer<AiExportWriter> body;
    /**
     * Stays null until getMarkdown first succeeds, then holds the cached text, so both consumers
     * run only once per document.
     */
    @Nullable
    private String markdown;

    private AiExportDocument(@NotNull String title, @NotNull String fileNameBase, @NotNull Consumer<AiExportWriter> clientFields, @NotNull Consumer<AiExportWriter> body) {
        this.title = title;
        this.fileNameBase = fileNameBase;
        this.clientFields = clientFields;
        this.body = body;
    }

    /**
     * @param title        The title of the export, like "Layout my_layout".
     * @param fileNameBase The base of the file name the export gets saved under; made safe by {@link #getFileName()}.
     * @param clientFields Writes the fields that tell where the export was made (game language, open screen, ...).
     * @param body         Writes the content of the export.
     */
    @NotNull
    public static AiExportDocument create(@NotNull String title, @NotNull String fileNameBase, @NotNull Consumer<AiExportWriter> clientFields, @NotNull Consumer<AiExportWriter> body) {
        return new AiExportDocument(title, fileNameBase, clientFields, body);
    }

    /**
     * The Markdown text of the export, built (and redacted) on the first call.
     */
    @NotNull
    public String getMarkdown() {
        if (this.markdown == null) {
            AiExportWriter writer = new AiExportWriter();
            writer.heading(1, "FancyMenu AI Export: " + this.title);
            writer.paragraph(INTRO);
            writer.heading(2, "Environment");
            writer.field("FancyMenu version", FancyMenu.VERSION);
            // The client fields are written right after the version field, so they land in the
            // Environment section. Anything the body writes before its own first heading would
            // land there too.
            this.clientFields.accept(writer);
            this.body.accept(writer);
            // If a consumer throws, this assignment never happens and markdown stays null, so the
            // next call builds again from scratch.
            this.markdown = writer.build();
        }
        return this.markdown;
    }

    /**
     * A file name that is safe on every file system: "fancymenu_ai_export_" and the file name base,
     * lower case, with every run of characters other than letters, digits, "-" and "_" replaced by
     * one "_", ending in ".md".
     */
    @NotNull
    public String getFileName() {
        // Locale.ROOT keeps lowercasing independent of the user's locale. Example: "My Layout
        // (v2)!" becomes "my layout (v2)!", then "my_layout_v2_" once each run of other characters
        // is collapsed, then "my_layout_v2" after the leading and trailing underscores are
        // trimmed. Non-ASCII letters are replaced as well.
        String base = this.fileNameBase.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        if (base.length() > MAX_FILE_NAME_BASE_LENGTH) base = base.substring(0, MAX_FILE_NAME_BASE_LENGTH);
        // A base that ends up empty, for example "!!!", gives plain fancymenu_ai_export.md with no
        // dangling underscore.
        return "fancymenu_ai_export" + (base.isEmpty() ? "" : "_" + base) + ".md";
    }

}
