/*
 * Wraps an OpenGL texture id, resolved from a Watermedia handle through
 * WatermediaReflectionBridge, in a Minecraft texture object that the game can bind and query. The
 * constructor and setHandle store the resolved id, binding reads it, and the loading, filter and
 * release overrides do nothing.
 */
package de.ixlevia.fancymenu.util.watermedia;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.concurrent.Executor;

import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;

/**
 * Exposes the OpenGL texture id of a Watermedia handle as a Minecraft texture.
 * Loading, filtering and releasing are left to the owner of the handle.
 */
public class WatermediaFrameTexture extends class_1044 {

    public WatermediaFrameTexture(long textureHandle) {
        this.field_5204 = WatermediaReflectionBridge.openGlTextureId(textureHandle);
    }

    public void method_4625(@NotNull class_3300 resourceManager) throws IOException {
    }

    @Override
    public void method_4527(boolean blur, boolean mipmap) {
    }

    @Override
    public void method_23207() {
        int textureId = this.field_5204;
        // An id of zero or below means no texture was resolved, so the bind is skipped.
        if (textureId <= 0) {
            return;
        }
        // Off the render thread the GL bind is queued with recordRenderCall. The id is read into a
        // local first, so a later setHandle does not change what the queued bind uses.
        if (!RenderSystem.isOnRenderThreadOrInit()) {
            RenderSystem.recordRenderCall(() -> GlStateManager._bindTexture(textureId));
        } else {
            GlStateManager._bindTexture(textureId);
        }
    }

    @Override
    public int method_4624() {
        return this.field_5204;
    }

    /**
     * Only the stored id is swapped; this method does not delete the previous texture.
     */
    public void setHandle(long textureHandle) {
        this.field_5204 = WatermediaReflectionBridge.openGlTextureId(textureHandle);
    }

    @Override
    public void method_4528() {
    }

    public void method_18169(@NotNull class_1060 textureManager, @NotNull class_3300 resourceManager, @NotNull class_2960 location, @NotNull Executor executor) {
    }
}
