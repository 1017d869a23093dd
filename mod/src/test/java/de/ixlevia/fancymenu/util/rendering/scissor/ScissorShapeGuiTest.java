/*
 * Starts the game and shows a screen whose render pass nests a plain scissor and a scissor turned
 * by 45 degrees. It then checks both the point test and the vertices the GUI renderer produced for
 * a quad drawn under the turned scissor. The screen's extractRenderState records the hits and adds
 * the Quad with the scissor that is active at that moment. The checks after one tick read what
 * that frame left in the GUI renderer. Scissors and the pose matrix are released in the reverse of
 * the order they were set, so both stacks are balanced when the frame ends.
 */
package de.ixlevia.fancymenu.util.rendering.scissor;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinGuiGraphicsExtractor;
import de.ixlevia.fancymenu.util.rendering.GuiScissorUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ScissorShapeGuiTest {

    @Test
    void rotatedScissorClipsAGuiDrawToTheTurnedRectangle() {
        Minecraft minecraft = TestGame.start();
        // This list is filled during the frame, so exactly two entries afterwards show that
        // extractRenderState ran once in the tick.
        List<Boolean> hits = new ArrayList<>();
        minecraft.setScreen(new Screen(Component.literal("scissor")) {
            @Override
            public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                // A 20x20 scissor turned by 45 degrees around its center 50,50, inside a plain one.
                graphics.enableScissor(0, 0, 100, 100);
                // Turns the pose around 50,50: the center is moved to the origin, rotated, and
                // moved back.
                graphics.pose().pushMatrix().translate(50, 50).rotate((float) Math.toRadians(45)).translate(-50, -50);
                // The rectangle is given in the turned space, so on screen it is a diamond with a
                // half diagonal of 10 * sqrt(2), about 14.14.
                graphics.enableScissor(40, 40, 60, 60);
                // The corner of the box around the turned square is outside of it.
                hits.add(graphics.containsPointInScissor(50, 50));
                // 37,37 lies inside the turned square's bounding box of 35.86..64.14, but |37 -
                // 50| + |37 - 50| = 26 is past 14.14.
                hits.add(graphics.containsPointInScissor(37, 37));
                ((IMixinGuiGraphicsExtractor) graphics).get_guiRenderState_FancyMenu().addGuiElement(new Quad(GuiScissorUtil.getActiveScissor(graphics)));
                // The inner scissor is released first, then the pose, then the outer scissor,
                // which is the reverse of how they were set.
                graphics.disableScissor();
                graphics.pose().popMatrix();
                graphics.disableScissor();
            }
        });
        try {
            // The title screen is restored even when the tick throws, so later tests never run on
            // this screen.
            TestGame.runTicks(1);
        } finally {
            minecraft.setScreen(new TitleScreen());
        }
        assertEquals(List.of(true, false), hits);
        // The first draw of the frame is expected to hold the quad's clipped vertices.
        GuiRenderer.Draw draw = minecraft.gameRenderer.getGuiRenderer().getDraws().getFirst();
        ByteBuffer vertices = draw.vertices();
        int vertexSize = draw.drawState().format().getVertexSize();
        assertTrue(draw.drawState().vertexCount() >= 4);
        // Every vertex must lie in the diamond. The limit 14.15 sits just above 10 * sqrt(2) =
        // 14.142 to leave room for float rounding.
        for (int i = 0; i < draw.drawState().vertexCount(); i++) {
            // The position is the first two floats of each vertex, shifted so the rotation center
            // becomes the origin.
            float x = vertices.getFloat(i * vertexSize) - 50;
            float y = vertices.getFloat(i * vertexSize + 4) - 50;
            // Inside the turned square: |x| + |y| up to its half diagonal.
            assertTrue(Math.abs(x) + Math.abs(y) <= 14.15F, x + "," + y);
        }
    }

    /** A white quad over 0,0 - 100,100. */
    private record Quad(@Nullable ScreenRectangle scissorArea) implements GuiElementRenderState {

        @Override
        public void buildVertices(VertexConsumer consumer) {
            // A color of -1 sets every ARGB bit, which gives opaque white. The uv values run from
            // 0 to 1 across the quad.
            consumer.addVertex(0, 0, 0).setUv(0, 0).setColor(-1);
            consumer.addVertex(0, 100, 0).setUv(0, 1).setColor(-1);
            consumer.addVertex(100, 100, 0).setUv(1, 1).setColor(-1);
            consumer.addVertex(100, 0, 0).setUv(1, 0).setColor(-1);
        }

        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI_TEXTURED;
        }

        @Override
        public TextureSetup textureSetup() {
            return null;
        }

        @Override
        public ScreenRectangle bounds() {
            // The bounds cover the whole 100 by 100 quad.
            return new ScreenRectangle(0, 0, 100, 100);
        }

    }

}
