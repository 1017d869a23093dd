/*
 * Stand-in for the game's screenshot capture: reads the color texture of a render target into a
 * native image, scaled down by an integer factor (each image pixel the average of a block).
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import java.util.function.Consumer;

public class Screenshot {

    /** Hands the captured image to the callback, which then owns (and closes) it. */
    public static void takeScreenshot(RenderTarget target, int downscaleFactor, Consumer<NativeImage> callback) {
        GpuTexture texture = target.getColorTexture();
        if (texture == null) {
            throw new IllegalStateException("Tried to capture screenshot of an incomplete framebuffer");
        }
        int factor = Math.max(1, downscaleFactor);
        int width = texture.getWidth(0);
        int height = texture.getHeight(0);
        byte[] texels = texture.texels();
        NativeImage image = new NativeImage(width / factor, height / factor, false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int[] sum = new int[4];
                for (int dy = 0; dy < factor; dy++) {
                    for (int dx = 0; dx < factor; dx++) {
                        int index = (((y * factor + dy) * width) + (x * factor + dx)) * 4;
                        for (int channel = 0; channel < 4; channel++) {
                            sum[channel] += texels[index + channel] & 0xFF;
                        }
                    }
                }
                int count = factor * factor;
                // The screen has no transparency, so the captured image is opaque.
                image.setPixel(x, y, 0xFF000000 | ((sum[0] / count) << 16) | ((sum[1] / count) << 8) | (sum[2] / count));
            }
        }
        // The callback runs before this method returns, unlike the game, whose capture copies the
        // texture into a GPU buffer and calls back only once that copy has finished.
        callback.accept(image);
    }

}
