/*
 * Stand-in for the game's texture sampler: how a texture is filtered and wrapped when drawn.
 */
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean repeat) {
}
