package de.ixlevia.fancymenu.util.mod;

import org.jetbrains.annotations.NotNull;

/** A loaded mod, as the mod loader of any platform names it. */
public record UniversalModContainer(@NotNull String id, @NotNull String name) {
}
