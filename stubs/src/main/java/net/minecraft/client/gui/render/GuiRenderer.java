/*
 * Stand-in for the game's GUI renderer: builds the elements a frame submitted into meshes, one
 * element after the other, in the vertex format of its pipeline. No GPU: each mesh is kept as a
 * Draw (pipeline, textures, vertex bytes) until the next frame.
 */
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GuiRenderer {

    private final ByteBufferBuilder byteBufferBuilder = new ByteBufferBuilder(65536);
    private final List<Draw> draws = new ArrayList<>();

    public void render(GuiRenderState renderState) {
        this.draws.clear();
        renderState.forEachElement(this::draw);
    }

    private void draw(GuiElementRenderState element) {
        // One mesh per element, and scissorArea is never read, unlike the game, which merges
        // consecutive elements with the same pipeline, textures and scissor into one draw.
        BufferBuilder builder = new BufferBuilder(this.byteBufferBuilder, VertexFormat.Mode.QUADS, element.pipeline().getVertexFormat());
        element.buildVertices(builder);
        try (MeshData mesh = builder.build()) {
            if (mesh != null) {
                ByteBuffer vertices = mesh.vertexBuffer();
                ByteBuffer copy = ByteBuffer.allocate(vertices.remaining()).order(ByteOrder.nativeOrder()).put(vertices).flip();
                this.draws.add(new Draw(element.pipeline(), element.textureSetup(), mesh.drawState(), copy));
            }
        }
    }

    /** What the last frame drew, in order. */
    public List<Draw> getDraws() {
        return this.draws;
    }

    public record Draw(RenderPipeline pipeline, TextureSetup textureSetup, MeshData.DrawState drawState, ByteBuffer vertices) {
    }

}
