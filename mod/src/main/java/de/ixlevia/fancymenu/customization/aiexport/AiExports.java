/*
 * Builds export documents that all open with the same client details. create passes the title,
 * file name base and body to AiExportDocument.create, together with writeClientFields as the
 * writer of those details. writeClientFields writes the game language, then one of three
 * descriptions of the open screen, then the active profile from describeActiveProfile.
 */
package de.ixlevia.fancymenu.customization.aiexport;

import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.profile.ProfileMetadata;
import de.ixlevia.fancymenu.customization.profile.ProfileStorage;
import de.ixlevia.fancymenu.customization.screen.identifier.ScreenIdentifierHandler;
import de.ixlevia.fancymenu.util.ScreenUtils;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared plumbing for the exporters.
 */
public final class AiExports {

    private AiExports() {}

    /**
     * Creates a {@link AiExportDocument document} whose client fields list the
     * game language, the currently open screen and the active FancyMenu profile.
     */
    @NotNull
    public static AiExportDocument create(@NotNull String title, @NotNull String fileNameBase, @NotNull Consumer<AiExportWriter> body) {
        return AiExportDocument.create(title, fileNameBase, AiExports::writeClientFields, body);
    }

    private static void writeClientFields(@NotNull AiExportWriter writer) {
        Minecraft minecraft = Minecraft.getInstance();
        writer.field("Game language", minecraft.options.languageCode);
        Screen screen = ScreenUtils.getScreen();
        // The layout name is made inline code inside a fieldText sentence, so only the name is
        // code and the rest stays readable prose.
        if (screen instanceof LayoutEditorScreen editor) {
            writer.fieldText("Current screen", "the FancyMenu layout editor, editing layout " + AiExportWriter.inlineCode(editor.layout.getLayoutName()));
        } else if (screen != null) {
            // Any other open screen is described by its identifier, looked up through
            // AiExportText.safe with "unknown" as the fallback.
            writer.field("Current screen identifier", AiExportText.safe(() -> ScreenIdentifierHandler.getIdentifierOfScreen(screen), "unknown"));
        } else {
            writer.fieldText("Current screen", "none (the player is in a world without an open screen)");
        }
        writer.field("Active FancyMenu profile", AiExportText.safe(AiExports::describeActiveProfile, "none"));
    }

    /**
     * Reads the metadata of the profile storage root and returns null when there is none. A title
     * "Menus" with id "abc" gives "Menus (abc)", a blank title gives the id alone, and a blank id
     * gives the title alone.
     */
    @Nullable
    static String describeActiveProfile() {
        ProfileStorage storage = ProfileHandler.getStorage();
        ProfileMetadata metadata = storage.readMetadata(storage.getRootDirectory(), "");
        if (metadata == null) return null;
        String title = metadata.getTitle();
        if (title.isBlank()) return metadata.getId();
        return metadata.getId().isBlank() ? title : title + " (" + metadata.getId() + ")";
    }

}
