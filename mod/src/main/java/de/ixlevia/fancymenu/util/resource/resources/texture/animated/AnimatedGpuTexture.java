package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the decoded frame pixels of an animated image in a GPU texture.
 * <p>
 * This texture is not backed by a {@link NativeImage}. The frame pixels are written with
 * {@code writeToTexture} on a command encoder of the render device.
 * <p>
 * The texture only takes RGBA source data.
 */
public class AnimatedGpuTexture extends AbstractTexture {

    private final int width;
    private final int height;

    /**
     * Creates GPU objects, so the render device must already exist.
     */
    public AnimatedGpuTexture(@NotNull String label, int width, int height) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        // Usage flags 5: the texture can be written to and sampled
        this.texture = device.createTexture(label, 5, TextureFormat.RGBA8, width, height, 1, 1);
        // Nearest filtering keeps pixel art sharp when the frame is scaled.
        this.sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
        this.textureView = device.createTextureView(this.texture);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Writes {@code width * height} RGBA pixels into the given sub-region of this texture.
     */
    public void writePixels(@NotNull ByteBuffer pixels, int xOffset, int yOffset, int width, int height) {
        // Writes to mip level 0 with the source rows starting at offset 0,0. The buffer must hold
        // at least width * height * 4 bytes, and the sub-region must fit inside the texture.
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(this.getTexture(), pixels, NativeImage.Format.RGBA, 0, 0, xOffset, yOffset, width, height);
    }

}
