package de.ixlevia.fancymenu.customization.decorationoverlay;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import de.ixlevia.fancymenu.util.rendering.RenderFrameCounter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DecorationOverlaysTest {

    /** An element box of the given bounds. */
    @NotNull
    static AbstractElement box(int x, int y, int width, int height) {
        ElementBuilder<AbstractElement, ?> builder = new ElementBuilder<>("overlay_test_box") {
            @Override public @NotNull AbstractElement buildDefaultInstance() { return new AbstractElement(this) { @Override public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) { } }; }
            @Override public AbstractElement deserializeElement(@NotNull SerializedElement serialized) { return this.buildDefaultInstance(); }
            @Override protected SerializedElement serializeElement(@NotNull AbstractElement element, @NotNull SerializedElement serializeTo) { return serializeTo; }
            @Override public @NotNull de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement<?, ?> wrapIntoEditorElement(@NotNull AbstractElement element, @NotNull LayoutEditorScreen editor) { throw new UnsupportedOperationException(); }
            @Override public @NotNull Component getDisplayName(AbstractElement element) { return Component.empty(); }
            @Override public Component[] getDescription(AbstractElement element) { return null; }
        };
        AbstractElement element = builder.buildDefaultInstance();
        element.posOffsetX = x;
        element.posOffsetY = y;
        element.baseWidth = width;
        element.baseHeight = height;
        return element;
    }

    /** Runs frames of both passes, the way the screen customization layer draws the overlay. */
    static void runFrames(@NotNull AbstractDecorationOverlay<?> overlay, int frames) throws InterruptedException {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.getInstance(), 480, 270);
        for (int i = 0; i < frames; i++) {
            RenderFrameCounter.nextFrame();
            overlay._renderPass(DecorationOverlayPass.BACKGROUND, graphics, 200, 100, 0.0F);
            overlay._renderPass(DecorationOverlayPass.FOREGROUND, graphics, 200, 100, 0.0F);
            Thread.sleep(4);
        }
    }

    @Test
    void everyOverlayPaintsAndRoundTripsItsSettings() throws InterruptedException {
        TestGame.start();
        List<String> silent = new ArrayList<>();
        // All 25 types are registered from the mod's start.
        assertEquals(25, DecorationOverlayRegistry.getAll().size());
        for (AbstractDecorationOverlayBuilder<?> builder : DecorationOverlayRegistry.getAll()) {
            AbstractDecorationOverlay<?> overlay = builder.buildDefaultInstance();
            overlay.showOverlay.set(true);
            overlay.overlayLayers.set(DecorationOverlayLayers.ONLY_FOREGROUND);
            PropertyContainer saved = builder._serialize(overlay);
            PropertyContainerSet set = new PropertyContainerSet("fancymenu_layout");
            set.putContainer(saved);
            AbstractDecorationOverlay<?> loaded = builder._deserializeAll(set).getFirst();
            assertEquals(saved.getProperties(), builder._serialize(loaded).getProperties(), builder.getIdentifier());
            assertEquals(DecorationOverlayLayers.ONLY_FOREGROUND, loaded.getLayers());
            loaded.onScreenInitializedOrResized(Minecraft.getInstance().screen, List.of(box(140, 120, 200, 30), box(40, 200, 120, 20)));
            runFrames(loaded, 25);
            // The background pass draws nothing with these layers, the foreground pass runs once a frame.
            assertEquals(25, loaded._getPassCount(DecorationOverlayPass.FOREGROUND));
            assertEquals(25, loaded._getUpdateCount());
            if (((PixelDecorationOverlay<?>) loaded).getLastFrameQuadCount() == 0) silent.add(builder.getIdentifier());
            loaded.onCloseScreen(null, null);
        }
        // The shader overlay leaves its drawing to the game's renderer.
        assertEquals(List.of("glsl"), silent, "overlays that drew nothing");
    }

    @Test
    void clicksBurstConfettiAndBubbles() throws InterruptedException {
        TestGame.start();
        for (String type : List.of("confetti", "bubbles")) {
            AbstractDecorationOverlay<?> overlay = DecorationOverlayRegistry.getByIdentifier(type).buildDefaultInstance();
            overlay.showOverlay.set(true);
            overlay.onScreenInitializedOrResized(Minecraft.getInstance().screen, List.of());
            runFrames(overlay, 5);
            int before = ((PixelDecorationOverlay<?>) overlay).getLastFrameQuadCount();
            // A right click does nothing, a left click (GLFW button 0) bursts new pieces at the pointer.
            overlay._mouseClicked(240, 135, 1);
            runFrames(overlay, 2);
            int afterRightClick = ((PixelDecorationOverlay<?>) overlay).getLastFrameQuadCount();
            overlay._mouseClicked(240, 135, 0);
            runFrames(overlay, 2);
            assertTrue(((PixelDecorationOverlay<?>) overlay).getLastFrameQuadCount() >= Math.max(before, afterRightClick) + 5, type);
        }
    }

}
