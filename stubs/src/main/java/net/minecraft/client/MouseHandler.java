/*
 * Stand-in for the game's mouse handler: takes pointer moves, button presses and scrolls in
 * window pixels (as the window system reports them) and hands them to the open screen in GUI
 * coordinates; files dropped on the window go to the open screen too.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    /** The button held down, or -1. */
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return this.xpos;
    }

    public double ypos() {
        return this.ypos;
    }

    private void onMove(long window, double x, double y) {
        double guiX = this.toGuiX(x);
        double guiY = this.toGuiY(y);
        double dragX = guiX - this.toGuiX(this.xpos);
        double dragY = guiY - this.toGuiY(this.ypos);
        this.xpos = x;
        this.ypos = y;
        Screen screen = this.minecraft.screen;
        if (screen != null) {
            screen.mouseMoved(guiX, guiY);
            if (this.activeButton != -1) {
                screen.mouseDragged(new MouseButtonEvent(guiX, guiY, new MouseButtonInfo(this.activeButton, 0)), dragX, dragY);
            }
        }
    }

    private void onButton(long window, MouseButtonInfo buttonInfo, int action) {
        boolean press = action == GLFW.GLFW_PRESS;
        this.activeButton = press ? buttonInfo.button() : -1;
        Screen screen = this.minecraft.screen;
        if (screen == null) {
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(this.toGuiX(this.xpos), this.toGuiY(this.ypos), buttonInfo);
        if (press) {
            screen.mouseClicked(event, false);
        } else {
            screen.mouseReleased(event);
        }
    }

    private void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = this.minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(this.toGuiX(this.xpos), this.toGuiY(this.ypos), xOffset, yOffset);
        }
    }

    /** Files dropped on the window (from the system's file manager) go to the open screen. */
    private void onDrop(long window, List<Path> paths, int failedPaths) {
        Screen screen = this.minecraft.screen;
        if (screen != null) {
            screen.onFilesDrop(paths);
        }
    }

    /** A window pixel x in GUI coordinates. */
    public double toGuiX(double x) {
        Window window = this.minecraft.getWindow();
        return x * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double toGuiY(double y) {
        Window window = this.minecraft.getWindow();
        return y * window.getGuiScaledHeight() / window.getScreenHeight();
    }

}
