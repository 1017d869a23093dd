/*
 * Runs markdown through the whole renderer. A sample text is parsed, laid out to width 100 and
 * rendered, and the test checks line kinds, sizes and positions worked out from font metrics and
 * look padding. Further tests drive the scrollable view with a scroll event. They also put a text
 * element on the current screen through a layout file, to check link clicks and how image textures
 * are kept and released across rebuilds. showText writes the layout file that removeTextLayout
 * deletes after each test, and text finds the element by its instance identifier.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElement;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElementBuilder;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.util.WebUtils;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownTextFragment.ListItemMarker;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownTextFragment.TableCell.TableCellAlignment;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownLook;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A markdown text is parsed, laid out to a width and rendered through its painters, with
 * the game font stand-in (6 wide per character, 9 high) and the classic look (padding 2).
 */
class MarkdownRendererTest {

    /**
     * There is one block per kind of line. The line indices used below (0 headline, 1 inline, 2 to
     * 4 lists, 5 quote) rely on this order.
     */
    private static final String TEXT = String.join("\n",
            "# Head",
            "**b** *i* ~~s~~ [l](https://x.org) `c`",
            "- a",
            "+ b",
            "7. c",
            "> q",
            "",
            "> [!WARNING]",
            "> w",
            "",
            "```",
            "code",
            "```",
            "![alt](markdown_test_image.png)",
            "| h1 | head2 |",
            "|:-:|--:|",
            "| x | yy |",
            "^^^",
            "mid",
            "^^^",
            "---",
            "long words wrap here");

    @Test
    void markdownIsParsedLaidOutAndRendered() throws IOException {
        Minecraft minecraft = TestGame.start();
        // The image link is relative, and the 8x4 file is written into the game directory, where
        // the link finds it. Its size comes back as the image fragment's render size.
        File imageFile = new File(minecraft.gameDirectory, "markdown_test_image.png");
        try (NativeImage image = new NativeImage(8, 4, false)) {
            image.writeToFile(imageFile.toPath());
        }
        imageFile.deleteOnExit();
        MarkdownRenderer renderer = new MarkdownRenderer();
        // An optimal width of 100 leaves 96 for content after padding 2 on each side.
        renderer.setOptimalWidth(100);
        renderer.setText(TEXT);
        renderer.refresh();
        List<MarkdownTextLine> lines = renderer.lines;

        MarkdownTextLine headline = lines.get(0);
        assertEquals(MarkdownBlockType.HEADLINE, headline.blockType);
        // Twice the normal line height of 9.
        assertEquals(18.0F, headline.lineHeight);
        // The first line starts below the top padding of 2.
        assertEquals(2.0F, headline.offsetY);

        List<MarkdownTextFragment> inline = lines.get(1).fragments;
        assertTrue(find(inline, "b").bold);
        assertTrue(find(inline, "i").italic);
        assertTrue(find(inline, "s").strikethrough);
        assertEquals("https://x.org", find(inline, "l").hyperlink);
        assertTrue(find(inline, "c").codeBlockContext.singleLine);
        // Inline code is padded by 1 on each side in the classic look.
        MarkdownTextFragment code = find(inline, "c");
        assertEquals(code.x + 1.0F, code.getTextX());

        assertEquals(ListItemMarker.DASH, lines.get(2).fragments.get(0).listItemMarker);
        assertEquals(ListItemMarker.PLUS, lines.get(3).fragments.get(0).listItemMarker);
        // The number is kept as written, 7, and is not counted from 1.
        assertEquals("7.", lines.get(4).listNumber.getString());
        // List text starts at padding + list indent 8 + text offset 5, numbers 6 further.
        assertEquals(15.0F, lines.get(2).fragments.get(0).getTextX());
        assertEquals(21.0F, lines.get(4).fragments.get(0).getTextX());

        assertEquals(MarkdownBlockType.QUOTE, lines.get(5).blockType);
        MarkdownTextLine callout = line(lines, "Warning");
        assertEquals(MarkdownBlockType.CALLOUT, callout.blockType);
        assertEquals(MarkdownTextFragment.CalloutType.WARNING, callout.fragments.get(0).quoteContext.calloutType);
        // The title line and the content line share one quote context object, so the callout is
        // one block.
        assertSame(callout.fragments.get(0).quoteContext, line(lines, "w").fragments.get(0).quoteContext);
        assertEquals(MarkdownBlockType.CODE_BLOCK, line(lines, "code").blockType);
        MarkdownTextFragment image = lines.stream().filter(l -> l.containsImages).findFirst().orElseThrow().fragments.get(0);
        // The render size equals the file's 8x4 pixels.
        assertEquals(8.0F, image.getRenderWidth());
        assertEquals(4.0F, image.getRenderHeight());

        MarkdownTextFragment table = lines.stream().flatMap(l -> l.fragments.stream()).filter(MarkdownTextFragment::isTable).findFirst().orElseThrow();
        // Columns are the widest cell plus cell padding 8 + 8: "h1" 12 and "head2" 30.
        assertArrayEquals(new float[] {28.0F, 46.0F}, table.tableContext.columnWidths);
        // Row 0 is the header, and row 1 is the "x | yy" data row.
        MarkdownTextFragment.TableCell yy = table.tableContext.rows.get(1).cells.get(1);
        // Each cell takes the alignment of its column's separator entry: :-: gives center and --:
        // gives right.
        assertEquals(TableCellAlignment.CENTER, table.tableContext.rows.get(1).cells.get(0).alignment);
        assertEquals(TableCellAlignment.RIGHT, yy.alignment);

        MarkdownTextLine mid = line(lines, "mid");
        assertEquals(MarkdownRenderer.MarkdownLineAlignment.CENTERED, mid.alignment);
        // "mid" is 3 characters, so it is 18 wide, centered in 96 after the left padding: 2 + (96
        // - 18) / 2 = 41.
        assertEquals(2.0F + ((96.0F - 18.0F) / 2.0F), mid.offsetX);
        // The ^^^ marker lines produce no lines of their own, so the separator comes right after
        // "mid".
        assertEquals(MarkdownBlockType.SEPARATOR, lines.get(lines.indexOf(mid) + 1).blockType);
        // 96 / 6 = 16 characters fit. "long words wrap " is exactly 16 with its trailing space, so
        // "here" moves to the next line.
        assertEquals(List.of("long words wrap ", "here"), lines.subList(lines.size() - 2, lines.size()).stream().map(MarkdownRendererTest::text).toList());

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(400, 400);
        MarkdownTextFragment link = find(inline, "l");
        // The mouse is placed one pixel inside the link's top-left corner, and the hover state is
        // read after this render.
        renderer.extractRenderState(graphics, (int) link.x + 1, (int) link.y + 1, 0.0F);
        assertTrue(link.isLinkHovered());
        // The cell right-aligned in its column: table x 2 + column 28 + padding 8 + free space 18.
        assertEquals(56.0F, yy.fragments.get(0).x);

        renderer.getStyle().applyLook(MarkdownLook.PIXEL);
        assertEquals(4.0F, renderer.getStyle().padding.get());
        // The new padding reaches the lines only after a refresh.
        renderer.refresh();
        assertEquals(4.0F, renderer.lines.get(0).offsetX);
        // The pixel and neutral looks draw frames, rounded boxes and other marker shapes.
        renderer.extractRenderState(graphics, 0, 0, 0.0F);
        // The pixel look captions images with their alt text.
        assertEquals("alt", renderer.fragments.stream().filter(f -> f.imageSupplier != null).findFirst().orElseThrow().imageCaption.lines[0].getString());
        // These renders assert nothing. They pass when every drawing path of the look runs without
        // throwing.
        renderer.getStyle().applyLook(MarkdownLook.NEUTRAL);
        renderer.extractRenderState(graphics, 0, 0, 0.0F);
    }

