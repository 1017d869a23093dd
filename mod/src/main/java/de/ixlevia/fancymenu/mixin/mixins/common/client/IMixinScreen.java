/*
 * Lets outside code call a screen's protected addWidget on a screen cast to this interface, adding
 * a listener to that screen.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface IMixinScreen {

    @Invoker("addWidget")
    GuiEventListener invoke_addWidget_FancyMenu(GuiEventListener listener);

}
