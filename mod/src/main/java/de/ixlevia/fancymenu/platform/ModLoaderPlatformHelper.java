/*
 * Answers the mod's platform questions by asking the mod loader directly each time.
 */
package de.ixlevia.fancymenu.platform;

import de.ixlevia.fancymenu.platform.services.IPlatformHelper;
import de.ixlevia.fancymenu.util.mod.UniversalModContainer;
import modloader.ModLoader;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** The platform helper for the mod loader this host starts the mod with. */
public class ModLoaderPlatformHelper implements IPlatformHelper {

    @Override
    public boolean isDevelopmentEnvironment() {
        return ModLoader.isDevelopmentEnvironment();
    }

    @Override
    public @NotNull List<UniversalModContainer> getLoadedMods() {
        // Each mod keeps only its ID and name; Stream.toList gives a list that can't be changed.
        return ModLoader.getMods().stream().map(mod -> new UniversalModContainer(mod.id(), mod.name())).toList();
    }

    @Override
    public @NotNull String getModVersion(@NotNull String modId) {
        // The first mod whose ID matches exactly gives the version; no match throws
        // IllegalArgumentException.
        return ModLoader.getMods().stream().filter(mod -> mod.id().equals(modId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Mod not loaded: " + modId)).version();
    }

}
