/*
 * Stand-in for the game's render device: no graphics card, it makes textures that keep their
 * texels in memory and command encoders that write them, and compiles pipelines from shader
 * sources by checking their form only.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public class GpuDevice {

    /** The largest texture side this device takes. */
    private static final int MAX_TEXTURE_SIZE = 8192;

    private final DeviceInfo deviceInfo = new DeviceInfo("Stand-in device (no GPU)", "none");

    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return this.createTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    /** A texture of mip level 0 only; usage flags and layers mean nothing without a graphics card. */
    public GpuTexture createTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        if (width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE) {
            throw new IllegalArgumentException("Texture " + label + " is larger than " + MAX_TEXTURE_SIZE + ": " + width + "x" + height);
        }
        return new GpuTexture(label, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    /**
     * Compiles a pipeline that draws with the given fragment shader. No graphics card: compiling
     * checks that the source has a main function and balanced braces, and keeps it.
     *
     * @throws IllegalArgumentException when the source does not compile
     */
    public RenderPipeline compilePipeline(Identifier location, String fragmentShaderSource) {
        if (!fragmentShaderSource.matches("(?s).*\\bvoid\\s+main\\s*\\(\\s*(void\\s*)?\\).*")) {
            throw new IllegalArgumentException("Shader of " + location + " does not compile: no main function");
        }
        int depth = 0;
        for (char c : fragmentShaderSource.toCharArray()) {
            depth += (c == '{') ? 1 : ((c == '}') ? -1 : 0);
            if (depth < 0) break;
        }
        if (depth != 0) {
            throw new IllegalArgumentException("Shader of " + location + " does not compile: unbalanced braces");
        }
        return new RenderPipeline(fragmentShaderSource);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public int getMaxTextureSize() {
        // Fixed at 8192 in this stub; the game's device reports the limit its graphics driver
        // gives.
        return MAX_TEXTURE_SIZE;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    /** Name and driver of the device. */
    public record DeviceInfo(String name, String driverInfo) {
    }

}
