/*
 * Pairs a profile's metadata with its directory and active flag; the id comes from the metadata
 * and the icon is "profile_icon.png" inside the directory.
 */
package de.ixlevia.fancymenu.customization.profile;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public record Profile(@NotNull ProfileMetadata metadata, @NotNull Path directory, boolean active) {

    @NotNull
    public String getId() {
        return this.metadata.getId();
    }

    @NotNull
    public Path getIconFile() {
        return this.directory.resolve("profile_icon.png");
    }

}
