/*
 * Carries one rendered frame's screen, graphics extractor, mouse position and partial tick to
 * listeners. The base constructor is protected, so only subclasses such as Post are created, and
 * they pass the values through unchanged.
 */
package de.ixlevia.fancymenu.events.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;

/** Posted after ({@link Post}) the open screen renders a frame. */
public class RenderScreenEvent {

    private final Screen screen;
    private final GuiGraphicsExtractor graphics;
    private final int mouseX;
    private final int mouseY;
    /**
     * The partial tick: the fraction of the current client tick that had passed when the frame was
     * drawn.
     */
    private final float partial;

    protected RenderScreenEvent(@NotNull Screen screen, @NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        this.screen = screen;
        this.graphics = graphics;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partial = partial;
    }

    @NotNull
    public Screen getScreen() {
        return this.screen;
    }

    @NotNull
    public GuiGraphicsExtractor getGraphics() {
        return this.graphics;
    }

    public int getMouseX() {
        return this.mouseX;
    }

    public int getMouseY() {
        return this.mouseY;
    }

    public float getPartial() {
        return this.partial;
    }

    /**
     * Adds no data; the subclass only marks the moment after the screen has rendered.
     */
    public static class Post extends RenderScreenEvent {

        public Post(@NotNull Screen screen, @NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            super(screen, graphics, mouseX, mouseY, partial);
        }

    }

}
