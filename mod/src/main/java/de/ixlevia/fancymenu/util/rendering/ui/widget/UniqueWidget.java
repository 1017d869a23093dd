/*
 * Gives a widget a nullable identifier of its own.
 */
package de.ixlevia.fancymenu.util.rendering.ui.widget;

import org.jetbrains.annotations.Nullable;

/**
 * A widget with an identifier of its own, so layouts and tools can find it on its screen.
 */
public interface UniqueWidget {

    @Nullable
    String getWidgetIdentifierFancyMenu();

}
