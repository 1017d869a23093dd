/*
 * Stand-in for the game's renderer: it owns the main render target, sized like the window.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {

    private final RenderTarget mainRenderTarget;

    public GameRenderer(int width, int height) {
        this.mainRenderTarget = new RenderTarget("Main", width, height, true);
    }

    public RenderTarget mainRenderTarget() {
        return this.mainRenderTarget;
    }

}
