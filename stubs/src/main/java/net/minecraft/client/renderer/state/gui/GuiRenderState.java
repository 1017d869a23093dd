/*
 * Stand-in for the game's GUI render state of one frame: the GUI elements the screen submitted,
 * in submission order. No renderer draws them; they can be read back.
 */
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GuiRenderState {

    private final List<GuiElementRenderState> elements = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState state) {
        // An element without bounds can't be seen, so it is dropped.
        if (state.bounds() != null) {
            this.elements.add(state);
        }
    }

    public void forEachElement(Consumer<GuiElementRenderState> action) {
        this.elements.forEach(action);
    }

}
