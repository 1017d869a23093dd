/*
 * Stand-in for the game's platform input differences: the modifier of edit shortcuts (copy,
 * paste, ...) is Command on macOS and Control elsewhere.
 */
package net.minecraft.client.input;

import java.util.Locale;
import org.lwjgl.glfw.GLFW;

public final class InputQuirks {

    public static final boolean REPLACE_CTRL_KEY_WITH_CMD_KEY = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    public static final int EDIT_SHORTCUT_KEY_MODIFIER = REPLACE_CTRL_KEY_WITH_CMD_KEY ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL;

    private InputQuirks() {
    }

}
