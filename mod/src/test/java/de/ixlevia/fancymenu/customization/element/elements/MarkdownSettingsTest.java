/*
 * Checks the markdown settings of a text element from two sides: loading saved keys and editing
 * through the layout editor. The first test loads old-style keys into a layout, opens it in the
 * layout editor, and reads the renderer's style after the text is measured. It then walks the
 * element's right-click menu, applies a look and resets a font. The second test loads a look
 * together with one option value and checks which of the two wins in the style. Both tests depend
 * on the settings syncing before the style is read.
 */
package de.ixlevia.fancymenu.customization.element.elements;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElement;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownLook;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A text element saved with the legacy markdown keys is upgraded when the layout editor
 * loads it, its settings reach the renderer's style, and its right-click menu builds the markdown
 * settings entries and applies a look through them.
 */
class MarkdownSettingsTest {

    @Test
    void legacySettingsReachTheStyleAndTheEditorMenuAppliesALook() {
        Minecraft minecraft = TestGame.start();
        SerializedElement legacy = new SerializedElement();
        legacy.putProperty("element_type", "text_v2");
        // This value is not a boolean; the assertion below expects parsing to stay on, which is
        // the property's default.
        legacy.putProperty("parse_markdown", "nonsense");
        legacy.putProperty("shadow", "false");
        legacy.putProperty("bullet_list_indent", "3.7");
        legacy.putProperty("table_line_thickness", "1.5");
        legacy.putProperty("quote_color", "#FF0000");
        Layout layout = Layout.buildForScreen(minecraft.screen);
        layout.serializedElements.add(legacy);
        LayoutEditorScreen editor = new LayoutEditorScreen(layout);
        editor.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        editor.removed();
        AbstractEditorElement<?, ?> editorElement = editor.getAllElements().getFirst();
        TextElement text = (TextElement) editorElement.element;
        // The style is read only after measuring, because the assertions expect the loaded values
        // to have been synced into it.
        text.getContentHeight();
        MarkdownStyle style = text.markdownRenderer.getStyle();
        assertTrue(text.markdownSettings.parseMarkdown.getBoolean());
        assertFalse(style.textShadow.get());
        // These expected values are what the loaded keys must produce after the element is
        // upgraded; they differ from the raw numbers written above.
        assertEquals(3.0F, style.listIndent.get());
        assertEquals(3.0F, style.tableHeaderSeparatorThickness.get());
        assertEquals(0xFFFF0000, style.quoteBarColor.argb());

        ContextMenu markdown = subMenu(editorElement.rightClickMenu, MarkdownSettingsMenu.MENU_IDENTIFIER);
        assertNotNull(markdown.getEntry("menu_entry_parse_markdown"));
        assertNotNull(subMenu(markdown, "markdown_text").getEntry("menu_entry_markdown_style_padding"));
        ContextMenu.ClickableContextMenuEntry<?> pixel = (ContextMenu.ClickableContextMenuEntry<?>) subMenu(markdown, "markdown_look").getEntry("look_pixel");
        // Applying the look pulls every option back into its property, so the property checked
        // below matches the style.
        pixel.getStackApplier().apply(pixel, null);
        assertEquals(MarkdownLook.PIXEL, style.getLook());
        assertEquals(4.0F, style.padding.get());
        assertEquals(4.0F, ((Property.FloatProperty) text.markdownSettings.getProperty(style.padding)).getFloat());
        // The code font's reset gives the pixel look's font, not the font of the look it was built with.
        Property<?> codeFont = text.markdownSettings.getProperty(style.codeFont);
        // This set comes from outside the settings, so it marks the property as set; reset must
        // still replace it.
        codeFont.forceSet("minecraft:uniform");
        ContextMenu codeFontMenu = subMenu(subMenu(markdown, "markdown_code"), "menu_entry_markdown_style_code_font");
        // Opening at the origin fixes where the entries lie, so the click position below picks a
        // known entry.
        codeFontMenu.openMenuAt(0, 0);
        codeFontMenu.mouseClicked(new MouseButtonEvent(5, 25, new MouseButtonInfo(0, 0)), false);
        assertEquals(MarkdownStyle.PIXEL_CODE_FONT.toString(), codeFont.get());
    }

    @Test
    void loadedValuesWinOverTheirLoadedLook() {
        TestGame.start();
        SerializedElement saved = new SerializedElement();
        saved.putProperty("markdown_look", "pixel");
        saved.putProperty("markdown_style_padding", "2.0");
        // Builds the element without the editor, so only the settings' own sync brings the loaded
        // values in.
        TextElement text = (TextElement) ElementRegistry.getBuilder("text_v2").deserializeElementInternal(saved);
        text.getContentHeight();
        MarkdownStyle style = text.markdownRenderer.getStyle();
        assertEquals(MarkdownLook.PIXEL, style.getLook());
        // Marker size was not saved, so it takes the pixel look's value.
        assertEquals(5.0F, style.listMarkerSize.get());
        // Padding was saved, so it wins over the look that was applied first during sync.
        assertEquals(2.0F, style.padding.get());
    }

    private static ContextMenu subMenu(ContextMenu menu, String identifier) {
        // The cast throws if the entry is not a submenu entry, which fails the test at once.
        return ((ContextMenu.SubMenuContextMenuEntry) menu.getEntry(identifier)).getSubContextMenu();
    }

}