    @Test
    void theScrollableViewLaysTheTextOutToItsAreaAndScrollsIt() {
        TestGame.start();
        // The view sits at 10,10 and is 100 by 40, too short for 20 lines.
        ScrollableMarkdownRenderer view = new ScrollableMarkdownRenderer(10, 10, 100, 40);
        view.setText("line\n".repeat(20));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(400, 400);
        view.extractRenderState(graphics, 0, 0, 0.0F);
        MarkdownRenderer renderer = view.getMarkdownRenderer();
        // The text width is taken from the scroll area while rendering, so it holds only after the
        // first extractRenderState.
        assertEquals(view.getScrollArea().getInnerWidth(), renderer.optimalWidth);
        float top = renderer.y;
        // A scroll of -1 over the area at 50,30 is consumed and moves the content up, so the
        // renderer's y falls.
        assertTrue(view.mouseScrolled(50, 30, 0, -1));
        view.extractRenderState(graphics, 0, 0, 0.0F);
        assertTrue(renderer.y < top);
        // Only the lines inside the area are rendered.
        assertTrue(renderer.layout.visibleLinesEnd - renderer.layout.firstVisibleLine < renderer.lines.size());
    }

    @AfterEach
    void removeTextLayout() {
        // Only tests that wrote the layout file trigger a reload and a screen rebuild. delete
        // returns false otherwise.
        if (new File(LayoutHandler.LAYOUT_DIR, "markdown_text.txt").delete()) {
            LayoutHandler.reloadLayouts();
            ScreenCustomization.reInitCurrentScreen();
        }
    }

