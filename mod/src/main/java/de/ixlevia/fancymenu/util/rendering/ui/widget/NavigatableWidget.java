/*
 * Lets a widget turn focus and keyboard navigation on or off as two separate flags.
 */
package de.ixlevia.fancymenu.util.rendering.ui.widget;

/**
 * A widget that can be left out of the focus (it never takes it) and out of the keyboard
 * navigation (Tab and the arrow keys skip it).
 */
public interface NavigatableWidget {

    boolean isFocusable();

    void setFocusable(boolean focusable);

    boolean isNavigatable();

    void setNavigatable(boolean navigatable);

}
