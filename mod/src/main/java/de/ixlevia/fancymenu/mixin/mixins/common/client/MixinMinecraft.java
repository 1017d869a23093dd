package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.MinecraftResourceReloadObserver;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import net.minecraft.client.Minecraft;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.util.concurrent.CompletableFuture;

@Mixin(Minecraft.class)
public class MixinMinecraft {

    @Inject(method = "tick", at = @At("HEAD"))
    private void before_tick_FancyMenu(CallbackInfo info) {
        EventHandler.INSTANCE.postEvent(new ClientTickEvent.Pre());
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void after_tick_FancyMenu(CallbackInfo info) {
        EventHandler.INSTANCE.postEvent(new ClientTickEvent.Post());
    }

    @Inject(method = "reloadResourcePacks", at = @At("HEAD"))
    private void before_reloadResourcePacks_FancyMenu(CallbackInfoReturnable<CompletableFuture<Void>> info) {
        MinecraftResourceReloadObserver.onReload(MinecraftResourceReloadObserver.ReloadAction.STARTING);
    }

    @Inject(method = "reloadResourcePacks", at = @At("RETURN"))
    private void after_reloadResourcePacks_FancyMenu(CallbackInfoReturnable<CompletableFuture<Void>> info) {
        info.getReturnValue().thenRun(() -> MinecraftResourceReloadObserver.onReload(MinecraftResourceReloadObserver.ReloadAction.FINISHED));
    }

}
