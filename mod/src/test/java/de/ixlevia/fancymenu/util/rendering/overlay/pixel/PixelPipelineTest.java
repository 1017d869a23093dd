/*
 * Tests the pixel overlay's building blocks one at a time. A PixelCanvas is drawn through
 * PixelGraphics until its pixels reach a game texture. A PixelAtlas bakes sprite and palette pairs
 * into pages. PixelSurfaces turns collision boxes into surfaces that keep their state objects.
 * findCanvasTexture finds the canvas texture in the texture manager by its identifier, and
 * MemoryTexture lets the atlas test read baked pixels from plain memory.
 */
package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.rendering.overlay.CollisionAreaBounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class PixelPipelineTest {

    /** The game texture registered for the canvas of the given name, found by its identifier. */
    @Nullable
    public static DynamicTexture findCanvasTexture(@NotNull String canvasName) {
        // Tries suffixes 0 to 9999 in the canvas identifier and returns the first one registered
        // as a DynamicTexture, or null when none is.
        for (int id = 0; id < 10_000; id++) {
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("fancymenu", "pixel_overlay/canvas_" + canvasName + "_" + id));
            if (texture instanceof DynamicTexture dynamic) return dynamic;
        }
        return null;
    }

    @Test
    void canvasPixelsReachTheGameTexture() {
        TestGame.start();
        PixelCanvas canvas = new PixelCanvas("pipeline_test");
        canvas.resize(8, 4);
        // Drawing begins on a 320 by 240 extractor.
        PixelGraphics graphics = new PixelGraphics().begin(new GuiGraphicsExtractor(320, 240), 320, 240);
        // A blank canvas gets its texture without any write.
        graphics.canvas(canvas, 0, 0);
        DynamicTexture texture = findCanvasTexture("pipeline_test");
        assertNotNull(texture);
        // An opaque pixel at (2, 1).
        canvas.set(2, 1, 0xFF112233);
        // Half-alpha red over the whole bottom row: 8 by 1 at y 3.
        canvas.blendRect(0, 3, 8, 1, 0x80FF0000);
        assertTrue(canvas.isDirty());
        graphics.canvas(canvas, 0, 0);
        // Drawing the canvas uploads its changes and clears the dirty flag.
        assertFalse(canvas.isDirty());
        assertEquals(0xFF112233, texture.getPixels().getPixel(2, 1));
        // (5, 3) lies in the blended row; blended over a blank pixel, the result equals the blend
        // colour itself.
        assertEquals(0x80FF0000, texture.getPixels().getPixel(5, 3));
        // Uploaded to the GPU texture, RGBA bytes.
        byte[] texels = texture.getTexture().texels();
        // Pixel (2, 1) of an 8-wide canvas at four bytes per pixel starts at byte (1 * 8 + 2) * 4
        // = 40.
        int offset = (1 * 8 + 2) * 4;
        // The ARGB value 0xFF112233 is stored as the bytes R, G, B, A.
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, (byte) 0xFF}, new byte[]{texels[offset], texels[offset + 1], texels[offset + 2], texels[offset + 3]});
        // One quad per canvas call made so far, which is two.
        assertEquals(2, graphics.quadCount());
        // Released textures leave the texture manager; the next flush makes a new one with the kept pixels.
        canvas.releaseTexture();
        assertNull(findCanvasTexture("pipeline_test"));
        graphics.canvas(canvas, 0, 0);
        // The new texture has the pixel set before the release, so the canvas kept its pixels.
        assertEquals(0xFF112233, findCanvasTexture("pipeline_test").getPixels().getPixel(2, 1));
        graphics.end();
        canvas.close();
    }

    @Test
    void atlasBakesSharesAndEvictsVariants() {
        List<MemoryTexture> created = new ArrayList<>();
        // Each page the atlas asks for becomes a MemoryTexture kept in created, so the test can
        // read baked pixels and see whether a page was closed.
        PixelAtlas atlas = new PixelAtlas((namespace, width, height) -> {
            MemoryTexture texture = new MemoryTexture(width, height);
            created.add(texture);
            return texture;
        });
        // Two rows "ab" and ".a" give a 2 by 2 sprite whose lower-left cell is '.', a character
        // the palette below defines no colour for.
        PixelSprite sprite = PixelSprite.of("ab", ".a");
        // a is opaque red; b is green with alpha 128, which appears as the 0x80 top byte below.
        PixelPalette palette = PixelPalette.builder().rgb('a', 0xFF0000).rgb('b', 0x00FF00, 128).build();
        PixelAtlas.Entry entry = atlas.resolve(sprite, palette);
        assertNotNull(entry);
        // Palettes are matched by value too, so an equal palette shares the baked entry.
        assertSame(entry, atlas.resolve(sprite, PixelPalette.builder().rgb('a', 0xFF0000).rgb('b', 0x00FF00, 128).build()));
        assertEquals(1, atlas.getPageCount());
        MemoryTexture page = created.get(0);
        // entry.u and entry.v give the sprite's top-left texel in the page, indexed row by row as
        // v * width + u.
        assertEquals(0xFFFF0000, page.pixels[entry.v * page.width + entry.u]);
        assertEquals(0x8000FF00, page.pixels[entry.v * page.width + entry.u + 1]);
        // The row above the entry belongs to the gutter.
        assertEquals(0, page.pixels[(entry.v - 1) * page.width + entry.u], "gutter stays transparent");
        // A sprite without visible pixels is no entry to draw.
        assertNull(atlas.resolve(PixelSprite.of("a"), PixelPalette.EMPTY));
        // Unused entries are forgotten after IDLE_RUNS_BEFORE_EVICTION runs, then the empty page is released.
        for (int i = 0; i <= PixelAtlas.IDLE_RUNS_BEFORE_EVICTION; i++) atlas.maintain();
        assertEquals(0, atlas.getEntryCount());
        assertEquals(0, atlas.getPageCount());
        assertTrue(page.isClosed());
    }

    @Test
    void surfacesKeepTheirStatesWhileTheBoxesStay() {
        // Each surface's state is built from its x, so a later check can tell which surface a
        // state belongs to.
        PixelSurfaces<String> surfaces = new PixelSurfaces<>(surface -> "state@" + surface.x());
        // update returns true when the surfaces changed; the screen here is 400 by 300.
        assertTrue(surfaces.update(List.of(new CollisionAreaBounds(10, 50, 100, 20), new CollisionAreaBounds(0, 0, 0, 5)), 400, 300));
        PixelSurfaces.Surface<String> element = surfaces.elements().get(0);
        // The zero-width box is skipped, the floor comes last and spans the screen.
        assertEquals(1, surfaces.elements().size());
        assertEquals(List.of(element, surfaces.floor()), surfaces.all());
        // totalWidth sums the widths: 100 for the box plus 400 for the floor, which spans the
        // screen.
        assertEquals(500, surfaces.totalWidth());
        // The rest height is one above the box's top at 50.
        assertEquals(49, element.restY());
        // A new list with the same boxes changes nothing.
        assertFalse(surfaces.update(List.of(new CollisionAreaBounds(10, 50, 100, 20)), 400, 300));
        // A moved box gets a new surface, the kept one keeps its state object.
        assertTrue(surfaces.update(List.of(new CollisionAreaBounds(10, 50, 100, 20), new CollisionAreaBounds(200, 80, 50, 10)), 400, 300));
        assertSame(element, surfaces.elements().get(0));
        assertEquals("state@200", surfaces.elements().get(1).state());
        // x 20 lies inside the box's span of 10 to 110, and the range 40 to 60 contains its rest
        // height 49.
        assertSame(element, surfaces.findLanding(20, 40, 60));
        // No box covers (5, 5), and the zero-width box was skipped.
        assertNull(surfaces.findElementAt(5, 5));
    }

    /** A pixel texture in plain memory. */
    static final class MemoryTexture implements PixelTexture {

        final int width;
        final int height;
        /**
         * Pixels row by row, width * height ints, starting out all 0.
         */
        final int[] pixels;
        /**
         * Set by close and read through isClosed, so the eviction test can see that the empty page
         * was released.
         */
        boolean closed = false;

        MemoryTexture(int width, int height) {
            this.width = width;
            this.height = height;
            this.pixels = new int[width * height];
        }

        @Override public int width() { return this.width; }
        @Override public int height() { return this.height; }
        @Override public void write(@NotNull int[] src, int srcOffset, int srcStride, int x, int y, int width, int height) {
            // Copies height rows of width ints each, every source row srcStride further on, into
            // the pixels at (x, y + row).
            for (int row = 0; row < height; row++) System.arraycopy(src, srcOffset + row * srcStride, this.pixels, (y + row) * this.width + x, width);
        }
        /**
         * Nothing to upload or draw, since the pixels stay in memory.
         */
        @Override public void upload(int startY, int endY) { }
        @Override public void draw(@NotNull GuiGraphicsExtractor graphics, int x, int y, int width, int height, int regionX, int regionY, int regionWidth, int regionHeight, boolean flipX, boolean flipY, int color) { }
        @Override public boolean isClosed() { return this.closed; }
        @Override public void close() { this.closed = true; }

    }

}
