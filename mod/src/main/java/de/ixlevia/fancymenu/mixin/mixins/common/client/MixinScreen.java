/*
 * Most hooks look up the layer of this screen and do nothing when it has none; init and key
 * presses go out as events instead, so they fire for every screen. Only the wheel hook can stop
 * the screen's own handling.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.events.screen.InitOrResizeScreenEvent;
import de.ixlevia.fancymenu.events.screen.ScreenKeyPressedEvent;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the screen customization layer into the game's screens: built after every init, rendered
 * behind and above the screen's own content, and given the wheel and the key presses.
 */
@Mixin(Screen.class)
public class MixinScreen {

    @Inject(method = "init(II)V", at = @At("RETURN"))
    private void after_init_FancyMenu(int width, int height, CallbackInfo info) {
        // At return, after the screen's own init has run.
        EventHandler.INSTANCE.postEvent(new InitOrResizeScreenEvent((Screen) (Object) this));
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void before_render_FancyMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial, CallbackInfo info) {
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen((Screen) (Object) this);
        // At the head, the layer draws before the screen's content and so ends up behind it.
        if (layer != null) layer.renderBehindScreen(graphics, mouseX, mouseY, partial);
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void after_render_FancyMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial, CallbackInfo info) {
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen((Screen) (Object) this);
        // At return, drawn after everything the screen drew, so on top of it.
        if (layer != null) layer.renderAboveScreen(graphics, mouseX, mouseY, partial);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void before_tick_FancyMenu(CallbackInfo info) {
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen((Screen) (Object) this);
        // Runs before the screen's own tick.
        if (layer != null) layer.tick((Screen) (Object) this);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"))
    private void before_mouseClicked_FancyMenu(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> info) {
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen((Screen) (Object) this);
        // The layer learns of clicks but can't take them; the screen still handles every click.
        if (layer != null) layer.mouseClicked(event.x(), event.y(), event.button());
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void before_removed_FancyMenu(CallbackInfo info) {
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen((Screen) (Object) this);
        // The layer hears of the close before the screen's own removed code runs; no next screen
        // is passed.
        if (layer != null) layer.onCloseScreen((Screen) (Object) this, null);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void before_mouseScrolled_FancyMenu(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> info) {
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen((Screen) (Object) this);
        // Setting the return value on this cancellable hook ends mouseScrolled with true, so the
        // screen doesn't scroll when the layer took the wheel.
        if ((layer != null) && layer.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) info.setReturnValue(true);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"))
    private void before_keyPressed_FancyMenu(KeyEvent event, CallbackInfoReturnable<Boolean> info) {
        // Posted before the screen's own handling, which still runs whatever listeners do.
        EventHandler.INSTANCE.postEvent(new ScreenKeyPressedEvent((Screen) (Object) this, event));
    }

}
