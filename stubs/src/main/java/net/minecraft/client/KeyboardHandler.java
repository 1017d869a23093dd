/*
 * Stand-in for the game's keyboard handler: takes key presses and typed characters (as the window
 * system reports them) and hands them to the open screen, and holds the clipboard (a string kept
 * in memory, as there is no system clipboard).
 */
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {

    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private void keyPress(long window, int action, KeyEvent event) {
        Screen screen = this.minecraft.screen;
        if (screen == null) return;
        if (action == GLFW.GLFW_RELEASE) {
            screen.keyReleased(event);
        } else {
            screen.keyPressed(event);
        }
    }

    private void charTyped(long window, CharacterEvent event) {
        Screen screen = this.minecraft.screen;
        if (screen != null) {
            screen.charTyped(event);
        }
    }

    public String getClipboard() {
        return this.clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }

}
