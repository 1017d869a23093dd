/*
 * Submits a JSON model draw through JsonModelGuiDraw into a GuiGraphicsExtractor with a translated
 * pose and a scissor, then renders the collected GuiRenderState with the game's GUI renderer. The
 * draw callback records the projection type, the scissor and where the projection maps the far GUI
 * corner. Afterwards the test checks that the marker projection set before rendering is back and
 * that no scissor is left. The finally block resets the GUI scale to 1 and closes
 * JsonModelGuiDraw.
 */
package de.ixlevia.fancymenu.customization.element.elements.jsonmodel;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinGuiGraphicsExtractor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JsonModelGuiDrawTest {

    @Test
    void modelIsSubmittedInItsOwnStratumAndDrawnWithAGuiScaledProjectionAndScissor() {
        Minecraft minecraft = TestGame.start();
        // At scale 2, the 640x360 GUI is a 1280x720 target, which the scissor numbers below rely
        // on.
        minecraft.getWindow().setGuiScale(2.0);
        try {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
            graphics.pose().translate(5, 5);
            graphics.enableScissor(10, 10, 60, 40);
            List<Object> seen = new ArrayList<>();
            // The model box is at (20, 20) and 30x30; the callback's records are read only after
            // the state is rendered.
            JsonModelGuiDraw.submit(graphics, 20, 20, 30, 30, () -> {
                seen.add(RenderSystem.getProjectionType());
                seen.add(RenderSystem.getScissorForRenderTypeDraws().clone());
                // The GUI's bottom-right corner (640, 360) must land on clip coordinates (1, -1),
                // the result of a GUI-sized orthographic projection.
                Vector3f corner = new Matrix4f(RenderSystem.getProjectionMatrixBuffer().matrix()).transformPosition(new Vector3f(640, 360, 0));
                seen.add(Math.round(corner.x) + "," + Math.round(corner.y));
            });
            GuiRenderState state = ((IMixinGuiGraphicsExtractor) graphics).get_guiRenderState_FancyMenu();
            List<Integer> strata = new ArrayList<>();
            state.forEachStratum(stratum -> strata.add(stratum.size()));
            // Three strata, with the model alone in the middle one.
            assertEquals(List.of(0, 1, 0), strata);
            List<GuiElementRenderState> elements = new ArrayList<>();
            state.forEachElement(elements::add);
            // The box (20, 20) is shifted by the pose's (5, 5).
            assertEquals(new ScreenRectangle(25, 25, 30, 30), elements.getFirst().bounds());

            // An identity matrix with a perspective type is set as a marker, so the test can check
            // that rendering restores exactly this buffer and type.
            GpuBufferSlice before = new GpuBufferSlice(new Matrix4f());
            RenderSystem.setProjectionMatrix(before, ProjectionType.PERSPECTIVE);
            minecraft.gameRenderer.getGuiRenderer().render(state);
            assertTrue(minecraft.gameRenderer.getGuiRenderer().getDraws().isEmpty(), "the model builds no GUI mesh");
            assertEquals(ProjectionType.ORTHOGRAPHIC, seen.get(0));
            // GUI (10, 10)-(60, 40) moved by the pose to (15, 15)-(65, 45), at scale 2 on a 720 pixel high
            // target, y counted from the bottom.
            assertArrayEquals(new int[] {30, 630, 100, 60}, (int[]) seen.get(1));
            assertEquals("1,-1", seen.get(2));
            assertSame(before, RenderSystem.getProjectionMatrixBuffer());
            assertEquals(ProjectionType.PERSPECTIVE, RenderSystem.getProjectionType());
            assertNull(RenderSystem.getScissorForRenderTypeDraws());
        } finally {
            minecraft.getWindow().setGuiScale(1.0);
            JsonModelGuiDraw.close();
        }
    }

}
