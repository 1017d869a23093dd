/*
 * Stand-in for the mouse input helper of the mod maker's library (outside code that no registry
 * serves): the pointer's position in GUI-scaled coordinates.
 */
package de.ixlevia.konkrete.input;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;

/**
 * Where the mouse is, in GUI-scaled coordinates.
 */
public class MouseInput {

    public static int getMouseX() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        return (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
    }

    public static int getMouseY() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        return (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
    }

}
