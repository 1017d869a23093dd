/*
 * Stand-in for the game's cache of texture samplers, one per filter and wrap mode.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {

    private final GpuSampler[] clampToEdge = new GpuSampler[FilterMode.values().length];
    private final GpuSampler[] repeat = new GpuSampler[FilterMode.values().length];

    public GpuSampler getClampToEdge(FilterMode filter) {
        if (this.clampToEdge[filter.ordinal()] == null) {
            this.clampToEdge[filter.ordinal()] = new GpuSampler(filter, false);
        }
        return this.clampToEdge[filter.ordinal()];
    }

    public GpuSampler getRepeat(FilterMode filter) {
        if (this.repeat[filter.ordinal()] == null) {
            this.repeat[filter.ordinal()] = new GpuSampler(filter, true);
        }
        return this.repeat[filter.ordinal()];
    }

}
