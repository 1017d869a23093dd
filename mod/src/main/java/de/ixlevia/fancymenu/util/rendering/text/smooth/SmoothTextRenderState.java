/*
 * Turns one batch of a smooth-text mesh into a GUI element the renderer can draw later. The
 * constructor copies the batch's quads and colors, trimmed to its quad count, and works out screen
 * bounds from the batch's local min/max, the pose and the scissor area. At draw time,
 * buildVertices expands each stored quad into four pose-transformed vertices for the textured GUI
 * pipeline. Because everything is copied up front, the mesh can reset and refill its batches right
 * away without changing a state already created.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * GUI render state for one atlas-page batch of a {@link SmoothTextMesh}.
 * Holds a copy of the quad data plus the bounds and scissor area captured
 * at creation, so it does not depend on the batch being reused afterwards.
 */
final class SmoothTextRenderState implements GuiElementRenderState {

    private final Matrix3x2f pose;
    private final TextureSetup textureSetup;
    private final float[] quads;
    private final int[] colors;
    private final int quadCount;
    @Nullable private final ScreenRectangle scissorArea;
    @Nullable private final ScreenRectangle bounds;

    SmoothTextRenderState(@NotNull Matrix3x2f pose,
                          @NotNull SmoothTextMesh.Batch batch,
                          @NotNull TextureSetup textureSetup,
                          @Nullable ScreenRectangle scissorArea) {
        this.pose = pose;
        this.textureSetup = textureSetup;
        this.quadCount = batch.quadCount;
        // Copies only the used part, quadCount times FLOATS_PER_QUAD, because the batch arrays are
        // larger and keep being rewritten when the mesh is rebuilt.
        this.quads = Arrays.copyOf(batch.quads, batch.quadCount * SmoothTextMesh.FLOATS_PER_QUAD);
        this.colors = Arrays.copyOf(batch.colors, batch.quadCount);
        this.scissorArea = scissorArea;
        // Bounds use the batch's min/max as they are now; they are not recomputed later.
        this.bounds = computeBounds(batch, pose, scissorArea);
    }

    @Override
    public void buildVertices(@NotNull VertexConsumer consumer) {
        for (int i = 0; i < this.quadCount; i++) {
            int offset = i * SmoothTextMesh.FLOATS_PER_QUAD;
            float x0 = this.quads[offset];
            float y0 = this.quads[offset + 1];
            float x1 = this.quads[offset + 2];
            float y1 = this.quads[offset + 3];
            float u0 = this.quads[offset + 4];
            float v0 = this.quads[offset + 5];
            float u1 = this.quads[offset + 6];
            float v1 = this.quads[offset + 7];
            int color = this.colors[i];

            // The corners go top-left, bottom-left, bottom-right, top-right. All four share the
            // quad's color and UVs from the same (u0,v0)-(u1,v1) rectangle.
            consumer.addVertexWith2DPose(this.pose, x0, y0).setUv(u0, v0).setColor(color);
            consumer.addVertexWith2DPose(this.pose, x0, y1).setUv(u0, v1).setColor(color);
            consumer.addVertexWith2DPose(this.pose, x1, y1).setUv(u1, v1).setColor(color);
            consumer.addVertexWith2DPose(this.pose, x1, y0).setUv(u1, v0).setColor(color);
        }
    }

    @Override
    public @NotNull RenderPipeline pipeline() {
        return RenderPipelines.GUI_TEXTURED;
    }

    @Override
    public @NotNull TextureSetup textureSetup() {
        return this.textureSetup;
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        return this.scissorArea;
    }

    @Override
    public @Nullable ScreenRectangle bounds() {
        return this.bounds;
    }

    @Nullable
    private static ScreenRectangle computeBounds(@NotNull SmoothTextMesh.Batch batch,
                                                 @NotNull Matrix3x2f pose,
                                                 @Nullable ScreenRectangle scissorArea) {
        // Floor and ceil widen fractional local bounds outward to whole units, e.g. minX 2.3 and
        // maxX 7.1 give x 2 and width 8 - 2 = 6.
        int x = (int) Math.floor(batch.minX);
        int y = (int) Math.floor(batch.minY);
        int width = (int) Math.ceil(batch.maxX) - x;
        int height = (int) Math.ceil(batch.maxY) - y;
        // A zero or negative extent yields no bounds at all.
        if (width <= 0 || height <= 0) return null;
        // Maps the local box through the pose to screen space, then clips it to the scissor area
        // when one is set.
        ScreenRectangle bounds = new ScreenRectangle(x, y, width, height).transformMaxBounds(pose);
        return scissorArea != null ? scissorArea.intersection(bounds) : bounds;
    }

}
