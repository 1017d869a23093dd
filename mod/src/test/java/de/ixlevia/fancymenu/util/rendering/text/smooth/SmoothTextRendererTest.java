/*
 * Drives the UI smooth font inside a started test game and checks what reaches the GUI render
 * state. Legacy and component text are laid out, rasterized into a glyph page, submitted as
 * textured quads and measured, and the measured width must agree with the quads. Each rendering
 * case builds a fresh GuiGraphicsExtractor and renders into it. It then reads the submitted
 * elements back with states and replays one element with vertices, so the assertions see
 * positions, UVs and colours instead of screen pixels. Cases that change the GUI scale set it back
 * to 1 in a finally block, because later cases share the started game.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import com.mojang.blaze3d.vertex.VertexConsumer;
import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinGuiGraphicsExtractor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The UI font shapes, rasterizes, submits and measures styled text with emoji. */
class SmoothTextRendererTest {

    /**
     * Each constant is several UTF-16 chars that the shaper treats as one emoji; the quad count
     * and the caret stops below depend on that.
     */
    private static final String FAMILY = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67";
    private static final String THUMB_SKIN = "\uD83D\uDC4D\uD83C\uDFFD";
    private static final String FLAG_DE = "\uD83C\uDDE9\uD83C\uDDEA";

    @Test
    void legacyTextWithEmojiIsRasterizedSubmittedAndMeasured() {
        TestGame.start();
        SmoothFont font = SmoothFontManager.getUIFont();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        // The §x code followed by the six digit codes f f 0 0 8 0 sets colour ff0080, which shows
        // up as the vertex colour 0xFFFF0080 below. Each §r ends the previous style, so the
        // underline and the strikethrough are one decoration each.
        String text = "\u00a7lBold\u00a7r \u00a7nunder\u00a7r \u00a7mstrike\u00a7r \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a78\u00a70hex\u00a7r caf\u00e9 " + FAMILY + THUMB_SKIN + FLAG_DE;

        // Renders at (10, 20) in opaque white at size 9 without shadow; the returned dimensions
        // are the measured text block.
        TextDimensions dimensions = SmoothTextRenderer.renderText(graphics, font, text, 10.0F, 20.0F, 0xFFFFFFFF, 9.0F, false);

        assertEquals(SmoothTextRenderer.getTextWidth(font, text, 9.0F), dimensions.width(), 1.0E-4F);
        // Width scales linearly with size: doubling the width measured at 4.5 must equal the width
        // at 9, so measuring does no whole-pixel rounding.
        assertEquals(2.0F * SmoothTextRenderer.getTextWidth(font, text, 4.5F), dimensions.width(), 1.0E-4F);
        assertEquals(font.getLineHeight(9.0F), dimensions.height(), 1.0E-4F);
        List<GuiElementRenderState> states = states(graphics);
        // Without a shadow, all glyphs, emoji included, go into one element textured from one
        // glyph page.
        assertEquals(1, states.size());
        GuiElementRenderState state = states.get(0);
        assertSame(RenderPipelines.GUI_TEXTURED, state.pipeline());
        List<Integer> colors = new ArrayList<>();
        List<float[]> vertices = vertices(state, colors);
        // 22 letters, 3 emoji, the underline and the strikethrough, four vertices each.
        assertEquals(27 * 4, vertices.size());
        assertTrue(colors.contains(0xFFFF0080));
        for (float[] vertex : vertices) {
            // Glyph tiles have a one-pixel border around the ink; the last emoji's ink ends past its advance.
            assertTrue(vertex[0] >= 9.0F && vertex[0] <= 12.0F + dimensions.width());
        }
        // The page holds white glyph coverage and the colour emoji's pixels.
        byte[] texels = state.textureSetup().texture0().texture().texels();
        boolean coverage = false;
        boolean colored = false;
        // Texels are RGBA bytes, four per pixel, so the loop steps by 4 and masks each byte to
        // 0..255.
        for (int i = 0; i < texels.length; i += 4) {
            int red = texels[i] & 0xFF, green = texels[i + 1] & 0xFF, blue = texels[i + 2] & 0xFF, alpha = texels[i + 3] & 0xFF;
            // Partly transparent pure white pixels are the antialiased edges of monochrome glyphs,
            // which are stored as white coverage so the vertex colour can tint them.
            coverage |= alpha > 0 && alpha < 255 && red == 255 && green == 255 && blue == 255;
            // Opaque pixels with unequal channels come from the colour emoji bitmap, since the
            // monochrome glyphs are stored white.
            colored |= alpha == 255 && (red != green || green != blue);
        }
        assertTrue(coverage && colored);
    }

