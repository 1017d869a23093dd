/*
 * Hooks the client's main loop: tick events around each tick, a render event after the open
 * screen, a report when a resource reload finishes, a gate on deferred tasks while the loading
 * overlay is resizing, a frame count and a custom window title. The resize hook and the task
 * redirect share the gate's state, so a resize feeds the gate before the next frame asks it.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.events.screen.RenderScreenEvent;
import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.MinecraftResourceReloadObserver;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import de.ixlevia.fancymenu.util.rendering.RenderFrameCounter;
import de.ixlevia.fancymenu.util.window.LoadingOverlayResizeTaskGate;
import de.ixlevia.fancymenu.util.window.WindowHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.util.concurrent.CompletableFuture;

@Mixin(Minecraft.class)
public class MixinMinecraft {

    @Inject(method = "tick", at = @At("HEAD"))
    private void before_tick_FancyMenu(CallbackInfo info) {
        // At the head, so listeners run before the game's own tick work.
        EventHandler.INSTANCE.postEvent(new ClientTickEvent.Pre());
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void after_tick_FancyMenu(CallbackInfo info) {
        // At return, after all of the tick's work.
        EventHandler.INSTANCE.postEvent(new ClientTickEvent.Post());
    }

    @Inject(method = "reloadResourcePacks", at = @At("RETURN"))
    private void after_reloadResourcePacks_FancyMenu(CallbackInfoReturnable<CompletableFuture<Void>> info) {
        // thenRun fires only when the reload future completes normally; a failed reload reports
        // nothing.
        info.getReturnValue().thenRun(() -> MinecraftResourceReloadObserver.onReload(MinecraftResourceReloadObserver.ReloadAction.FINISHED));
    }

    /** Posts the screen render event after the open screen's frame. */
    @Redirect(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderStateWithTooltipAndSubtitles(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void wrap_extractRenderState_FancyMenu(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The game's call still runs first, so listeners draw over the finished screen with its
        // tooltips and subtitles.
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partial);
        EventHandler.INSTANCE.postEvent(new RenderScreenEvent.Post(screen, graphics, mouseX, mouseY, partial));
    }

    /** While the loading overlay is up, a display resize holds the deferred tasks back (see the gate). */
    @Inject(method = "resizeDisplay", at = @At("HEAD"))
    private void before_resizeDisplay_FancyMenu(CallbackInfo info) {
        // The double cast lets the mixin class treat itself as the game class it is merged into.
        Minecraft minecraft = (Minecraft) (Object) this;
        // The gate gets whether the loading overlay is up and the window's width and height before
        // the resize runs.
        LoadingOverlayResizeTaskGate.INSTANCE.onDisplayResized(minecraft.gui.overlay() instanceof LoadingOverlay, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
    }

    /** The deferred tasks of a frame run only when the loading overlay resize gate lets them. */
    @Redirect(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;runAllTasks()V"))
    private void wrap_runAllTasks_FancyMenu(Minecraft minecraft) {
        // When the gate says no, this frame skips runAllTasks entirely.
        if (LoadingOverlayResizeTaskGate.INSTANCE.shouldRunTasks(minecraft.gui.overlay() instanceof LoadingOverlay)) {
            minecraft.runAllTasks();
        }
    }

    @Inject(method = "runTick", at = @At("RETURN"))
    private void after_runTick_FancyMenu(boolean tick, CallbackInfo info) {
        // Runs at the end of every runTick, whether or not it ticked, so the counter moves once
        // per frame.
        RenderFrameCounter.nextFrame();
    }

    /** The custom window title replaces the game's own one. */
    @Inject(method = "createTitle", at = @At("HEAD"), cancellable = true)
    private void before_createTitle_FancyMenu(CallbackInfoReturnable<String> info) {
        String title = WindowHandler.getCustomWindowTitle();
        // A null title lets the game's createTitle run as usual; any other value is returned in
        // its place.
        if (title != null) {
            info.setReturnValue(title);
        }
    }

}
