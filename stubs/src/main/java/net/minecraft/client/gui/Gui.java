/*
 * Stand-in for the game's in-game GUI: it holds the overlay drawn over everything (the loading
 * overlay while the game loads), or none.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Overlay;
import org.jetbrains.annotations.Nullable;

public class Gui {

    @Nullable
    private Overlay overlay;

    @Nullable
    public Overlay overlay() {
        return this.overlay;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

}
