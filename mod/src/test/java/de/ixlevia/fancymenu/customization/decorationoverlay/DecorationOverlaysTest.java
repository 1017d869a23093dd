/*
 * Drives every registered decoration overlay through the game that TestGame starts. Each overlay
 * is built, round-tripped through its builder's serializer, laid out around element boxes and
 * rendered for a number of frames, and the test then checks how many passes, updates and quads it
 * produced. The helper box builds element bounds from a text element. runFrames advances
 * RenderFrameCounter before each background and foreground pass, so the counters line up with
 * frames. runGame ticks the whole game, so overlays saved into a layout run through the real
 * screen customization. The layout test deletes its file in a finally block, so later tests see
 * the title screen without these overlays.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import de.ixlevia.fancymenu.util.rendering.RenderFrameCounter;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPipelineTest;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DecorationOverlaysTest {

    /** An element box of the given bounds (a text element of the game's element registry). */
    @NotNull
    static AbstractElement box(int x, int y, int width, int height) {
        // Only the builder's default instance is used; just its position offsets and base size are
        // overwritten below.
        AbstractElement element = ElementRegistry.getBuilder("text_v2").buildDefaultInstance();
        element.posOffsetX = x;
        element.posOffsetY = y;
        element.baseWidth = width;
        element.baseHeight = height;
        return element;
    }

    /** Runs frames of both passes, the way the screen customization layer draws the overlay. */
    static void runFrames(@NotNull AbstractDecorationOverlay<?> overlay, int frames) throws InterruptedException {
        // One 480x270 extractor is shared by all frames, and each pass gets the fixed mouse
        // position (200, 100) and a partial tick of 0.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(480, 270);
        for (int i = 0; i < frames; i++) {
            // The tests expect one update and one foreground pass per call of nextFrame, so 25
            // iterations must give counts of 25.
            RenderFrameCounter.nextFrame();
            overlay._renderPass(DecorationOverlayPass.BACKGROUND, graphics, 200, 100, 0.0F);
            overlay._renderPass(DecorationOverlayPass.FOREGROUND, graphics, 200, 100, 0.0F);
            // The short sleep lets some wall-clock time pass between frames.
            Thread.sleep(4);
        }
    }

    @Test
    void everyOverlayPaintsAndRoundTripsItsSettings() throws InterruptedException {
        TestGame.start();
        // Collects the identifiers of overlays whose last frame drew no quads, so the end of the
        // test can name every silent type at once.
        List<String> silent = new ArrayList<>();
        // All 25 types are registered from the mod's start.
        assertEquals(25, DecorationOverlayRegistry.getAll().size());
        for (AbstractDecorationOverlayBuilder<?> builder : DecorationOverlayRegistry.getAll()) {
            AbstractDecorationOverlay<?> overlay = builder.buildDefaultInstance();
            overlay.showOverlay.set(true);
            // The layers are set before saving, so the round trip must carry them, and the frames
            // below can show that the background pass stays empty.
            overlay.overlayLayers.set(DecorationOverlayLayers.ONLY_FOREGROUND);
            PropertyContainer saved = builder._serialize(overlay);
            // The saved container is wrapped in a set typed fancymenu_layout, the form that
            // _deserializeAll reads, and only the first overlay it returns is used.
            PropertyContainerSet set = new PropertyContainerSet("fancymenu_layout");
            set.putContainer(saved);
            AbstractDecorationOverlay<?> loaded = builder._deserializeAll(set).getFirst();
            // Serializing the loaded overlay again must give the same property map; the builder
            // identifier in the message names the type that broke the round trip.
            assertEquals(saved.getProperties(), builder._serialize(loaded).getProperties(), builder.getIdentifier());
            assertEquals(DecorationOverlayLayers.ONLY_FOREGROUND, loaded.getLayers());
            // Two boxes, at (140, 120) 200x30 and (40, 200) 120x20, are passed as the current
            // screen's elements.
            loaded.onScreenInitializedOrResized(Minecraft.getInstance().screen, List.of(box(140, 120, 200, 30), box(40, 200, 120, 20)));
            runFrames(loaded, 25);
            // The background pass draws nothing with these layers, the foreground pass runs once a frame.
            assertEquals(25, loaded._getPassCount(DecorationOverlayPass.FOREGROUND));
            assertEquals(25, loaded._getUpdateCount());
            // The cast assumes every registered type is a PixelDecorationOverlay; if one is not,
            // the test fails with a ClassCastException.
            if (((PixelDecorationOverlay<?>) loaded).getLastFrameQuadCount() == 0) silent.add(builder.getIdentifier());
            // Each overlay is closed, with null for both arguments, before the next type is built.
            loaded.onCloseScreen(null, null);
        }
        // The shader overlay leaves its drawing to the game's renderer.
        assertEquals(List.of("glsl"), silent, "overlays that drew nothing");
    }

    @Test
    void onlyBackgroundLayersDrawEveryPartInTheBackgroundPass() throws InterruptedException {
        TestGame.start();
        AbstractDecorationOverlay<?> overlay = DecorationOverlayRegistry.getByIdentifier("rain").buildDefaultInstance();
        overlay.showOverlay.set(true);
        overlay.overlayLayers.set(DecorationOverlayLayers.ONLY_BACKGROUND);
        // A single 200x30 box is passed at (140, 120).
        overlay.onScreenInitializedOrResized(Minecraft.getInstance().screen, List.of(box(140, 120, 200, 30)));
        runFrames(overlay, 25);
        // With background-only layers, the background pass still draws, so after 25 frames the
        // last frame holds quads.
        assertTrue(((PixelDecorationOverlay<?>) overlay).getLastFrameQuadCount() > 0);
        // Frames that run only the foreground pass draw nothing, not even the drips on the element.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(480, 270);
        for (int i = 0; i < 2; i++) {
            RenderFrameCounter.nextFrame();
            // Only the foreground pass runs in these two frames, so the last frame's quad count
            // reflects that pass alone.
            overlay._renderPass(DecorationOverlayPass.FOREGROUND, graphics, 200, 100, 0.0F);
        }
        assertEquals(0, ((PixelDecorationOverlay<?>) overlay).getLastFrameQuadCount());
    }

    @Test
    void clicksBurstConfettiAndBubbles() throws InterruptedException {
        TestGame.start();
        for (String type : List.of("confetti", "bubbles")) {
            AbstractDecorationOverlay<?> overlay = DecorationOverlayRegistry.getByIdentifier(type).buildDefaultInstance();
            overlay.showOverlay.set(true);
            // No element boxes are passed, so any quads come from the overlay's own pieces.
            overlay.onScreenInitializedOrResized(Minecraft.getInstance().screen, List.of());
            runFrames(overlay, 5);
            // The counts before and after the right click are both recorded, so that a change
            // caused by the right click cannot satisfy the final check.
            int before = ((PixelDecorationOverlay<?>) overlay).getLastFrameQuadCount();
            // A right click does nothing, a left click (GLFW button 0) bursts new pieces at the pointer.
            overlay._mouseClicked(240, 135, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            runFrames(overlay, 2);
            int afterRightClick = ((PixelDecorationOverlay<?>) overlay).getLastFrameQuadCount();
            overlay._mouseClicked(240, 135, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            runFrames(overlay, 2);
            // After the left click and two frames, the count must exceed the larger earlier count
            // by at least 5; for example, 12 and 10 before require at least 17.
            assertTrue(((PixelDecorationOverlay<?>) overlay).getLastFrameQuadCount() >= Math.max(before, afterRightClick) + 5, type);
        }
    }

    @Test
    void overlaysOfATitleScreenLayoutRunInTheGameAndALeftClickKnocksTheFrostAway() throws Exception {
        Minecraft minecraft = TestGame.start();
        Layout layout = Layout.buildForScreen(minecraft.screen);
        // The layout is written into LAYOUT_DIR as overlay_test.txt; the finally block deletes it
        // again.
        layout.layoutFile = new File(LayoutHandler.LAYOUT_DIR, "overlay_test.txt");
        for (String type : List.of("frost", "glsl")) {
            AbstractDecorationOverlay<?> overlay = DecorationOverlayRegistry.getByIdentifier(type).buildDefaultInstance();
            overlay.showOverlay.set(true);
            // Each overlay is stored paired with its builder, fetched again by the same
            // identifier.
            layout.decorationOverlays.add(Pair.of(DecorationOverlayRegistry.getByIdentifier(type), overlay));
        }
        // Writing alone is not enough: the reload and the re-init below make the current screen
        // pick the layout up.
        TestGame.writeLayout(layout);
        try {
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
            runGame(30);
            // The frost in the top left corner is painted into its canvas, which reaches the game's texture manager.
            DynamicTexture corner = PixelPipelineTest.findCanvasTexture("frost_screen_0_0");
            assertNotNull(corner);
            // Scans the 64x64 canvas row by row, with i % 64 as x and i / 64 as y, for the first
            // pixel whose top byte (alpha) is nonzero. For example, i = 130 is pixel (2, 2). iced
            // stays -1 if nothing is painted.
            int iced = -1;
            for (int i = 0; (i < 64 * 64) && (iced < 0); i++) {
                if ((corner.getPixels().getPixel(i % 64, i / 64) >>> 24) != 0) iced = i;
            }
            assertTrue(iced >= 0, "no frost painted");
            // A left click there, through the game's mouse handler, knocks the ice away.
            double scale = minecraft.getWindow().getGuiScale();
            AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) minecraft.mouseHandler;
            // The handler takes window pixels, so the pixel's centre in GUI units is scaled up; at
            // GUI scale 4, pixel (2, 2) becomes (10, 10).
            mouse.invoke_onMove_FancyMenu(0, (iced % 64 + 0.5) * scale, (iced / 64 + 0.5) * scale);
            // Press and release are sent as separate events, as real input would arrive.
            mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
            mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
            runGame(3);
            // The same pixel's alpha must be 0 after the click and three ticks.
            assertEquals(0, corner.getPixels().getPixel(iced % 64, iced / 64) >>> 24);
            // The shader from the mod's resources is compiled by the render device and drawn by the game's GUI renderer.
            String shader = new String(DecorationOverlaysTest.class.getResourceAsStream("/assets/fancymenu/shaders/decoration_overlay.fsh").readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(minecraft.gameRenderer.getGuiRenderer().getDraws().stream().anyMatch(draw -> shader.equals(draw.pipeline().getFragmentShaderSource())));
        } finally {
            // Deleting the file and reloading restores the title screen for the other tests, even
            // when an assertion above fails.
            layout.layoutFile.delete();
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
        }
    }

    /**
     * Ticks one at a time, with 30 ms between ticks, so timed effects see real time pass.
     */
    private static void runGame(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            TestGame.runTicks(1);
            Thread.sleep(30);
        }
    }

}
