package de.ixlevia.fancymenu.customization.variables;

/**
 * Outcome of a data-level edit on a list variable.
 */
public enum ListEditResult {
    CHANGED,
    UNCHANGED,
    INDEX_OUT_OF_RANGE,
    NOT_A_LIST,
    UNAVAILABLE;

    /**
     * Only CHANGED counts; UNCHANGED and every failure result return false.
     */
    public boolean isChanged() {
        return this == CHANGED;
    }
}
