/*
 * Static helpers that draw fills and texture regions at fractional positions by temporarily moving
 * and scaling the pose stack around integer draw calls. They also clamp and replace alpha in ARGB
 * ints. Each draw pushes and pops its own matrix, so the caller's pose is left unchanged.
 */
package de.ixlevia.fancymenu.util.rendering;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3x2fStack;

/**
 * Drawing helpers: fills at float positions and colour math.
 */
public class RenderingUtils {

    /**
     * A filled rectangle from (minX, minY) to (maxX, maxY) at float positions: the pose is moved
     * and scaled so a one-pixel fill covers the area.
     */
    public static void fillF(@NotNull GuiGraphicsExtractor graphics, float minX, float minY, float maxX, float maxY, int color) {
        // The corners are swapped so that reversed bounds still describe the same rectangle.
        if (minX > maxX) {
            float x = minX;
            minX = maxX;
            maxX = x;
        }
        if (minY > maxY) {
            float y = minY;
            minY = maxY;
            maxY = y;
        }
        // An empty area returns here, before the pose is scaled by zero.
        if ((maxX - minX <= 0.0F) || (maxY - minY <= 0.0F)) return;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(minX, minY);
        // For corners (10.5, 20.25) and (30.5, 25.25), the pose is translated by (10.5, 20.25) and
        // scaled by (20, 5), so the unit fill covers 20 x 5 pixels.
        pose.scale(maxX - minX, maxY - minY);
        graphics.fill(0, 0, 1, 1, color);
        // This pop matches the push above, which restores the caller's pose.
        pose.popMatrix();
    }

    /**
     * Draws the region (u, v, width, height) of a textureWidth x textureHeight texture at float
     * positions, tinted with the graphics' colour.
     */
    public static void blitF(@NotNull GuiGraphicsExtractor graphics, @NotNull Identifier texture, float x, float y, float u, float v, float width, float height, float textureWidth, float textureHeight) {
        // The region is drawn at its own size, with uWidth = width. The texture size is rounded to
        // whole pixels, and the tint is whatever colour the graphics currently holds.
        blitF(graphics, RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, width, height, Math.round(textureWidth), Math.round(textureHeight), graphics.getColor());
    }

    /**
     * Draws the region (u, v, uWidth, vHeight) of a textureWidth x textureHeight texture scaled
     * into the area (x, y, width, height) at float positions, tinted with the ARGB colour.
     */
    public static void blitF(@NotNull GuiGraphicsExtractor graphics, @NotNull RenderPipeline pipeline, @NotNull Identifier texture, float x, float y, float u, float v, float width, float height, float uWidth, float vHeight, int textureWidth, int textureHeight, int color) {
        // A zero or negative size in either the target or the source region draws nothing.
        if ((width <= 0.0F) || (height <= 0.0F) || (uWidth <= 0.0F) || (vHeight <= 0.0F)) return;
        // The source region is rounded to whole pixels and kept at least 1, so the scale below
        // never divides by zero.
        int regionWidth = Math.max(1, Math.round(uWidth));
        int regionHeight = Math.max(1, Math.round(vHeight));
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // With width 33.5 and uWidth 32, the region is 32 pixels, scaled by 33.5 / 32, about
        // 1.047.
        pose.scale(width / regionWidth, height / regionHeight);
        // The region is drawn 1:1 at the origin, and the pose scale stretches it to the float
        // target size.
        graphics.blit(pipeline, texture, 0, 0, u, v, regionWidth, regionHeight, regionWidth, regionHeight, textureWidth, textureHeight, color);
        pose.popMatrix();
    }

    /**
     * Resets the colour textured draws are tinted with to opaque white.
     */
    public static void resetShaderColor(@NotNull GuiGraphicsExtractor graphics) {
        // Tint components run from 0.0 to 1.0, so all ones means no tint.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * The depth test is locked by default; elements unlock it while their children draw. GUI
     * draws are layered in the order they are submitted, not by depth, so there is nothing to lock.
     */
    public static void setDepthTestLocked(boolean locked) {
    }

    /** The ARGB colour with its alpha replaced by the given alpha (0 to 255). */
    public static int replaceAlphaInColor(int color, int newAlpha) {
        // Out-of-range alpha is clamped. For example, 300 becomes 255 and -5 becomes 0.
        newAlpha = Math.min(255, Math.max(0, newAlpha));
        // The RGB bits are kept and only the top byte changes.
        return (color & 0x00FFFFFF) | (newAlpha << 24);
    }

    /** The ARGB colour with its alpha replaced by the given alpha (0.0 to 1.0). */
    public static int replaceAlphaInColor(int color, float newAlpha) {
        // The float alpha is clamped to 0 to 1 and scaled. For example, 0.5 gives round(127.5) =
        // 128.
        return replaceAlphaInColor(color, Math.round(Math.min(1.0F, Math.max(0.0F, newAlpha)) * 255.0F));
    }

}
