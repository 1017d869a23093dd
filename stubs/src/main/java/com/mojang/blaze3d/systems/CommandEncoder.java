/*
 * Stand-in for the game's GPU command encoder: clears and writes land in the texels a stand-in
 * GpuTexture keeps in memory (mip level 0, first layer).
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;
import org.lwjgl.system.MemoryUtil;

public class CommandEncoder {

    /** Fills the texture with one ARGB color. */
    public void clearColorTexture(GpuTexture texture, int argb) {
        checkOpen(texture);
        byte[] texels = texture.texels();
        for (int i = 0; i + 3 < texels.length; i += 4) {
            texels[i] = (byte) (argb >> 16);
            texels[i + 1] = (byte) (argb >> 8);
            texels[i + 2] = (byte) argb;
            texels[i + 3] = (byte) (argb >>> 24);
        }
    }

    /** Fills a depth texture with one depth value. */
    public void clearDepthTexture(GpuTexture texture, double depth) {
        checkOpen(texture);
        int bits = Float.floatToIntBits((float) depth);
        byte[] texels = texture.texels();
        for (int i = 0; i + 3 < texels.length; i += 4) {
            texels[i] = (byte) bits;
            texels[i + 1] = (byte) (bits >> 8);
            texels[i + 2] = (byte) (bits >> 16);
            texels[i + 3] = (byte) (bits >>> 24);
        }
    }

    /** Writes width x height pixels of the image, starting at srcX,srcY, to x,y of the texture. */
    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int depthOrLayer, int x, int y, int width, int height, int srcX, int srcY) {
        if (srcX < 0 || srcY < 0 || srcX + width > image.getWidth() || srcY + height > image.getHeight()) {
            throw new IllegalArgumentException("Copy source (" + image.getWidth() + "x" + image.getHeight() + ") is not large enough to read a region of " + width + "x" + height + " from " + srcX + "x" + srcY);
        }
        // depthOrLayer is ignored in this stub; the game's encoder writes the given layer of the
        // texture.
        int stride = image.format().components();
        long pointer = image.getPointer();
        for (int row = 0; row < height; row++) {
            long rowStart = pointer + (((long) (srcY + row) * image.getWidth()) + srcX) * stride;
            this.writeRow(texture, mipLevel, x, y + row, width, MemoryUtil.memByteBuffer(rowStart, width * stride));
        }
    }

    /** Writes width x height tightly packed pixels from the buffer to x,y of the texture. */
    public void writeToTexture(GpuTexture texture, ByteBuffer source, NativeImage.Format format, int mipLevel, int depthOrLayer, int x, int y, int width, int height) {
        int stride = format.components();
        if (source.remaining() < width * height * stride) {
            throw new IllegalArgumentException("Copy would overrun the source buffer (remaining length of " + source.remaining() + ", but copy is " + width + "x" + height + ")");
        }
        for (int row = 0; row < height; row++) {
            ByteBuffer line = source.slice(source.position() + row * width * stride, width * stride);
            this.writeRow(texture, mipLevel, x, y + row, width, line);
        }
    }

    private void writeRow(GpuTexture texture, int mipLevel, int x, int y, int width, ByteBuffer line) {
        checkOpen(texture);
        // Writes to other mip levels are dropped here without error, whereas the game's encoder
        // writes that level.
        if (mipLevel != 0) {
            return;
        }
        int textureWidth = texture.getWidth(0);
        if (x < 0 || y < 0 || x + width > textureWidth || y >= texture.getHeight(0)) {
            throw new IllegalArgumentException("Dest texture (" + textureWidth + "x" + texture.getHeight(0) + ") is not large enough to write a row of " + width + " at " + x + "x" + y);
        }
        line.get(0, texture.texels(), (y * textureWidth + x) * 4, width * 4);
    }

    private static void checkOpen(GpuTexture texture) {
        if (texture.isClosed()) {
            throw new IllegalStateException("Texture " + texture.getLabel() + " is closed");
        }
    }

}
