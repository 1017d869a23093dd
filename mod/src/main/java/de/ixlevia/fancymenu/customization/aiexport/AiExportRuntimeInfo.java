package de.ixlevia.fancymenu.customization.aiexport;

import org.jetbrains.annotations.NotNull;

/**
 * Optional interface for types with runtime state that should be written to an AI export.
 */
public interface AiExportRuntimeInfo {

    /**
     * Implementations write their current runtime state through the given writer, next to the rest
     * of the export.
     */
    void writeAiExportRuntimeInfo(@NotNull AiExportWriter writer);

}
