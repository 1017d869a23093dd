/*
 * Stand-in for the game's renderer: it owns the main render target, sized like the window, and
 * the GUI renderer.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.render.GuiRenderer;

public class GameRenderer {

    private final RenderTarget mainRenderTarget;
    private final GuiRenderer guiRenderer = new GuiRenderer();

    public GameRenderer(int width, int height) {
        this.mainRenderTarget = new RenderTarget("Main", width, height);
    }

    public GuiRenderer getGuiRenderer() {
        return this.guiRenderer;
    }

    public RenderTarget mainRenderTarget() {
        return this.mainRenderTarget;
    }

}