    @Test
    void aClickOnALinkOfATextElementOpensIt() {
        Minecraft minecraft = TestGame.start();
        showText("see [docs](https://example.org/docs)");
        // After the tick in showText, the link fragment carries the position it was laid out at.
        MarkdownTextFragment link = find(text().markdownRenderer.fragments, "docs");
        // The stand-in has no browser, so opening the link logs it.
        List<String> opened = new ArrayList<>();
        // Collects every message logged through WebUtils' logger during the click.
        AbstractAppender appender = new AbstractAppender("opened_links", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                opened.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // The appender goes on the core logger of WebUtils, whose log carries the expected
        // message.
        org.apache.logging.log4j.core.Logger logger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(WebUtils.class);
        logger.addAppender(appender);
        try {
            AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) minecraft.mouseHandler;
            // Window handle 0. The cursor moves one pixel inside the link before the press and the
            // release.
            mouse.invoke_onMove_FancyMenu(0, link.x + 1, link.y + 1);
            mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
            mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
        } finally {
            // The appender is removed in finally, so it never collects messages from other tests.
            logger.removeAppender(appender);
        }
        // Exactly one message means the link was opened once, on this click.
        assertEquals(List.of("[FANCYMENU] No browser to open the link: https://example.org/docs"), opened);
    }

    @Test
    void aTextElementKeepsOneTextureForEachImageAndReleasesTheOnesItNoLongerShows() throws IOException {
        Minecraft minecraft = TestGame.start();
        for (String name : List.of("markdown_a.png", "markdown_b.png")) {
            try (NativeImage image = new NativeImage(8, 4, false)) {
                image.writeToFile(new File(minecraft.gameDirectory, name).toPath());
            }
        }
        showText("![a](markdown_a.png)\n![b](markdown_b.png)");
        // The textures of the first build.
        List<ITexture> opened = textures();
        // The game resizes the screen when its window is resized: the element is built anew.
        minecraft.screen.resize(1280, 720);
        TestGame.runTicks(1);
        List<ITexture> resized = textures();
        // None of the first build's textures is still ready after the rebuild, and the new build
        // has loaded both.
        assertTrue(opened.stream().noneMatch(ITexture::isReady));
        assertEquals(2, resized.stream().filter(ITexture::isReady).count());
        // Only image a remains in the source.
        text().source.set("![a](markdown_a.png) and more");
        TestGame.runTicks(1);
        // The texture for a is the same object as before the edit, so it is not loaded again.
        assertEquals(List.of(resized.getFirst()), textures());
        // The texture for b, which is no longer shown, is released.
        assertFalse(resized.getLast().isReady());
        // A new title screen builds the element again from the layout. The old instance's texture
        // for a is released, and the new instance holds a ready one.
        minecraft.setScreen(new TitleScreen());
        TestGame.runTicks(1);
        assertFalse(resized.getFirst().isReady());
        assertTrue(textures().getFirst().isReady());
    }

    /** Shows a text element with the source on the title screen, through a layout file. */
    private static void showText(String source) {
        // The element is built and serialized as it would be saved, then loaded back through the
        // layout system.
        TextElementBuilder builder = (TextElementBuilder) ElementRegistry.getBuilder("text_v2");
        TextElement saved = builder.buildDefaultInstance();
        // This identifier lets text() find the loaded element again.
        saved.setInstanceIdentifier("markdown_text");
        saved.posOffsetX = 10;
        saved.posOffsetY = 20;
        saved.source.set(source);
        Layout layout = Layout.buildForScreen(TestGame.start().screen);
        // The file name matches the one removeTextLayout deletes.
        layout.layoutFile = new File(LayoutHandler.LAYOUT_DIR, "markdown_text.txt");
        layout.serializedElements.add(builder.serializeElementInternal(saved));
        TestGame.writeLayout(layout);
        LayoutHandler.reloadLayouts();
        ScreenCustomization.reInitCurrentScreen();
        // One tick renders the screen once, so the element parses and lays out its text.
        TestGame.runTicks(1);
    }

    private static TextElement text() {
        return (TextElement) AbstractElement.getElementByInstanceIdentifier("markdown_text");
    }

    /** The textures of the text element's images, loaded by its last frame. */
    private static List<ITexture> textures() {
        // Calls each image supplier, so it returns the textures the fragments point to at that
        // moment.
        return text().markdownRenderer.fragments.stream().filter(f -> f.imageSupplier != null).map(f -> f.imageSupplier.get()).toList();
    }

    private static MarkdownTextFragment find(List<MarkdownTextFragment> fragments, String text) {
        // Fails with the missing text and the list of all fragments, which shows what the parser
        // produced.
        return fragments.stream().filter(f -> f.text.equals(text)).findFirst().orElseThrow(() -> new AssertionError(text + " not in " + fragments));
    }

    private static MarkdownTextLine line(List<MarkdownTextLine> lines, String text) {
        // Matches a line by the exact joined text of all its fragments.
        return lines.stream().filter(l -> text(l).equals(text)).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    private static String text(MarkdownTextLine line) {
        return line.fragments.stream().map(f -> f.text).collect(Collectors.joining());
    }

}
