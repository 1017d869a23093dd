package de.ixlevia.fancymenu.customization.element.elements.checkbox;

/**
 * Remembers the states of checkbox elements. This build holds no checkbox element, so there is
 * no state to load yet.
 */
public class CheckboxStatesHandler {

    /** Loads the states of the active profile again. */
    public static void reload() {
    }

}