    @Test
    void componentCaretsStopAtClusterStarts() {
        TestGame.start();
        SmoothFont font = SmoothFontManager.getUIFont();
        Component text = Component.literal("a" + THUMB_SKIN).append(Component.literal("b").withStyle(Style.EMPTY.withBold(true)));
        // The caret positions are taken from the component's visual order sequence, so the bold
        // style on "b" travels with it; the size is 10.
        float[] carets = SmoothTextRenderer.getCaretPositions(font, text.getVisualOrderText(), 10.0F);
        // There is one stop per codepoint plus the end: "a", the two codepoints of THUMB_SKIN and
        // "b" make four, so the array holds five.
        assertEquals(5, carets.length);
        assertEquals(0.0F, carets[0]);
        assertTrue(carets[1] > carets[0] && carets[3] > carets[1]);
        // The skin tone belongs to the thumb's cluster and has no stop of its own.
        assertTrue(Float.isNaN(carets[2]));
        // The last stop is the end of the line and must equal the measured width of the whole
        // component.
        assertEquals(SmoothTextRenderer.getTextWidth(font, text, 10.0F), carets[4], 1.0E-4F);
    }

    @Test
    void legacyCodesSetStylesAndColourCodesClearFlags() {
        // Trace: §l§n gives "a" bold and underline; the colour code §c replaces them with red for
        // "b"; §l adds bold back for "c"; §r clears "d" to 0; §x with the digit codes 0 0 0 0 f f
        // makes "e" blue. Every later char stays blue.
        SmoothStyledText text = new SmoothStyledText(4).reset(false)
                .appendLegacy("\u00a7l\u00a7na\u00a7cb\u00a7lc\u00a7rd\u00a7x\u00a70\u00a70\u00a70\u00a70\u00a7f\u00a7fe\u00a7x\u00a7zf\u00a7");
        int red = SmoothStyledText.HAS_COLOR | 0xFF5555;
        int blue = SmoothStyledText.HAS_COLOR | 0x0000FF;
        int[] styles = { SmoothStyledText.BOLD | SmoothStyledText.UNDERLINE, red, red | SmoothStyledText.BOLD, 0, blue, blue, blue, blue, blue, blue, blue };
        // A malformed hex code and an unknown code stay in the text.
        String expected = "abcde\u00a7x\u00a7zf\u00a7";
        assertEquals(expected.length(), text.length());
        // Comparing codepoints with chars holds here because every kept char is a single UTF-16
        // unit.
        for (int i = 0; i < text.length(); i++) {
            assertEquals(expected.charAt(i), text.codepointAt(i));
            assertEquals(styles[i], text.styleAt(i));
        }
    }

    @Test
    void shapingPicksTheColourFontForEmojiAndMarksMissingGlyphs() {
        TestGame.start();
        SmoothFont font = SmoothFontManager.getUIFont();
        // Text heart, emoji heart, a codepoint no font has, then a second line: underlined x, red underlined y.
        SmoothTextLayout layout = font.layoutLegacy("A\u2764\uFE0E\u2764\uFE0F\uDB80\uDC00\n\u00a7nx\u00a7c\u00a7ny", true);
        assertEquals(2, layout.lineCount);
        // Source 1 is the colour font, used only by the emoji-presentation heart at index 2. The
        // variation selectors add no glyphs, so six glyphs remain.
        assertArrayEquals(new byte[] { 0, 0, 1, 0, 0, 0 }, layout.glyphSources);
        assertArrayEquals(new int[] { 0, 0, 0, 0, 1, 1 }, layout.glyphLines);
        assertEquals(SmoothTextLayout.GLYPH_COLOR, layout.glyphFlags[2]);
        // A codepoint that no font covers gets the glyph of "?", which is compared by glyph id
        // against a layout of "?" alone.
        assertEquals(font.layoutLegacy("?", false).glyphIds[0], layout.glyphIds[3]);
        // The colour change splits the underline.
        assertEquals(2, layout.decorationCount);
        // §c is a colour code, so it clears the underline and the next §n starts a new decoration;
        // the first run therefore ends where the second begins.
        assertEquals(layout.decorationEnds[0], layout.decorationStarts[1]);
        // 'A' is 1401 of 2048 font units wide.
        assertEquals(1401.0F / 2048.0F * 9.0F, SmoothTextRenderer.getTextWidth(font, "A", 9.0F), 1.0E-3F);
    }

