/*
 * Checks two ProfileActions helpers with fixed inputs, so no running game is needed: turning a
 * title into an archive file name and comparing version strings by their numeric parts.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the profile windows rest on: archive file names made from titles and the version
 * comparison that decides the "newer version" warning on import.
 */
class ProfileWindowRulesTest {

    @Test
    void titlesBecomeFileNamesWithoutInvalidCharacters() {
        // The colon and question mark are removed and the surrounding spaces trimmed.
        assertEquals("My Menu", ProfileActions.toFileName("  My: Menu?  "));
        assertEquals("Menu", ProfileActions.toFileName("Menu. ."));
        // When no valid character is left, the fixed name "profile" is used.
        assertEquals("profile", ProfileActions.toFileName("<>:|?*"));
        assertEquals("a b", ProfileActions.toFileName("a\t\n b"));
        // A 100-character title is cut to 64 characters.
        assertEquals(64, ProfileActions.toFileName("x".repeat(100)).length());
    }

    @Test
    void versionsCompareByTheirNumericParts() {
        assertTrue(ProfileActions.compareVersions("3.10.1", "3.10.0") > 0);
        assertTrue(ProfileActions.compareVersions("3.9.9", "3.10.0") < 0);
        assertEquals(0, ProfileActions.compareVersions("3.10", "3.10.0"));
        assertEquals(0, ProfileActions.compareVersions("3.10.0-beta", "3.10.0"));
        // A part with too many digits is expected to give 0 here, not a larger result.
        assertEquals(0, ProfileActions.compareVersions("3.99999999999.0", "3.0.0"));
    }

}
