/*
 * Stand-in for the game's render pipeline (shaders and render state a draw uses), known by its
 * location.
 */
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {

    private final Identifier location;

    public RenderPipeline(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() {
        return this.location;
    }

}
