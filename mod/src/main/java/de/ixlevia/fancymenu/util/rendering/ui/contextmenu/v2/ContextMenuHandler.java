/*
 * A single shared handler keeps at most one context menu as the current one, and setAndOpen
 * replaces it. renderMenu, mouseClicked and keyPressed are the hooks through which that menu is
 * drawn and receives input. All three do nothing and return false (where they return a value)
 * while no menu has been set.
 */
package de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2;

import de.ixlevia.konkrete.input.MouseInput;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the context menu that is open over everything else: it is drawn last and gets the mouse
 * and keys first.
 */
public class ContextMenuHandler {

    public static final ContextMenuHandler INSTANCE = new ContextMenuHandler();

    @Nullable
    private ContextMenu currentMenu;

    /** Closes the open menu and opens the given one at (x, y). */
    public void setAndOpen(@NotNull ContextMenu menu, float x, float y) {
        // Reopening the menu that is already current skips the close, so only openMenuAt runs
        // again.
        if ((this.currentMenu != null) && (this.currentMenu != menu)) this.currentMenu.closeMenu();
        this.currentMenu = menu;
        menu.openMenuAt(x, y);
    }

    /** Closes the open menu and opens the given one at the mouse. */
    public void setAndOpenAtMouse(@NotNull ContextMenu menu) {
        this.setAndOpen(menu, MouseInput.getMouseX(), MouseInput.getMouseY());
    }

    public void renderMenu(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        if ((this.currentMenu != null) && this.currentMenu.isOpen()) {
            this.currentMenu.extractRenderState(graphics, mouseX, mouseY, partial);
        }
    }

    /** True if the open menu took the click (a click outside it closes it). */
    public boolean mouseClicked(@NotNull MouseButtonEvent event) {
        // Unlike renderMenu and keyPressed, this does not check isOpen and leaves that to the menu
        // itself.
        return (this.currentMenu != null) && this.currentMenu.mouseClicked(event, false);
    }

    /** Escape closes the open menu. */
    public boolean keyPressed(@NotNull KeyEvent event) {
        if ((this.currentMenu != null) && this.currentMenu.isOpen() && (event.key() == GLFW.GLFW_KEY_ESCAPE)) {
            this.currentMenu.closeMenu();
            return true;
        }
        return false;
    }

}
