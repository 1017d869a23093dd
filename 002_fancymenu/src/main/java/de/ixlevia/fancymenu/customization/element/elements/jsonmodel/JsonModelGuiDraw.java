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

/**
 * Draws the 3D model as its own GUI element, in a separate stratum, so it is rendered in
 * order with the other GUI elements.
 */
public final class JsonModelGuiDraw {

    //Near and far plane distance of the orthographic projection, in GUI units.
    private static final float DEPTH_RANGE = 10000.0F;

    private static final Projection PROJECTION = new Projection();
    /**
     * Scratch rectangle written by updateTargetScissor and read right after in draw: x, y, width,
     * height in render target pixels, origin bottom-left.
     */
    private static final int[] TARGET_SCISSOR = new int[4];
    private static @Nullable ProjectionMatrixBuffer projectionBuffer;

    private JsonModelGuiDraw() {
    }

    static void submit(@NotNull GuiGraphicsExtractor graphics, int x, int y, int width, int height, @NotNull Runnable draw) {
        // Bounds are moved through the current pose so they sit in screen space like other GUI
        // elements.
        ScreenRectangle bounds = new ScreenRectangle(x, y, width, height).transformAxisAligned(graphics.pose());
        GuiRenderState renderState = ((IMixinGuiGraphicsExtractor) graphics).get_guiRenderState_FancyMenu();
        // A new stratum before and after the model: elements submitted earlier are drawn beneath
        // it, later ones above it.
        renderState.nextStratum();
        renderState.addGuiElement(new RenderState(bounds, GuiScissorUtil.getActiveScissor(graphics), draw));
        renderState.nextStratum();
    }

    /**
     * Destroys the projection buffer. It is lazily rebuilt on the next draw.
     */
    public static void close() {
        if (projectionBuffer != null) {
            projectionBuffer.close();
            projectionBuffer = null;
        }
    }

    private static void draw(@Nullable ScreenRectangle scissor, @NotNull Runnable draw) {
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        double guiScale = WindowHandler.getGuiScale();

        // A scissor fully outside the target means nothing is visible, so return before any
        // renderer state is touched.
        if (scissor != null && !updateTargetScissor(scissor, guiScale, target.width, target.height)) {
            return;
        }

        if (projectionBuffer == null) {
            projectionBuffer = new ProjectionMatrixBuffer("FancyMenu JSON model");
        }

        // Orthographic projection covering the whole render target in GUI units.
        PROJECTION.setupOrtho(-DEPTH_RANGE, DEPTH_RANGE, (float) (target.width / guiScale), (float) (target.height / guiScale), true);

        // Everything below sets renderer state, so put all of it back: a leaked identity
        // model-view stack or a wrong projection breaks every GUI element drawn afterwards.
        GpuBufferSlice previousProjection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType previousProjectionType = RenderSystem.getProjectionType();
        RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(PROJECTION), ProjectionType.ORTHOGRAPHIC);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();

        // Fresh depth: model geometry must depth-test against itself only, or parts occlude each
        // other in the wrong order.
        RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(target.getDepthTexture(), 1.0D);

        if (scissor != null) {
            RenderSystem.enableScissorForRenderTypeDraws(TARGET_SCISSOR[0], TARGET_SCISSOR[1], TARGET_SCISSOR[2], TARGET_SCISSOR[3]);
        }
        try {
            draw.run();
        } finally {
            // Undo in reverse order of setup, also when the draw throws.
            if (scissor != null) {
                RenderSystem.disableScissorForRenderTypeDraws();
            }
            modelView.popMatrix();
            if (previousProjection != null) {
                RenderSystem.setProjectionMatrix(previousProjection, previousProjectionType);
            }
        }
    }

    /**
     * Maps the GUI scissor to main render target pixels, bottom-left origin. Clamps to the
     * target and returns false when nothing is left to draw.
     */
    private static boolean updateTargetScissor(@NotNull ScreenRectangle scissor, double guiScale, int targetWidth, int targetHeight) {
        // Round GUI units to the nearest pixel, then clamp to the target so the scissor never
        // leaves it.
        int left = Math.max(0, (int) Math.round(scissor.left() * guiScale));
        int top = Math.max(0, (int) Math.round(scissor.top() * guiScale));
        int right = Math.min(targetWidth, (int) Math.round(scissor.right() * guiScale));
        int bottom = Math.min(targetHeight, (int) Math.round(scissor.bottom() * guiScale));
        if (right <= left || bottom <= top) {
            return false;
        }
        TARGET_SCISSOR[0] = left;
        // Flip to bottom-left origin. Example: height 1080, scale 2, GUI top 10 and bottom 110
        // give pixels 20 and 220, so y = 1080 - 220 = 860 and height 200.
        TARGET_SCISSOR[1] = targetHeight - bottom;
        TARGET_SCISSOR[2] = right - left;
        TARGET_SCISSOR[3] = bottom - top;
        return true;
    }

    private record RenderState(
            @NotNull ScreenRectangle bounds,
            @Nullable ScreenRectangle scissor,
            @NotNull Runnable draw
    ) implements GuiRenderPhaseAction {
        @Override
        public void executeRender_FancyMenu() {
            // Runs in the render phase, after the GUI for the frame was collected, so the draw
            // must not rely on state from submit time.
            JsonModelGuiDraw.draw(this.scissor, this.draw);
        }
    }
}
