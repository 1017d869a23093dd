/*
 * Marks a GUI render state that contributes no geometry of its own. Implementers supply only
 * executeRender_FancyMenu. The defaults below fill in the element-state contract with an empty
 * vertex build, a fixed pipeline and no texture or scissor.
 */
package de.ixlevia.fancymenu.util.rendering;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import org.jetbrains.annotations.Nullable;

/**
 * A GUI element render state that builds no vertices: the GUI renderer runs
 * {@link #executeRender_FancyMenu()} at the element's place in the frame instead, for drawing that
 * doesn't fit the GUI's quads (3D models, ...).
 */
public interface GuiRenderPhaseAction extends GuiElementRenderState {

    /** Draws, at the element's place in the GUI frame. */
    void executeRender_FancyMenu();

    /**
     * This deliberately adds no vertices, so the element draws nothing through the GUI's vertex
     * batch.
     */
    @Override
    default void buildVertices(VertexConsumer consumer) {
    }

    @Override
    default RenderPipeline pipeline() {
        // A pipeline must still be returned to meet the contract, even though no vertices use it.
        return RenderPipelines.GUI_TEXTURED;
    }

    @Override
    @Nullable
    default TextureSetup textureSetup() {
        // No texture is bound for this element.
        return null;
    }

    @Override
    @Nullable
    default ScreenRectangle scissorArea() {
        // Returning null attaches no scissor area to this element's state.
        return null;
    }

}
