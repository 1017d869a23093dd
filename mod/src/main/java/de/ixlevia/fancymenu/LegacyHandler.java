package de.ixlevia.fancymenu;

/**
 * Checks for files left by older versions of the mod. This build holds no such check,
 * so the check list has nothing to hold yet.
 */
public class LegacyHandler {

    /** Rebuilds the check list for the files of the active profile. */
    public static void updateCheckList() {
    }

}
