/*
 * Stand-in for the game's view on a GPU texture (all its mip levels here).
 */
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {

    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return this.texture;
    }

    /** Closes the view; the texture stays, and the view holds nothing else to free. */
    @Override
    public void close() {
    }

}
