/*
 * Mixin invoker interface applied to MouseHandler, so a MouseHandler cast to it runs the private
 * onMove, onButton and onScroll methods directly.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls the mouse handler's private input callbacks, as if the window system reported the input.
 */
@Mixin(MouseHandler.class)
public interface AccessorMixinMouseHandler {

    @Invoker("onMove")
    void invoke_onMove_FancyMenu(long window, double x, double y);

    /**
     * action takes the GLFW press or release value.
     */
    @Invoker("onButton")
    void invoke_onButton_FancyMenu(long window, MouseButtonInfo buttonInfo, int action);

    /**
     * The offsets are scroll amounts on each axis.
     */
    @Invoker("onScroll")
    void invoke_onScroll_FancyMenu(long window, double xOffset, double yOffset);

}
