/*
 * Stand-in for the mouse input helper of the mod maker's library (outside code that no registry
 * serves): the pointer's position in GUI-scaled coordinates.
 */
package de.ixlevia.konkrete.input;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

/**
 * Where the mouse is, in GUI-scaled coordinates.
 */
public class MouseInput {

    public static int getMouseX() {
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        return (int) mouse.toGuiX(mouse.xpos());
    }

    public static int getMouseY() {
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        return (int) mouse.toGuiY(mouse.ypos());
    }

}
