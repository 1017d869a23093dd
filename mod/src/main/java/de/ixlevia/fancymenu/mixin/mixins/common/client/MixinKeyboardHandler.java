/*
 * Routes raw key events through the open context menu and the PiP windows before the game sees
 * them, cancelling whatever they take; the modifiers of every key event are recorded first for
 * later input checks.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.util.input.InputUtils;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The open context menu and the focused PiP window get the keys before the game's screen; what
 * they take doesn't reach the screen.
 */
@Mixin(KeyboardHandler.class)
public class MixinKeyboardHandler {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void before_keyPress_FancyMenu(long window, int action, KeyEvent event, CallbackInfo info) {
        // Stored before any handler runs, so the modifiers are current even when a key is taken
        // below.
        InputUtils.setLastModifiers(event.modifiers());
        // Releases go only to the PiP windows; presses and repeats go to the context menu first
        // and, through the short-circuit, to the PiP windows only if the menu left them.
        if (action == GLFW.GLFW_RELEASE) {
            if (PiPWindowHandler.INSTANCE.keyReleased(event)) info.cancel();
        } else if (ContextMenuHandler.INSTANCE.keyPressed(event) || PiPWindowHandler.INSTANCE.keyPressed(event)) {
            info.cancel();
        }
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void before_charTyped_FancyMenu(long window, CharacterEvent event, CallbackInfo info) {
        // Typed characters skip the context menu and go only to the PiP windows.
        if (PiPWindowHandler.INSTANCE.charTyped(event)) info.cancel();
    }

}