    @Test
    void shadowGoesFirstAndTextIsClippedToTheScissorAndSnappedToPixels() {
        Minecraft minecraft = TestGame.start();
        SmoothFont font = SmoothFontManager.getUIFont();
        // Scale 2 means two device pixels per GUI unit, which the half-unit snapping check below
        // relies on.
        minecraft.getWindow().setGuiScale(2.0);
        try {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
            // The scissor keeps the 50x50 region at the top left; "Outside" at x 100 lies wholly
            // beyond it.
            graphics.enableScissor(0, 0, 50, 50);
            SmoothTextRenderer.renderText(graphics, font, "Shadow", 10.3F, 10.3F, 0xFFFFFFFF, 9.0F, true);
            SmoothTextRenderer.renderText(graphics, font, "Outside", 100.0F, 10.0F, 0xFFFFFFFF, 9.0F, false);
            graphics.disableScissor();
            List<GuiElementRenderState> states = states(graphics);
            // Only "Shadow" yields elements, a shadow one and a main one; the fully clipped
            // "Outside" submits nothing.
            assertEquals(2, states.size());
            List<Integer> shadowColors = new ArrayList<>();
            List<float[]> shadow = vertices(states.get(0), shadowColors);
            List<Integer> mainColors = new ArrayList<>();
            List<float[]> main = vertices(states.get(1), mainColors);
            // The shadow keeps alpha and takes a quarter of each RGB channel: 0xFF becomes 0x3F.
            assertEquals(0xFF3F3F3F, shadowColors.get(0));
            assertEquals(0xFFFFFFFF, mainColors.get(0));
            // The shadow's first vertex lies right of the main text's, so the shadow is offset. It
            // was submitted first, so the main text draws over it.
            assertTrue(shadow.get(0)[0] > main.get(0)[0]);
            // An edge at 10.3 would fall on 20.6 device pixels; snapping moves edges to whole
            // device pixels, such as 21, which is 10.5 GUI units.
            for (float[] vertex : main) {
                // Two device pixels a GUI unit: edges lie on half units.
                assertEquals(Math.round(vertex[0] * 2.0F), vertex[0] * 2.0F, 1.0E-3F);
            }
            // The element carries the scissor area, and its bounds end inside the 50-unit width.
            assertEquals(50, states.get(1).scissorArea().width());
            assertTrue(states.get(1).bounds().right() <= 50);
        } finally {
            minecraft.getWindow().setGuiScale(1.0);
        }
    }

    /**
     * Collects the elements submitted to the graphics' GUI render state in submission order,
     * reaching that private state through the mixin accessor.
     */
    static List<GuiElementRenderState> states(GuiGraphicsExtractor graphics) {
        List<GuiElementRenderState> states = new ArrayList<>();
        ((IMixinGuiGraphicsExtractor) graphics).get_guiRenderState_FancyMenu().forEachElement(states::add);
        return states;
    }

    /** The built vertices as {x, y, u, v}; their colours go to the list. */
    static List<float[]> vertices(GuiElementRenderState state, List<Integer> colors) {
        List<float[]> vertices = new ArrayList<>();
        // Replays the element's vertex building into a recording consumer; each addVertex starts a
        // new entry with UV zero.
        state.buildVertices(new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices.add(new float[] { x, y, 0.0F, 0.0F });
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                // setUv fills in the most recent entry, so it relies on addVertex coming first for
                // every vertex.
                vertices.getLast()[2] = u;
                vertices.getLast()[3] = v;
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                // One colour is added per vertex, so index i in colors belongs to vertex i.
                colors.add(argb);
                return this;
            }
        });
        return vertices;
    }

}
