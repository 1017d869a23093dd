/*
 * Exercises the scroll area element end to end. A layout file holding an area and three 60 x 60
 * recording children is written, loaded onto the current screen, and then arranged, clipped and
 * scrolled by real mouse and key input sent through the game's handlers. A second test builds an
 * area directly and checks its start position, its page snapping, and how its position survives
 * serialization and is reset when the screen opens. The recording element notes the scissor that
 * is active when it renders, which lets the first test see the clipping, and the placeholder
 * helper reads the first test's area through the text parser.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaLayoutMode;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollSnapMode;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollStartPosition;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.util.rendering.GuiScissorUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ScrollAreaElementTest {

    @Test
    void scrollAreaFromALayoutIsArrangedClippedAndScrolledByWheelKeysBarAndDrift() throws Exception {
        Minecraft minecraft = TestGame.start();
        // Registering the recording builder lets the layout loader rebuild the children from their
        // serialized form under "test_recording"; the second test builds its area directly and
        // does not depend on this.
        ElementRegistry.register(RecordingElement.BUILDER);
        ScrollAreaElementBuilder builder = (ScrollAreaElementBuilder) ElementRegistry.getBuilder("scroll_area");
        // This area is only a template: it is serialized into the layout, and the instance under
        // test is the one the layer builds when the layout loads.
        ScrollAreaElement saved = builder.buildDefaultInstance();
        saved.setInstanceIdentifier("test_area");
        saved.posOffsetX = 10;
        saved.posOffsetY = 10;
        saved.baseWidth = 200;
        saved.baseHeight = 100;
        saved.layoutMode.set(ScrollAreaLayoutMode.STACK);
        // With smoothing off every position below is exact, whereas smooth scrolling only moves
        // the position toward its target on later updates, as ScrollRulesTest shows.
        saved.scrollSettings.smoothScrolling.set(false);
        Layout layout = Layout.buildForScreen(minecraft.screen);
        layout.layoutFile = new File(LayoutHandler.LAYOUT_DIR, "scroll_area_test.txt");
        layout.serializedElements.add(builder.serializeElementInternal(saved));
        for (int i = 0; i < 3; i++) {
            RecordingElement child = RecordingElement.BUILDER.buildDefaultInstance();
            // Children name their area by its instance identifier, so this must match the
            // identifier set above and the one in the placeholder helper.
            child.parentContainerIdentifier = "test_area";
            layout.serializedElements.add(RecordingElement.BUILDER.serializeElementInternal(child));
        }
        // The file is written before the reload so that LayoutHandler finds it, and the finally
        // block deletes it again.
        TestGame.writeLayout(layout);
        try {
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
            // One tick runs before positions and the recorded scissor are read, and a child
            // records its scissor only when it renders.
            TestGame.runTicks(1);
            ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(minecraft.screen);
            ScrollAreaElement area = (ScrollAreaElement) layer.normalElements.foregroundElements.getFirst();
            // The four elements are the area plus its three children.
            assertEquals(4, layer.allElements.size());
            List<AbstractElement> children = area.getChildren();
            RecordingElement second = (RecordingElement) children.get(1);
            // Stacked from the content start (10 + padding 4), each child 60 high with 4 between.
            assertEquals(10 + 4 + 64, second.getAbsoluteY());
            // The recorded scissor is the viewport itself, 10,10 at 200 x 100, and not the box
            // inside the padding.
            assertEquals(new ScreenRectangle(10, 10, 200, 100), second.scissor, "children are clipped to the viewport");
            // This gives 4 + 180 + 8 + 4 = 196, the same value the content size placeholder
            // reports further down.
            assertEquals(4 + (3 * 60) + (2 * 4) + 4, area.getContentHeight());
            // FLOW packs the children side by side 60 + 4 = 64 apart at 14, 78 and 142, and the
            // last one ends at 202, inside the padding edge at 206, so nothing wraps; GRID steps
            // 65 per cell instead.
            int[][] expectedX = {{14, 14, 14}, {14, 79, 144}, {14, 78, 142}};
            ScrollAreaLayoutMode[] modes = {ScrollAreaLayoutMode.STACK, ScrollAreaLayoutMode.GRID, ScrollAreaLayoutMode.FLOW};
            for (int m = 0; m < modes.length; m++) {
                area.layoutMode.set(modes[m]);
                // refreshFrame arranges again so that the new mode applies before the positions
                // are read.
                area.refreshFrame();
                for (int i = 0; i < 3; i++) assertEquals(expectedX[m][i], children.get(i).getAbsoluteX(), modes[m] + " child " + i);
            }
            // STACK is put back so that the scroll numbers below rest on the stacked content
            // height of 196.
            area.layoutMode.set(ScrollAreaLayoutMode.STACK);
            area.refreshFrame();

            AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) minecraft.mouseHandler;
            long window = minecraft.getWindow().handle();
            area.scrollSettings.autoScroll.set(true);
            // The cursor is placed at 500,500, outside the area's bounds of 10..210 by 10..110,
            // before the drift is awaited.
            mouse.invoke_onMove_FancyMenu(window, 500, 500);
            // About a second of real time passes in 100 ms sleeps with a tick after each, which
            // gives the auto scroll time to leave its start rest.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                TestGame.runTicks(1);
            }
            assertTrue(area.getScroller().y().getPosition() > 0, "drifted after the start rest");
            area.scrollSettings.autoScroll.set(false);
            // Auto scroll is switched off and the position is set back to 0, so the wheel step
            // below starts from a known place.
            area.getScroller().y().scrollTo(0, false);
            TestGame.runTicks(1);

            // Because 100,50 lies inside the viewport, the wheel event reaches the area, and a
            // delta of -1 moves one step of 20 into the content.
            mouse.invoke_onMove_FancyMenu(window, 100, 50);
            mouse.invoke_onScroll_FancyMenu(window, 0, -1);
            TestGame.runTicks(1);
            assertEquals(20, area.getScroller().y().getPosition());
            // The child moves up by the scroll position, so 78 - 20 = 58.
            assertEquals(10 + 4 + 64 - 20, second.getAbsoluteY());
            assertEquals("20", placeholder("scroll_area_scroll_position"));
            assertEquals("196", placeholder("scroll_area_content_size"));

            // Page down asks for 20 + 100 = 120, which is held at the maximum of 196 - 100 = 96.
            minecraft.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_PAGE_DOWN, 0, 0));
            TestGame.runTicks(1);
            assertEquals(96, area.getScroller().y().getPosition(), "a page of 100 from 20, held at the end");
            // At the maximum the percent placeholder reads 100.
            assertEquals("100", placeholder("scroll_area_scroll_percent"));
            minecraft.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_HOME, 0, 0));
            TestGame.runTicks(1);
            assertEquals(0, area.getScroller().y().getPosition());

            // The vertical bar's grabber sits right of the viewport: 210 + distance 2, 12 wide.
            mouse.invoke_onMove_FancyMenu(window, 218, 15);
            // The press at 218,15 lands on the grabber, the move to y 55 drags it 40 pixels down,
            // and a tick runs while the button is still held.
            mouse.invoke_onButton_FancyMenu(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
            mouse.invoke_onMove_FancyMenu(window, 218, 55);
            TestGame.runTicks(1);
            mouse.invoke_onButton_FancyMenu(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
            double dragged = area.getScroller().y().getPosition();
            // With a maximum of 96, half the travel is 48, and the bounds leave room on either
            // side of that.
            assertTrue((dragged > 30) && (dragged < 66), "dragging the grabber by 40 of 80 scrolls about half: " + dragged);
        } finally {
            // Deleting the file and reloading leave the screen without the test layout, so later
            // tests start clean.
            layout.layoutFile.delete();
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
        }
    }

    @Test
    void startPositionSnapPagesAndPositionMemory() {
        TestGame.start();
        ScrollAreaElementBuilder builder = (ScrollAreaElementBuilder) ElementRegistry.getBuilder("scroll_area");
        ScrollAreaElement area = builder.buildDefaultInstance();
        area.setInstanceIdentifier("memory_test_area");
        // A content height of 400 against the default viewport height of 120 gives a maximum
        // scroll of 280.
        area.contentHeight.set(400);
        area.scrollSettings.smoothScrolling.set(false);
        area.scrollSettings.startPosition.set(ScrollStartPosition.END);
        area.refreshFrame();
        assertEquals(280, area.getScroller().y().getPosition(), "starts at the end of 400 - 120");
        area.scrollSettings.snapMode.set(ScrollSnapMode.PAGES);
        area.scrollSettings.snapMode.set(ScrollSnapMode.LINES);
        assertEquals(ScrollSnapMode.PAGES, area.scrollSettings.getSnapMode(), "lines are not offered, the next offered mode is taken");
        // A positive wheel delta moves backward. With PAGES the snap points are 0, 120, 240 and
        // the end 280, so the step goes to 240 and not to 280 - 120 = 160.
        assertTrue(area.getScrolling().scrollByWheel(0, 1));
        assertEquals(240, area.getScroller().y().getPosition(), "one wheel step goes to the previous page");
        // The second step goes to the next lower snap point, 120.
        area.getScrolling().scrollByWheel(0, 1);
        area.refreshFrame();
        assertEquals(120, area.getScroller().y().getPosition());

        // Serializing and then deserializing carries the scroll position into the new instance.
        ScrollAreaElement rebuilt = builder.deserializeElementInternal(builder.serializeElementInternal(area));
        assertEquals(120, rebuilt.getScroller().y().getPosition(), "a rebuilt area keeps its position");
        rebuilt.scrollSettings.startPosition.set(ScrollStartPosition.START);
        // With START set, the screen-opening hook puts the position back at 0 on the next refresh.
        rebuilt.onOpenScreen();
        rebuilt.refreshFrame();
        assertEquals(0, rebuilt.getScroller().y().getPosition(), "opening the screen resets it");
    }

    /**
     * Builds a placeholder call bound to the element "test_area" on the vertical axis, so it
     * answers only for the first test's area, and returns the parser's replacement.
     */
    @NotNull
    private static String placeholder(@NotNull String identifier) {
        return PlaceholderParser.replacePlaceholders("{\"placeholder\":\"" + identifier + "\",\"values\":{\"element_identifier\":\"test_area\",\"axis\":\"vertical\"}}");
    }

    /** A 60 x 60 element that records the scissor it was rendered in. */
    static class RecordingElement extends AbstractElement {

        /**
         * The builder adds nothing of its own to the serialized form, and deserializing yields a
         * fresh instance.
         */
        static final ElementBuilder<RecordingElement, AbstractEditorElement<?, ?>> BUILDER = new ElementBuilder<>("test_recording") {
            @Override
            public @NotNull RecordingElement buildDefaultInstance() {
                RecordingElement element = new RecordingElement(this);
                // The 60 x 60 size is what the stack, flow and content height numbers in the first
                // test depend on.
                element.baseWidth = 60;
                element.baseHeight = 60;
                return element;
            }
            @Override
            public RecordingElement deserializeElement(@NotNull SerializedElement serialized) {
                return new RecordingElement(this);
            }
            @Override
            protected SerializedElement serializeElement(@NotNull RecordingElement element, @NotNull SerializedElement serializeTo) {
                return serializeTo;
            }
            @Override
            public @NotNull AbstractEditorElement<?, ?> wrapIntoEditorElement(@NotNull RecordingElement element, @NotNull LayoutEditorScreen editor) {
                // No editor wrapper exists, because these tests never open the editor.
                throw new UnsupportedOperationException();
            }
            @Override
            public @NotNull Component getDisplayName(@Nullable AbstractElement element) {
                return Component.literal("Recording");
            }
            @Override
            public Component @Nullable [] getDescription(@Nullable AbstractElement element) {
                return null;
            }
        };

        /**
         * This stays null until the element renders, and then holds the scissor that was active at
         * that moment.
         */
        @Nullable
        ScreenRectangle scissor;

        RecordingElement(@NotNull ElementBuilder<?, ?> builder) {
            super(builder);
        }

        @Override
        public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // Rendering draws nothing and only captures the active clipping rectangle.
            this.scissor = GuiScissorUtil.getActiveScissor(graphics);
        }

    }

}
