/*
 * Defers drawing of a 3D JSON model in the GUI until the GUI render phase runs, then performs it
 * under its own orthographic projection. submit records the on-screen bounds, the scissor active
 * at submit time and the draw callback as a RenderState element, placed between two stratum
 * switches. When that element executes, draw converts the scissor to render-target pixels, sets up
 * projection, model-view and depth state, runs the callback and restores the previous state. The
 * projection buffer is created lazily, shared across draws and released by close.
 */
package de.ixlevia.fancymenu.customization.element.elements.jsonmodel;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinGuiGraphicsExtractor;
import de.ixlevia.fancymenu.util.rendering.GuiRenderPhaseAction;
import de.ixlevia.fancymenu.util.rendering.GuiScissorUtil;
import de.ixlevia.fancymenu.util.window.WindowHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fStack;

public final class JsonModelGuiDraw {

    /**
     * Near and far planes of the orthographic projection, symmetric around zero so models can
     * extend toward and away from the viewer.
     */
    private static final float DEPTH_RANGE = 10000.0F;
    private static final Projection PROJECTION = new Projection();
    /**
     * Scratch rectangle in render-target pixels as x, y, width, height. updateTargetScissor writes
     * it only when it returns true, and draw reads it right after.
     */
    private static final int[] TARGET_SCISSOR = new int[4];
    /**
     * Created on the first draw and released by close. A later draw creates it again.
     */
    private static @Nullable ProjectionMatrixBuffer projectionBuffer;

    private JsonModelGuiDraw() {
    }

    static void submit(@NotNull GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final @NotNull Runnable draw) {

        // Bounds pass through the current pose so the recorded area matches where the model
        // actually appears on screen.
        ScreenRectangle bounds = new ScreenRectangle(x, y, width, height).transformAxisAligned(graphics.pose());
        GuiRenderState guiRenderState = ((IMixinGuiGraphicsExtractor)graphics).get_guiRenderState_FancyMenu();
        // Advancing the stratum before and after puts the model element in a stratum separate from
        // elements added around it.
        guiRenderState.nextStratum();
        guiRenderState.addGuiElement(new RenderState(bounds, GuiScissorUtil.getActiveScissor(graphics), draw));
        guiRenderState.nextStratum();

    }

    public static void close() {

        if (projectionBuffer != null) {
            projectionBuffer.close();
            projectionBuffer = null;
        }

    }

    private static void draw(@Nullable ScreenRectangle scissor, @NotNull Runnable draw) {

        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        double guiScale = WindowHandler.getGuiScale();
        // A null scissor means no clipping. A scissor that clips to nothing skips all setup and
        // the draw entirely.
        if ((scissor == null) || updateTargetScissor(scissor, guiScale, target.width, target.height)) {
            if (projectionBuffer == null) {
                projectionBuffer = new ProjectionMatrixBuffer("FancyMenu JSON model");
            }

            // Keep the 3D model aligned with the GUI scale used by the rest of the customization UI.
            PROJECTION.setupOrtho(-DEPTH_RANGE, DEPTH_RANGE, (float)(target.width / guiScale), (float)(target.height / guiScale), true);

            // The previous projection is saved here and restored in the finally block. If none was
            // set, the model projection stays in place.
            GpuBufferSlice previousProjection = RenderSystem.getProjectionMatrixBuffer();
            ProjectionType previousProjectionType = RenderSystem.getProjectionType();
            RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(PROJECTION), ProjectionType.ORTHOGRAPHIC);

            Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
            modelViewStack.pushMatrix();
            // Identity keeps GUI pose transforms out of the model view. The callback supplies its
            // own placement.
            modelViewStack.identity();

            // 3D geometry needs a cleared depth buffer per JSON model.
            RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(target.getDepthTexture(), 0.0D);

            if (scissor != null) {
                RenderSystem.enableScissorForRenderTypeDraws(TARGET_SCISSOR[0], TARGET_SCISSOR[1], TARGET_SCISSOR[2], TARGET_SCISSOR[3]);
            }
            try {
                draw.run();
            } finally {
                if (scissor != null) {
                    RenderSystem.disableScissorForRenderTypeDraws();
                }
                modelViewStack.popMatrix();
                if (previousProjection != null) {
                    RenderSystem.setProjectionMatrix(previousProjection, previousProjectionType);
                }
            }
        }

    }

    private static boolean updateTargetScissor(@NotNull ScreenRectangle scissor, double guiScale, int targetWidth, int targetHeight) {

        // Example: scissor (10,20)-(110,70), scale 2, target 800x600 gives left 20, top 40, right
        // 220, bottom 140. This yields x 20, y 600-140=460, width 200, height 100.
        int left = Math.max(0, (int)Math.round(scissor.left() * guiScale));
        int top = Math.max(0, (int)Math.round(scissor.top() * guiScale));
        int right = Math.min(targetWidth, (int)Math.round(scissor.right() * guiScale));
        int bottom = Math.min(targetHeight, (int)Math.round(scissor.bottom() * guiScale));
        // An empty or inverted rectangle after clamping to the target reports false, so draw skips
        // the model.
        if ((right <= left) || (bottom <= top)) {
            return false;
        }

        TARGET_SCISSOR[0] = left;
        // The target's y axis starts at the bottom, so the GUI bottom edge is flipped to find the
        // scissor origin.
        TARGET_SCISSOR[1] = targetHeight - bottom;
        TARGET_SCISSOR[2] = right - left;
        TARGET_SCISSOR[3] = bottom - top;
        return true;

    }

    private record RenderState(@NotNull ScreenRectangle bounds, @Nullable ScreenRectangle scissor, @NotNull Runnable draw) implements GuiRenderPhaseAction {

        @Override
        public void executeRender_FancyMenu() {
            // The render phase calls this, so the scissor captured at submit time applies here,
            // not the one active at render time.
            JsonModelGuiDraw.draw(this.scissor, this.draw);
        }

    }

}
