/*
 * Stand-in for the game's window: a size in real pixels, a GUI scale, a title and an icon; no
 * native window and no monitor, so switching to fullscreen changes nothing.
 */
package com.mojang.blaze3d.platform;

import org.jetbrains.annotations.Nullable;

public class Window {

    private int width;
    private int height;
    private double guiScale = 1.0;
    private String title = "";
    @Nullable
    private NativeImage icon;

    private final WindowEventHandler eventHandler;

    public Window(WindowEventHandler eventHandler, int width, int height) {
        this.eventHandler = eventHandler;
        this.width = width;
        this.height = height;
    }

    /** Gives the window a new size; the event handler hears of it. */
    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
        this.eventHandler.resizeDisplay();
    }

    /** Switches between windowed and fullscreen; there is no monitor, so the window stays as it is. */
    public void toggleFullScreen() {
    }

    /** Presents the frame drawn at the window's size; there is no native window to show it in. */
    public void updateDisplay() {
    }

    /**
     * The GUI scale for the option value: the value itself, but at most the largest scale that
     * leaves a GUI of at least 320x240; 0 picks that largest scale.
     */
    public int calculateScale(int guiScale) {
        int scale = 1;
        while ((scale != guiScale) && (this.width / (scale + 1) >= 320) && (this.height / (scale + 1) >= 240)) {
            scale++;
        }
        return scale;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /** The window system's handle; there is no native window, so it is a fixed number. */
    public long handle() {
        return 1L;
    }

    public int getScreenWidth() {
        // Same as the framebuffer size in this stub; in the game, the screen size and the
        // framebuffer size can differ, as on high-density displays.
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

    public double getGuiScale() {
        return this.guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(this.width / this.guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(this.height / this.guiScale);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    /** Sets the window icon; null stands for the game's own icon. The window takes the image. */
    public void setIcon(@Nullable NativeImage icon) {
        if (this.icon != null && this.icon != icon) {
            this.icon.close();
        }
        this.icon = icon;
    }

}
