/*
 * Stand-in for the game's render pipeline (shaders and render state a draw uses), known by its
 * location.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.Identifier;

public class RenderPipeline {

    private final Identifier location;
    private final VertexFormat vertexFormat;

    public RenderPipeline(Identifier location) {
        this(location, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public RenderPipeline(Identifier location, VertexFormat vertexFormat) {
        this.location = location;
        this.vertexFormat = vertexFormat;
    }

    /** The format of the vertices the pipeline draws. */
    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    public Identifier getLocation() {
        return this.location;
    }

}
