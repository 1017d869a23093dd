/*
 * Builds the AI export document that lists the active profile and every profile directory that the
 * profile storage reports. The writer callback reads the storage once. It writes the active
 * profile from the root directory with an empty id, and then each stored directory with its folder
 * name as the id. writeProfile turns each metadata object into one bullet with nested fields. When
 * no metadata could be read, it writes a single fallback line instead.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.profile.ProfileMetadata;
import de.ixlevia.fancymenu.customization.profile.ProfileStorage;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfilesAiExporter {

    /**
     * Descriptions longer than this are cut to their first 1500 characters, and " [...]" is
     * appended. A 2000-character description is exported as 1500 characters plus the marker.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 1500;

    private ProfilesAiExporter() {
    }

    @NotNull
    public static AiExportDocument export() {
        return AiExports.create("Profiles", "profiles", writer -> {

            ProfileStorage storage = ProfileHandler.getStorage();
            List<Path> storedDirectories = storage.listStoredProfileDirectories();

            // The count adds one for the active profile, which is not a stored directory. With 3
            // stored directories, the heading reads "(4)".
            writer.heading(2, "FancyMenu Profiles (" + (storedDirectories.size() + 1) + ")");
            writer.paragraph("Profiles are complete FancyMenu setups (layouts, settings, listeners, ...) users can switch between. "
                    + "The active profile is the content of the FancyMenu config folder, the others are stored in the profiles folder.");

            writer.heading(3, "Active Profile");
            // The active profile passes a null directoryId. If its metadata is missing,
            // writeProfile then writes the "never used profiles" sentence instead of naming a
            // folder.
            writeProfile(writer, storage.readMetadata(storage.getRootDirectory(), ""), null);

            writer.heading(3, "Other Profiles (" + storedDirectories.size() + ")");
            if (storedDirectories.isEmpty()) {
                writer.paragraph("There are no other profiles.");
            }
            for (Path directory : storedDirectories) {
                // The folder name is used both as the metadata id and as the label when no
                // metadata exists.
                String id = directory.getFileName().toString();
                writeProfile(writer, storage.readMetadata(directory, id), id);
            }

        });
    }

    /**
     * With null metadata, only one bullet is written: the inline-coded folder id for stored
     * profiles, or a fixed sentence when directoryId is null. Otherwise a bullet follows, with a
     * nested block of the fields that are set.
     */
    private static void writeProfile(@NotNull AiExportWriter writer, @Nullable ProfileMetadata metadata, @Nullable String directoryId) {

        if (metadata == null) {
            writer.bullet((directoryId != null)
                    ? AiExportWriter.inlineCode(directoryId) + " (no profile info saved)"
                    : "No profile info saved yet, so the user never used profiles.");
            return;
        }

        // The bullet label falls back to the id when the title is blank.
        writer.bullet(AiExportWriter.inlineCode(metadata.getTitle().isBlank() ? metadata.getId() : metadata.getTitle()));
        writer.nested(() -> {

            writer.field("Identifier", metadata.getId());

            // Optional fields are skipped when blank, empty or null, so only values that are set
            // appear.
            if (!metadata.getVersion().isBlank()) {
                writer.field("Version", metadata.getVersion());
            }
            if (!metadata.getAuthors().isEmpty()) {
                writer.field("Authors", metadata.getAuthorsAsString());
            }
            if (metadata.getFancyMenuVersion() != null) {
                writer.field("Last saved with FancyMenu version", metadata.getFancyMenuVersion());
            }

            String description = metadata.getDescription();
            if (!description.isBlank()) {
                writer.field("Description", (description.length() > MAX_DESCRIPTION_LENGTH)
                        ? description.substring(0, MAX_DESCRIPTION_LENGTH) + " [...]"
                        : description);
            }

            if (metadata.getIssueTrackerUrl() != null) {
                writer.field("Issue tracker", metadata.getIssueTrackerUrl());
            }

            // Writes one field per link, labelled with the serialized name of the link type. A
            // profile without links adds nothing here.
            metadata.getLinks().forEach(link -> writer.field("Link (" + link.type().getSerializedName() + ")", link.url()));

        });

    }

}
