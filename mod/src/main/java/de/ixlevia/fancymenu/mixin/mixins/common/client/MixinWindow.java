package de.ixlevia.fancymenu.mixin.mixins.common.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;
import de.ixlevia.fancymenu.util.window.LoadingOverlayResizeTaskGate;
import de.ixlevia.fancymenu.util.window.OffscreenTestClient;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public class MixinWindow {

    /** The off-screen test client sets its window system hints before the game window is made. */
    @Inject(method = "<init>(Lcom/mojang/blaze3d/platform/WindowEventHandler;II)V", at = @At("HEAD"))
    private static void before_init_FancyMenu(WindowEventHandler eventHandler, int width, int height, CallbackInfo info) {
        OffscreenTestClient.prepareBackendInit();
        OffscreenTestClient.prepareWindowCreation();
    }

    /** The gate learns the size each frame is presented at. */
    @Inject(method = "updateDisplay", at = @At("HEAD"))
    private void before_updateDisplay_FancyMenu(CallbackInfo info) {
        Window window = (Window) (Object) this;
        LoadingOverlayResizeTaskGate.INSTANCE.onFramePresenting(window.getWidth(), window.getHeight());
    }

}
