package de.ixlevia.fancymenu.util.rendering.ui;

/**
 * Marks widgets and listeners that belong to the mod's own UI, so screen customizations leave
 * them out.
 */
public interface FancyMenuUiComponent {
}
