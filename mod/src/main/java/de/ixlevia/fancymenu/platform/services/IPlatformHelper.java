/*
 * Declares the loader queries the mod needs, so the rest of the code calls this interface.
 */
package de.ixlevia.fancymenu.platform.services;

import de.ixlevia.fancymenu.util.mod.UniversalModContainer;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** What the mod asks of the mod loader it runs on. */
public interface IPlatformHelper {

    /**
     * Whether the loader runs in a development setup.
     */
    boolean isDevelopmentEnvironment();

    @NotNull
    List<UniversalModContainer> getLoadedMods();

    /** The version of the loaded mod with the given ID; an exception when no such mod is loaded. */
    @NotNull
    String getModVersion(@NotNull String modId);

}
