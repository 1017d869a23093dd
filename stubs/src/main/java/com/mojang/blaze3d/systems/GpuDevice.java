/*
 * Stand-in for the game's render device: no graphics card, it makes textures that keep their
 * texels in memory and command encoders that write them.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

public class GpuDevice {

    /** The largest texture side this device takes. */
    public static final int MAX_TEXTURE_SIZE = 8192;

    private final DeviceInfo deviceInfo = new DeviceInfo("Stand-in device (no GPU)", "none");

    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return this.createTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTexture createTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        if (width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE) {
            throw new IllegalArgumentException("Texture " + label + " is larger than " + MAX_TEXTURE_SIZE + ": " + width + "x" + height);
        }
        return new GpuTexture(usage, label, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public int getMaxTextureSize() {
        return MAX_TEXTURE_SIZE;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    /** Name and driver of the device. */
    public record DeviceInfo(String name, String driverInfo) {
    }

}
