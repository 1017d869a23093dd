package de.ixlevia.fancymenu.util.rendering.text.smooth;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;

import net.minecraft.client.gui.render.TextureSetup;

import org.jetbrains.annotations.NotNull;

/**
 * Owns one GPU texture page that is subdivided into glyph cells.
 *
 * <p>The page is RGBA with linear filtering, clamped at the edges. Pages are cleared to transparent white.
 */
final class SmoothGlyphTexture implements AutoCloseable {

    /**
     * Alpha is 0, so unused texels are invisible, while their RGB is white.
     */
    private static final int CLEAR_COLOR = 0x00FFFFFF;

    private final GpuTexture texture;
    private final GpuTextureView textureView;
    private final TextureSetup textureSetup;

    SmoothGlyphTexture(@NotNull String name, int size) {
        GpuDevice gpuDevice = RenderSystem.getDevice();
        this.texture = gpuDevice.createTexture(() -> name, 13, TextureFormat.RGBA8, size, size, 1, 1);
        this.textureView = gpuDevice.createTextureView(this.texture);
        this.textureSetup = TextureSetup.singleTexture(this.textureView,
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        this.clear();
    }

    /** The hardware limit for the page size, as reported by the GPU device. */
    static int maxSize() {
        return RenderSystem.getDevice().getMaxTextureSize();
    }

    /** Clears the whole page to transparent white. */
    void clear() {
        // A fresh command encoder is requested on every call; none is kept by the page.
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(this.texture, CLEAR_COLOR);
    }

    /** Uploads an RGBA tile into the given cell region. */
    void upload(@NotNull ByteBuffer pixels, int x, int y, int width, int height) {
        // pixels must hold width*height RGBA texels, and the target region must lie inside the
        // page.
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(this.texture, pixels, NativeImage.Format.RGBA,
                0, 0, x, y, width, height);
    }

    @NotNull
    TextureSetup textureSetup() {
        return this.textureSetup;
    }

    @Override
    public void close() {
        // The view is closed before the texture it was created from.
        this.textureView.close();
        this.texture.close();
    }

}
