package de.ixlevia.fancymenu.customization.action;

import org.jetbrains.annotations.NotNull;

/**
 * A part of an action script: an {@link ActionInstance} or an executable block holding more parts.
 */
public interface Executable {

    @NotNull
    String getIdentifier();

}
