/*
 * Keeps the modifier bits of the last reported key, so the shortcut modifier can be checked
 * without the caller holding them. It picks Super on macOS and Control elsewhere as that modifier,
 * and names letter and digit keys from their GLFW key codes.
 */
package de.ixlevia.fancymenu.util.input;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

import java.util.Locale;

/**
 * Helpers for keyboard input: the shortcut modifier (Cmd on macOS, Ctrl elsewhere) and key names.
 */
public class InputUtils {

    /**
     * Read once when the class loads; a missing os.name counts as not macOS.
     */
    private static final boolean MAC_OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    /** The modifier keys held with the last key the window reported. */
    private static int lastModifiers = 0;

    /** Keeps the modifiers of a key the window reported. */
    public static void setLastModifiers(int modifiers) {
        lastModifiers = modifiers;
    }

    /** If the shortcut modifier is among the modifiers. */
    public static boolean isGuiShortcutModifierDown(int modifiers) {
        // A bit test on the GLFW modifier mask: Ctrl+Shift sets the CONTROL and SHIFT bits, so
        // outside macOS the AND with CONTROL is non-zero and the result is true.
        return (modifiers & (MAC_OS ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0;
    }

    /** If the shortcut modifier was held with the last key. */
    public static boolean isGuiShortcutModifierDown() {
        return isGuiShortcutModifierDown(lastModifiers);
    }

    /**
     * The name of a printable key in lower case (letters and digits of a US layout, as the window
     * system names them), or an empty text for other keys.
     */
    @NotNull
    public static String getKeyName(int key, int scancode) {
        // GLFW's codes for A to Z and for 0 to 9 are consecutive, so GLFW_KEY_C gives 'a' + 2,
        // which is "c".
        if ((key >= GLFW.GLFW_KEY_A) && (key <= GLFW.GLFW_KEY_Z)) return String.valueOf((char) ('a' + (key - GLFW.GLFW_KEY_A)));
        if ((key >= GLFW.GLFW_KEY_0) && (key <= GLFW.GLFW_KEY_9)) return String.valueOf((char) ('0' + (key - GLFW.GLFW_KEY_0)));
        return "";
    }

}
