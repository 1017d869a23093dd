/*
 * Stand-in for the game's GUI render state of one frame: the GUI elements the screen submitted,
 * in submission order, in strata (layers): a new stratum is drawn over everything of the ones
 * before it. No renderer draws them; they can be read back.
 */
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GuiRenderState {

    private final List<List<GuiElementRenderState>> strata = new ArrayList<>(List.of(new ArrayList<>()));

    public void addGuiElement(GuiElementRenderState state) {
        // An element without bounds can't be seen, so it is dropped.
        if (state.bounds() != null) {
            this.strata.getLast().add(state);
        }
    }

    /** Starts a new stratum; elements added from now on are drawn over all added before. */
    public void nextStratum() {
        this.strata.add(new ArrayList<>());
    }

    public void forEachElement(Consumer<GuiElementRenderState> action) {
        this.strata.forEach(stratum -> stratum.forEach(action));
    }

    /** Each stratum's elements, lowest stratum first. */
    public void forEachStratum(Consumer<List<GuiElementRenderState>> action) {
        this.strata.forEach(stratum -> action.accept(List.copyOf(stratum)));
    }

}
