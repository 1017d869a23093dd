/*
 * Stand-in for the game's GPU texture: no graphics card, the texels of mip level 0 are kept in
 * heap memory (RGBA bytes), so writes from the command encoder land and can be read back.
 */
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {

    private final String label;
    private final int width;
    private final int height;
    private final byte[] texels;
    private boolean closed;

    public GpuTexture(String label, TextureFormat format, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.label = label;
        this.width = width;
        this.height = height;
        this.texels = new byte[width * height * format.pixelSize()];
    }

    public String getLabel() {
        return this.label;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, this.width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, this.height >> mipLevel);
    }

    /** The texels of mip level 0, row by row. */
    public byte[] texels() {
        return this.texels;
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        // Only sets the flag in this stub, and the texels stay; the game's texture frees its GPU
        // memory on close.
        this.closed = true;
    }

}
