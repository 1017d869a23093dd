/*
 * Stand-in for the game's texture backed by a native image that the CPU edits and uploads.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {

    @Nullable
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.createTexture(label);
        this.upload();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        this.createTexture(label);
    }

    private void createTexture(Supplier<String> label) {
        GpuDevice device = RenderSystem.getDevice();
        this.texture = device.createTexture(label, 5, TextureFormat.RGBA8, this.pixels.getWidth(), this.pixels.getHeight(), 1, 1);
        this.textureView = device.createTextureView(this.texture);
    }

    /** Writes the whole image to the GPU texture. */
    public void upload() {
        if (this.pixels != null && this.texture != null) {
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(this.texture, this.pixels, 0, 0, 0, 0, this.pixels.getWidth(), this.pixels.getHeight(), 0, 0);
        }
    }

    @Nullable
    public NativeImage getPixels() {
        return this.pixels;
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
        super.close();
    }

}
