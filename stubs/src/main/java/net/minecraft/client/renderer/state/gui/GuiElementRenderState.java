/*
 * Stand-in for the game's GUI element render state: one piece of GUI drawing that a screen
 * submits in a frame; the GUI renderer later draws it from its vertices, pipeline and textures.
 */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import org.jetbrains.annotations.Nullable;

public interface GuiElementRenderState {

    void buildVertices(VertexConsumer consumer);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The area drawing is clipped to, or null for none. */
    @Nullable
    ScreenRectangle scissorArea();

    /** The screen area the element covers, or null when nothing of it can be seen. */
    @Nullable
    ScreenRectangle bounds();

}
