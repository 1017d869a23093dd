/*
 * Checks the two text-height placeholders: one measures the text it is given, the other reads the
 * content height of a text element that a layout puts on the current screen. For that, the second
 * test writes a layout file, reloads layouts and re-initialises the screen before asking, then
 * undoes all three.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElement;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElementBuilder;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class TextHeightPlaceholdersTest {

    @Test
    void textHeightCountsLinesTimesTheFontsLineHeight() {
        TestGame.start();
        // Both "%n%" and a newline break lines, so "a%n%b\nc" has three lines and 27 means 9 per
        // line. Empty text gives 0, not one line.
        assertEquals("27 0", PlaceholderParser.replacePlaceholders("{\"placeholder\":\"text_height\",\"values\":{\"text\":\"a%n%b\\nc\"}} {\"placeholder\":\"text_height\",\"values\":{\"text\":\"\"}}"));
    }

    @Test
    void textElementContentHeightReadsTheTextElementOfTheScreen() {
        Minecraft minecraft = TestGame.start();
        TextElementBuilder builder = (TextElementBuilder) ElementRegistry.getBuilder("text_v2");
        TextElement saved = builder.buildDefaultInstance();
        saved.setInstanceIdentifier("content_height_text");
        saved.source.set("one\n\ntwo");
        // The layout is built for the screen open now, so re-initialising that screen is what puts
        // the element on it.
        Layout layout = Layout.buildForScreen(minecraft.screen);
        layout.layoutFile = new File(LayoutHandler.LAYOUT_DIR, "content_height_test.txt");
        layout.serializedElements.add(builder.serializeElementInternal(saved));
        TestGame.writeLayout(layout);
        try {
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
            // The element is looked up by instance identifier only after reInitCurrentScreen has
            // run.
            TextElement text = (TextElement) AbstractElement.getElementByInstanceIdentifier("content_height_text");
            assertTrue(text.getContentHeight() > 0);
            // The placeholder must match the element's own getContentHeight, and an identifier
            // with no element answers 0.
            assertEquals(text.getContentHeight() + " 0", PlaceholderParser.replacePlaceholders("{\"placeholder\":\"text_element_content_height\",\"values\":{\"element_identifier\":\"content_height_text\"}}"
                    + " {\"placeholder\":\"text_element_content_height\",\"values\":{\"element_identifier\":\"no_such_element\"}}"));
        } finally {
            // Deleting the file and reloading again leaves the screen without the test element for
            // later tests.
            layout.layoutFile.delete();
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
        }
    }

}
