package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;

/**
 * A GPU texture the pixel overlays get drawn from.
 * <p>
 * Textures have to get {@link #close() closed} again, once they are no longer needed.
 */
public interface PixelTexture {

    int width();

    int height();

    /**
     * Copies a block of ARGB pixels into the texture.
     *
     * @param x,y,width,height The target block inside the texture
     * @param src              The ARGB pixels
     * @param srcOffset        The offset inside of {@code src}
     * @param srcStride        The amount of pixels between two lines inside of {@code src}
     */
    void write(@NotNull int[] src, int srcOffset, int srcStride, int x, int y, int width, int height);

    /**
     * Makes the content between {@code startY} (inclusive) and {@code endY} (exclusive) visible on the GPU.
     */
    void upload(int startY, int endY);

    /**
     * Draws a part of the texture to the screen buffer.<br>
     * The color is a packed ARGB color the texel gets tinted with.
     *
     * @param x,y,width,height          The position and size on screen
     * @param regionX,regionY,regionWidth,regionHeight The region inside of the texture
     */
    void draw(@NotNull GuiGraphicsExtractor graphics, int x, int y, int width, int height, int regionX, int regionY, int regionWidth, int regionHeight, boolean flipX, boolean flipY, int color);

    /**
     * True once close() ran; the implementation in PixelTextures then ignores write, upload and
     * draw.
     */
    boolean isClosed();

    /**
     * In PixelTextures, calling this a second time does nothing.
     */
    void close();

    /**
     * Creates an empty texture with the given size.<br>
     * {@code namespace} is just a name hint.
     */
    @FunctionalInterface
    interface Factory {

        /**
         * The factory in PixelTextures throws if width or height is below 1.
         */
        @NotNull
        PixelTexture create(@NotNull String namespace, int width, int height);

    }

}
