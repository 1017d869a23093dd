/*
 * Stand-in for the game's built-in render pipelines.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {

    /** GUI quads sampling one texture, tinted by the vertex colour. */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(null);

    private RenderPipelines() {
    }

}
