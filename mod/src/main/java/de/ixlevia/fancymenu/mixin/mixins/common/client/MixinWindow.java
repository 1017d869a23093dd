/*
 * Hooks the game window: the off-screen test client prepares before the window is built, and
 * fullscreen switches and frame presentation report the window size to the loading overlay resize
 * gate.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;
import de.ixlevia.fancymenu.util.window.LoadingOverlayResizeTaskGate;
import de.ixlevia.fancymenu.util.window.OffscreenTestClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public class MixinWindow {

    /** The off-screen test client sets its window system hints before the game window is made. */
    @Inject(method = "<init>(Lcom/mojang/blaze3d/platform/WindowEventHandler;II)V", at = @At("HEAD"))
    private static void before_init_FancyMenu(WindowEventHandler eventHandler, int width, int height, CallbackInfo info) {
        // Backend set-up comes before the window hints; both run at the constructor's head, before
        // the window exists.
        OffscreenTestClient.prepareBackendInit();
        OffscreenTestClient.prepareWindowCreation();
    }

    /** A fullscreen switch while the loading overlay is up holds the deferred tasks back (see the gate). */
    @Inject(method = "toggleFullScreen", at = @At("HEAD"))
    private void before_toggleFullScreen_FancyMenu(CallbackInfo info) {
        Window window = (Window) (Object) this;
        // The size is read before the switch happens, together with whether the loading overlay is
        // showing.
        LoadingOverlayResizeTaskGate.INSTANCE.onFullscreenSwitch(Minecraft.getInstance().gui.overlay() instanceof LoadingOverlay, window.getWidth(), window.getHeight());
    }

    /** The gate learns the size each frame is presented at. */
    @Inject(method = "updateDisplay", at = @At("HEAD"))
    private void before_updateDisplay_FancyMenu(CallbackInfo info) {
        Window window = (Window) (Object) this;
        // Called at the head of every display update, with the window's current size.
        LoadingOverlayResizeTaskGate.INSTANCE.onFramePresenting(window.getWidth(), window.getHeight());
    }

}
