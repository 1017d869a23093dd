/*
 * A game screen that adds nothing to drawing and only carries the custom GUI identifier that
 * layouts match on; the title goes straight to the base screen.
 */
package de.ixlevia.fancymenu.customization.customgui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;

/**
 * The screen of a custom GUI: an empty screen that layouts target by the GUI's identifier.
 */
public class CustomGuiBaseScreen extends Screen {

    @NotNull
    private final String identifier;

    public CustomGuiBaseScreen(@NotNull String identifier, @NotNull Component title) {
        super(title);
        this.identifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

}
