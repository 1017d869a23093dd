/*
 * Stand-in for the game's texture binding of a GUI draw: the texture view and its sampler.
 */
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {

    /** A draw that samples no texture. */
    public static TextureSetup noTexture() {
        return new TextureSetup(null, null);
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }

}
