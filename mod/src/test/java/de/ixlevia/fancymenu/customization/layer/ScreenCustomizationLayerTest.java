/*
 * Writes a layout with one text element anchored to the bottom right corner, reloads the layouts
 * and reinitializes the current screen. It then checks that the layer built its own instance from
 * the file, placed it by its anchor plus offset, and sizes its content from the text source. The
 * finally block deletes the file and reloads, so the screen returns to its state without the test
 * layout.
 */
package de.ixlevia.fancymenu.customization.layer;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoints;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElement;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElementBuilder;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class ScreenCustomizationLayerTest {

    @Test
    void elementsOfALayoutFileAreBuiltOnTheScreensLayerAndPlacedByTheirAnchor() {
        Minecraft minecraft = TestGame.start();
        TextElementBuilder builder = (TextElementBuilder) ElementRegistry.getBuilder("text_v2");
        TextElement saved = builder.buildDefaultInstance();
        saved.setInstanceIdentifier("layer_test_text");
        saved.anchorPoint = ElementAnchorPoints.BOTTOM_RIGHT;
        saved.posOffsetX = -200;
        saved.posOffsetY = -50;
        // The blank lines between the three words make the content clearly taller than a single
        // line, which the comparison at the end relies on.
        saved.source.set("one\n\ntwo\n\nthree");
        Layout layout = Layout.buildForScreen(minecraft.screen);
        layout.layoutFile = new File(LayoutHandler.LAYOUT_DIR, "layer_test.txt");
        layout.serializedElements.add(builder.serializeElementInternal(saved));
        TestGame.writeLayout(layout);
        try {
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
            TestGame.runTicks(1);
            TextElement text = (TextElement) AbstractElement.getElementByInstanceIdentifier("layer_test_text");
            assertNotNull(text);
            // The loaded element is a new instance built from the serialized form, not the one
            // built here.
            assertNotSame(saved, text);
            assertSame(text, ScreenCustomizationLayerHandler.getLayerOfScreen(minecraft.screen).normalElements.foregroundElements.getFirst());
            // The bottom right anchor plus the negative offsets gives screen width - 200 and
            // screen height - 50.
            assertEquals(minecraft.screen.width - 200, text.getAbsoluteX());
            assertEquals(minecraft.screen.height - 50, text.getAbsoluteY());
            int threeLines = text.getContentHeight();
            // No tick runs between this change and the read, so the content height follows the
            // source as soon as it is set.
            text.source.set("one");
            assertTrue((text.getContentHeight() > 0) && (text.getContentHeight() < threeLines));
        } finally {
            layout.layoutFile.delete();
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
        }
    }

}
