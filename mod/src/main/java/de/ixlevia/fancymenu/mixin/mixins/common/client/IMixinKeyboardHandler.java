/*
 * Exposes KeyboardHandler's private keyPress and charTyped, so code can feed key and character
 * input through the handler's normal path.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls the keyboard handler's private input callbacks, as if the window system reported the
 * input.
 */
@Mixin(KeyboardHandler.class)
public interface IMixinKeyboardHandler {

    /**
     * action takes the GLFW press, release or repeat value.
     */
    @Invoker("keyPress")
    void invoke_keyPress_FancyMenu(long window, int action, KeyEvent event);

    @Invoker("charTyped")
    void invoke_charTyped_FancyMenu(long window, CharacterEvent event);

}
