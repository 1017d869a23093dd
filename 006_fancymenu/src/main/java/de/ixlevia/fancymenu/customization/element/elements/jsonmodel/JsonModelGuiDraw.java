/*
 * Queues a deferred draw of a model into the GUI render state and, when that entry executes, runs
 * the supplied callback under its own render setup. The setup uses a projection taken from a
 * lazily created shared buffer, an identity model-view matrix, a cleared depth buffer and an
 * optional scissor in target pixels. The caller's projection and model-view matrix are put back
 * afterwards. The projection buffer persists across draws until close() releases it. The next draw
 * then creates a new one.
 */
package de.ixlevia.fancymenu.customization.element.elements.jsonmodel;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinGuiGraphics;
import de.ixlevia.fancymenu.util.rendering.GuiRenderPhaseAction;
import de.ixlevia.fancymenu.util.rendering.GuiScissorUtil;
import de.ixlevia.fancymenu.util.window.WindowHandler;

import net.minecraft.class_10366;
import net.minecraft.class_11278;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8030;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fStack;

public final class JsonModelGuiDraw {

    /**
     * Passed as both the negative and the positive depth bound when the projection buffer is
     * created.
     */
    private static final float DEPTH_RANGE = 10_000.0F;
    /**
     * Shared scratch space, written by updateTargetScissor and read straight afterwards in draw.
     * It holds x, y measured from the bottom, width and height, in target pixels.
     */
    private static final int[] TARGET_SCISSOR = new int[4];

    @Nullable
    private static class_11278 projectionBuffer;

    private JsonModelGuiDraw() {
    }

    /**
     * Drawing is deferred: the RenderState captures the scissor active at submit time, so that
     * clip applies when the entry later runs.
     */
    static void submit(@NotNull class_332 graphics, int x, int y, int width, int height, @NotNull Runnable draw) {
        class_8030 bounds = new class_8030(x, y, width, height).method_71523(graphics.method_51448());

        graphics.method_71048();
        ((IMixinGuiGraphics) graphics).get_guiRenderState_FancyMenu().method_70919(new RenderState(bounds, GuiScissorUtil.getActiveScissor(graphics), draw));
        graphics.method_71048();
    }

    /**
     * Nulling the field makes a repeat call do nothing and lets the next draw create a fresh
     * buffer.
     */
    public static void close() {
        if (projectionBuffer != null) {
            projectionBuffer.close();
            projectionBuffer = null;
        }
    }

    private static void draw(@Nullable class_8030 scissor, @NotNull Runnable draw) {
        class_276 target = class_310.method_1551().method_1522();
        double guiScale = WindowHandler.getGuiScale();
        // Bailing out before any state is changed means nothing has to be restored when the clip
        // area is empty.
        if (scissor != null && !updateTargetScissor(scissor, guiScale, target.field_1482, target.field_1481)) {
            return;
        }
        if (projectionBuffer == null) {
            projectionBuffer = new class_11278("FancyMenu JSON model", -DEPTH_RANGE, DEPTH_RANGE, true);
        }

        GpuBufferSlice previousProjection = RenderSystem.getProjectionMatrixBuffer();
        class_10366 previousProjectionType = RenderSystem.getProjectionType();
        // The size is the target size divided by the GUI scale, e.g. a 1920x1080 target at scale 2
        // gives 960x540.
        RenderSystem.setProjectionMatrix(projectionBuffer.method_71092((float) (target.field_1482 / guiScale), (float) (target.field_1481 / guiScale)), class_10366.field_54954);

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // Pushed and then reset so the callback starts from identity; the pop in the finally block
        // restores the caller's matrix even if the callback throws.
        modelView.pushMatrix();
        modelView.identity();

        // Clear the depth buffer so the model is not occluded by earlier GUI geometry.
        RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(target.method_30278(), 1.0D);

        if (scissor != null) {
            RenderSystem.enableScissorForRenderTypeDraws(
                    TARGET_SCISSOR[0],
                    TARGET_SCISSOR[1],
                    TARGET_SCISSOR[2],
                    TARGET_SCISSOR[3]);
        }
        try {
            draw.run();
        } finally {
            if (scissor != null) {
                RenderSystem.disableScissorForRenderTypeDraws();
            }
            modelView.popMatrix();
            // When no projection was set before, nothing is restored and this one stays active.
            if (previousProjection != null) {
                RenderSystem.setProjectionMatrix(previousProjection, previousProjectionType);
            }
        }
    }

    /**
     * Converts GUI edges to clamped target pixels and returns false when nothing remains. Example:
     * edges 10, 20, 110, 70 at scale 2 with a target height of 1080 become 20, 40, 220, 140 and
     * are stored as [20, 940, 200, 100].
     */
    private static boolean updateTargetScissor(@NotNull class_8030 scissor, double guiScale, int targetWidth, int targetHeight) {
        int left = Math.max(0, (int) Math.round(scissor.method_49620() * guiScale));
        int top = Math.max(0, (int) Math.round(scissor.method_49618() * guiScale));
        int right = Math.min(targetWidth, (int) Math.round(scissor.method_49621() * guiScale));
        int bottom = Math.min(targetHeight, (int) Math.round(scissor.method_49619() * guiScale));
        if (right <= left || bottom <= top) {
            return false;
        }

        // Scissor y is measured from the bottom of the render target
        TARGET_SCISSOR[0] = left;
        TARGET_SCISSOR[1] = targetHeight - bottom;
        TARGET_SCISSOR[2] = right - left;
        TARGET_SCISSOR[3] = bottom - top;
        return true;
    }

    /**
     * Entry held by the GUI render state: comp_4274 reports the transformed bounds, and executing
     * it forwards to draw.
     */
    private record RenderState(@NotNull class_8030 bounds, @Nullable class_8030 scissor, @NotNull Runnable draw)
            implements GuiRenderPhaseAction {

        @Override
        public void executeRender_FancyMenu() {
            JsonModelGuiDraw.draw(this.scissor, this.draw);
        }

        @NotNull
        public class_8030 comp_4274() {
            return this.bounds;
        }
    }
}
