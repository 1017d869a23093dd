/*
 * Keeps a square RGBA texture on the GPU, into which glyph pixels are written rectangle by
 * rectangle, together with a render type that draws from it. The constructor creates the texture,
 * sets its parameters, clears it, and then builds the render type: its setup callback binds this
 * texture and turns on separate alpha blending, and its teardown callback restores default
 * blending. upload copies a sub-rectangle from a native buffer, and clear reuses upload for the
 * whole area. close releases the texture id, and nothing may use the object after that.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_757;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.system.MemoryUtil;

final class SmoothGlyphTexture implements AutoCloseable {

    /**
     * Written as a little-endian int, so each texel's bytes are FF FF FF 00: red, green and blue
     * are 255 and alpha is 0.
     */
    private static final int CLEAR_COLOR_RGBA = 0x00FFFFFF;

    private final int textureId;
    private final class_1921 renderType;
    private final int size;

    SmoothGlyphTexture(@NotNull String debugName, int size) {
        RenderSystem.assertOnRenderThreadOrInit();
        this.size = size;
        this.textureId = TextureUtil.generateTextureId();
        TextureUtil.prepareImage(this.textureId, size, size);
        GlStateManager._texParameter(3553, 10241, 9729);
        GlStateManager._texParameter(3553, 10240, 9729);
        GlStateManager._texParameter(3553, 10242, 33071);
        GlStateManager._texParameter(3553, 10243, 33071);
        // Fill the whole new atlas with transparent white so no texel is left uninitialized.
        this.clear();

        // The lambda captures this local int rather than reading the field through this.
        int textureId = this.textureId;
        this.renderType = new class_1921(
                debugName,
                class_290.field_1575,
                class_293.class_5596.field_27382,
                256,
                false,
                false,
                () -> {
                    RenderSystem.setShader(class_757::method_34543);
                    RenderSystem.setShaderTexture(0, textureId);
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.class_4535.SRC_ALPHA,
                            GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.class_4535.ONE,
                            GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA
                    );
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }
        ) {
        };
    }

    /**
     * Returns the driver's largest texture side, an upper bound for the size passed to the
     * constructor.
     */
    static int maxSize() {
        return RenderSystem.maxSupportedTextureSize();
    }

    void clear() {
        // Needs size * size * 4 bytes of off-heap memory, so size 512 needs 1,048,576 bytes; the
        // finally block frees it even if upload throws.
        ByteBuffer pixels = MemoryUtil.memAlloc(this.size * this.size * 4).order(ByteOrder.LITTLE_ENDIAN);
        try {
            for (int i = 0; i < this.size * this.size; i++) {
                pixels.putInt(i * 4, CLEAR_COLOR_RGBA);
            }
            this.upload(pixels, 0, 0, this.size, this.size);
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    void upload(@NotNull ByteBuffer rgba, int x, int y, int width, int height) {
        RenderSystem.assertOnRenderThreadOrInit();
        GlStateManager._bindTexture(this.textureId);
        // Pixel-store state is reset before each upload so that settings left by other code do not
        // change how the buffer is read.
        GlStateManager._pixelStore(3314, 0);
        GlStateManager._pixelStore(3316, 0);
        GlStateManager._pixelStore(3315, 0);
        GlStateManager._pixelStore(3317, 4);
        // Reads from the buffer's current position, so rgba must hold width * height * 4 tightly
        // packed bytes from there.
        GlStateManager._texSubImage2D(3553, 0, x, y, width, height, 6408, 5121, MemoryUtil.memAddress(rgba));
    }

    @NotNull
    class_1921 renderType() {
        return this.renderType;
    }

    @Override
    public void close() {
        TextureUtil.releaseTextureId(this.textureId);
    }
}
