/*
 * Stand-in for the game's button: a widget that runs its press action when clicked or when
 * Enter or Space is pressed while it has the focus. It draws nothing of its own.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Extends the widget base directly; in the game, Button extends AbstractButton, which extends
 * AbstractWidget, so checks for AbstractButton don't match here.
 */
public class Button extends AbstractWidget {

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void onPress() {
        this.onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        this.onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.isActive() || !this.isFocused()) return false;
        int key = event.key();
        if ((key == GLFW.GLFW_KEY_ENTER) || (key == GLFW.GLFW_KEY_SPACE) || (key == GLFW.GLFW_KEY_KP_ENTER)) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            this.onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public interface OnPress {
        void onPress(Button button);
    }

}
