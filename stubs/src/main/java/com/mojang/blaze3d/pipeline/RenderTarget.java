/*
 * Stand-in for the game's render target: a color texture and a depth texture of one size.
 * Nothing renders into it here; it holds what was written or cleared.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import org.jetbrains.annotations.Nullable;

public class RenderTarget {

    public int width;
    public int height;
    protected final String label;
    @Nullable
    protected GpuTexture colorTexture;
    @Nullable
    protected GpuTexture depthTexture;

    public RenderTarget(String label, int width, int height) {
        this.label = label;
        this.resize(width, height);
    }

    /** Makes new textures of the given size; the old content is gone. */
    public void resize(int width, int height) {
        this.destroyBuffers();
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        this.colorTexture = device.createTexture(() -> this.label + " / Color", 15, TextureFormat.RGBA8, width, height, 1, 1);
        // This stub always makes a depth texture; the game's render target makes one only when it
        // was created to use depth.
        this.depthTexture = device.createTexture(() -> this.label + " / Depth", 15, TextureFormat.DEPTH32, width, height, 1, 1);
    }

    @Nullable
    public GpuTexture getColorTexture() {
        return this.colorTexture;
    }

    @Nullable
    public GpuTexture getDepthTexture() {
        return this.depthTexture;
    }

    public void destroyBuffers() {
        if (this.colorTexture != null) {
            this.colorTexture.close();
        }
        if (this.depthTexture != null) {
            this.depthTexture.close();
        }
        this.colorTexture = null;
        this.depthTexture = null;
    }

}
