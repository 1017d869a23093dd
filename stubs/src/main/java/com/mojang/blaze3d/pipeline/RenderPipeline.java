/*
 * Stand-in for the game's render pipeline (shaders and render state a draw uses), known by its
 * location; a pipeline compiled from a fragment shader's source keeps that source.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public class RenderPipeline {

    private final Identifier location;
    private final VertexFormat vertexFormat;
    @Nullable
    private final String fragmentShaderSource;

    public RenderPipeline(Identifier location) {
        this(location, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public RenderPipeline(Identifier location, VertexFormat vertexFormat) {
        this(location, vertexFormat, null);
    }

    public RenderPipeline(Identifier location, VertexFormat vertexFormat, @Nullable String fragmentShaderSource) {
        this.location = location;
        this.vertexFormat = vertexFormat;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    /** The source of the fragment shader the pipeline was compiled from, or null for the game's own. */
    @Nullable
    public String getFragmentShaderSource() {
        return this.fragmentShaderSource;
    }

    /** The format of the vertices the pipeline draws. */
    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    public Identifier getLocation() {
        return this.location;
    }

}
