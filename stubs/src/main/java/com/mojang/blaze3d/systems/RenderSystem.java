/*
 * Stand-in for the game's render system: hands out the one render device and sampler cache, and
 * keeps the projection, the model-view stack and the scissor of render type draws.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4fStack;

public final class RenderSystem {

    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    /** x, y, width, height of the scissor of render type draws, or null. */
    private static int[] renderTypeScissor;

    private RenderSystem() {
    }

    /** Draws blend from here on; nothing is drawn here. */
    public static void enableBlend() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrixBuffer;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height) {
        renderTypeScissor = new int[] {x, y, width, height};
    }

    public static void disableScissorForRenderTypeDraws() {
        renderTypeScissor = null;
    }

    public static int[] getScissorForRenderTypeDraws() {
        return renderTypeScissor;
    }

}
