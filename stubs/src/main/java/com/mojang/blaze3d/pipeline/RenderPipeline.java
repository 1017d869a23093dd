/*
 * Stand-in for the game's render pipeline (shaders and render state a draw uses). Every pipeline
 * here draws GUI quads (position, texture coordinates, colour); a pipeline compiled from a fragment
 * shader's source keeps that source.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.jetbrains.annotations.Nullable;

public class RenderPipeline {

    @Nullable
    private final String fragmentShaderSource;

    public RenderPipeline(@Nullable String fragmentShaderSource) {
        this.fragmentShaderSource = fragmentShaderSource;
    }

    /** The source of the fragment shader the pipeline was compiled from, or null for the game's own. */
    @Nullable
    public String getFragmentShaderSource() {
        return this.fragmentShaderSource;
    }

    /** The format of the vertices the pipeline draws. */
    public VertexFormat getVertexFormat() {
        // Fixed in this stub; the game's pipeline gives the vertex format it was built with.
        return DefaultVertexFormat.POSITION_TEX_COLOR;
    }

}
