/*
 * Stand-in for the game's render system: hands out the one render device and sampler cache.
 */
package com.mojang.blaze3d.systems;

public final class RenderSystem {

    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

}
