/*
 * Stand-in for the game's GUI render state collector that screens fill in each frame. Nothing is
 * drawn: it only knows the GUI size.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiGraphicsExtractor {

    private final Minecraft minecraft;
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return this.width;
    }

    public int guiHeight() {
        return this.height;
    }

}
