package de.ixlevia.fancymenu.util.rendering.text.smooth;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless glyph rendering: rasterizes an outlined glyph or a vector icon into a padded tile bitmap at an exact pixel
 * size.
 *
 * <p>The rasterizer does not own any state, cache or GPU resource - coverage rendering happens through
 * {@link java.awt.Graphics2D} anti-aliased fills. Outlines with empty bounds resolve to {@link #EMPTY}.
 */
final class SmoothGlyphRasterizer {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Transparent border around every tile. */
    static final int PADDING = 1;

    /** The shared rendering of the empty (invisible) glyph. */
    static final GlyphBitmap EMPTY = new GlyphBitmap(0, 0, 0, 0, false, null, null);

    /** Subtracted before rounding ink sizes up, so float error does not add an extra pixel. */
    private static final float INK_EDGE_TOLERANCE = 0.001F;

    private SmoothGlyphRasterizer() {
    }

    /** Rasterizes a monochrome glyph outline in the font's glyph coordinate space (y-down, baseline at y=0). */
    static @NotNull GlyphBitmap rasterizeOutline(@NotNull Font rasterFont, int glyphCode, float subpixelOffsetX) {
        GlyphVector vector = rasterFont.createGlyphVector(SmoothFontSource.RENDER_CONTEXT, new int[]{ glyphCode });
        // The outline is shifted by the subpixel pen offset, so each fractional offset gets its
        // own coverage. getBounds() rounds outward to whole pixels.
        Shape outline = vector.getGlyphOutline(0, subpixelOffsetX, 0.0F);
        Rectangle bounds = outline.getBounds();
        if (bounds.isEmpty()) {
            return EMPTY;
        }
        // The tile origin lies one pixel outside the ink. For example, bounds (2,-10, 5x10) give
        // origin (1,-11) and a 7x12 tile.
        return fillCoverage(outline, bounds.x - PADDING, bounds.y - PADDING,
                bounds.width + 2 * PADDING, bounds.height + 2 * PADDING);
    }

    /**
     * Rasterizes a vector icon scaled to the target em size. The tile origin (left/top) lies {@link #PADDING}
     * pixels outside the scaled ink bounds.
     */
    static @NotNull GlyphBitmap rasterizeIcon(@NotNull SmoothFont.IconGlyph glyph, float emPixels) {
        // inkWidth is a fraction of the em. For example, 0.5 * 20.0006 = 10.0003 would round up to
        // 11 pixels, but with the tolerance it gives 10.
        int inkWidth = (int) Math.ceil(glyph.inkWidth() * emPixels - INK_EDGE_TOLERANCE);
        int inkHeight = (int) Math.ceil(glyph.inkHeight() * emPixels - INK_EDGE_TOLERANCE);
        if (inkWidth <= 0 || inkHeight <= 0) {
            return EMPTY;
        }
        // Scale from 64-unit em space to pixels and shift the ink box to the tile origin in one transform
        double scale = emPixels / SmoothFontSource.LAYOUT_SIZE;
        AffineTransform transform = AffineTransform.getTranslateInstance(-glyph.minX() * emPixels, -glyph.minY() * emPixels);
        transform.scale(scale, scale);
        Shape scaled = transform.createTransformedShape(glyph.outline());
        return fillCoverage(scaled, -PADDING, -PADDING, inkWidth + 2 * PADDING, inkHeight + 2 * PADDING);
    }

    /** Fills the shape anti-aliased and reads back the white-on-transparent coverage bitmap. */
    private static @NotNull GlyphBitmap fillCoverage(@NotNull Shape shape, int fillOriginX, int fillOriginY,
                                                     int widthPixels, int heightPixels) {
        BufferedImage image = new BufferedImage(widthPixels, heightPixels, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = createGraphics(image);
        graphics.setColor(Color.WHITE);
        // Shape point (fillOriginX, fillOriginY) lands on pixel (0,0) of the tile.
        graphics.translate(-fillOriginX, -fillOriginY);
        graphics.fill(shape);
        graphics.dispose();
        int[] argb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        byte[] coverage = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // Only alpha is kept. With a white fill on transparent, alpha is the coverage and the
            // color channels carry no information.
            coverage[i] = (byte) (argb[i] >>> 24);
        }
        return new GlyphBitmap(widthPixels, heightPixels, fillOriginX, fillOriginY, false, coverage, null);
    }

    /** Rasterizes a color glyph at the requested em size, as straight ARGB with bleed padding. */
    static @NotNull GlyphBitmap rasterizeColor(@NotNull SmoothFontSource.Loaded loaded, int glyphCode,
                                               float emPixels, float lockedCenterAboveBaseline) {
        ColorGlyphReader reader = loaded.colorGlyphs;
        if (reader == null || emPixels <= 0.0F) {
            return EMPTY;
        }
        int[] layers = reader.findLayers(glyphCode);
        // A layer list takes precedence over an embedded bitmap for the same glyph.
        if (layers != null) {
            return rasterizeLayers(loaded, layers, emPixels, lockedCenterAboveBaseline);
        }
        ColorGlyphReader.EmbeddedBitmap bitmap = reader.findBitmap(glyphCode, emPixels);
        if (bitmap == null) {
            return EMPTY;
        }
        BufferedImage decoded = decode(bitmap.imageData());
        if (decoded == null) {
            return EMPTY;
        }
        float scale = emPixels / bitmap.ppem();
        // Sizes are clamped to at least 1 so scaling never creates a zero-sized image. For
        // example, a 136px bitmap at ppem 109 drawn at 16 em pixels gives round(136 * 0.147) = 20.
        int width = Math.max(1, Math.round(decoded.getWidth() * scale));
        int height = Math.max(1, Math.round(decoded.getHeight() * scale));
        int[] rgba = scaleToStraightArgb(decoded, width, height);
        // Embedded bitmaps are centered vertically on the shared center line
        int left = Math.round(bitmap.offsetX() * scale) - PADDING;
        // The bitmap's vertical middle sits on the shared center line. For example, a center 4
        // above the baseline and height 16 give top = round(-4 - 8) - 1 = -13.
        int top = Math.round(-lockedCenterAboveBaseline - height / 2.0F) - PADDING;
        return padAndBleed(rgba, width, height, left, top);
    }

    /** Renders flat colored layers onto one tile, positioned on the centered baseline (y-down). */
    private static @NotNull GlyphBitmap rasterizeLayers(@NotNull SmoothFontSource.Loaded loaded, @NotNull int[] layers,
                                                        float emPixels, float lockedCenterAboveBaseline) {
        Font font = loaded.rasterFont(0, Math.max(1, Math.round(emPixels)));
        // Layers are (glyph code, ARGB color) pairs. A trailing odd entry is ignored.
        Shape[] outlines = new Shape[layers.length / 2];
        Rectangle2D bounds = null;
        for (int i = 0; i < outlines.length; i++) {
            GlyphVector vector = font.createGlyphVector(SmoothFontSource.RENDER_CONTEXT, new int[]{ layers[i * 2] });
            outlines[i] = vector.getGlyphOutline(0);
            Rectangle2D layerBounds = outlines[i].getBounds2D();
            if (!layerBounds.isEmpty()) {
                // Empty layers are left out of the union but are still filled below.
                bounds = (bounds == null) ? layerBounds : bounds.createUnion(layerBounds);
            }
        }
        if (bounds == null) {
            return EMPTY;
        }
        // Baseline that centers the font's ascent+descent box on the shared center line (y-down)
        OpenTypeTables tables = loaded.tables;
        // Without font tables, ascent and descent fall back to 80% and 20% of the em.
        float unitsPerEm = (tables != null) ? tables.unitsPerEm() : 1.0F;
        float ascent = (tables != null) ? (tables.ascender() / unitsPerEm * emPixels) : (emPixels * 0.8F);
        float descent = (tables != null) ? (-tables.descender() / unitsPerEm * emPixels) : (emPixels * 0.2F);
        // For example, at 20 em pixels without tables (ascent 16, descent 4) with the center 6
        // above the baseline: emTopY = -6 - 10 = -16 and baselineY = 0.
        float emTopY = -lockedCenterAboveBaseline - (ascent + descent) / 2.0F;
        int baselineY = Math.round(emTopY + ascent);
        // Floor and ceil make the tile cover the fractional bounds completely.
        int boundsX = (int) Math.floor(bounds.getMinX());
        int boundsY = (int) Math.floor(bounds.getMinY());
        int widthPixels = (int) Math.ceil(bounds.getMaxX()) - boundsX;
        int heightPixels = (int) Math.ceil(bounds.getMaxY()) - boundsY;
        BufferedImage image = new BufferedImage(widthPixels, heightPixels, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = createGraphics(image);
        graphics.translate(-boundsX, -boundsY);
        for (int i = 0; i < outlines.length; i++) {
            // The alpha flag takes alpha from the color's high byte, so layers can be translucent.
            graphics.setColor(new Color(layers[i * 2 + 1], true));
            graphics.fill(outlines[i]);
        }
        graphics.dispose();
        int[] rgba = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        // Layer outlines are relative to the baseline, so the tile top is the centered baseline
        // plus the outline's minimum y.
        return padAndBleed(rgba, widthPixels, heightPixels, boundsX - PADDING, baselineY + boundsY - PADDING);
    }

    private static @Nullable BufferedImage decode(byte @NotNull [] imageData) {
        try {
            return ImageIO.read(new ByteArrayInputStream(imageData));
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("[FANCYMENU] Failed to decode an embedded color glyph bitmap.", ex);
            return null;
        }
    }

    /**
     * Scales by repeated half-steps with bilinear filtering, finishes with one bicubic step
     * and converts the premultiplied result back to straight alpha.
     */
    private static @NotNull int[] scaleToStraightArgb(@NotNull BufferedImage source, int targetWidth, int targetHeight) {
        BufferedImage current = copyToPremultiplied(source, source.getWidth(), source.getHeight(), null);
        // Halving repeatedly keeps each bilinear step at half size or larger. For example, 136 ->
        // 68 -> 34 stops there because 17 < 20, then one bicubic step reaches 20.
        while (current.getWidth() / 2 >= targetWidth && current.getHeight() / 2 >= targetHeight) {
            current = copyToPremultiplied(current, current.getWidth() / 2, current.getHeight() / 2,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        if (current.getWidth() != targetWidth || current.getHeight() != targetHeight) {
            current = copyToPremultiplied(current, targetWidth, targetHeight,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        int[] data = ((DataBufferInt) current.getRaster().getDataBuffer()).getData();
        int[] argb = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            int pixel = data[i];
            int alpha = pixel >>> 24;
            // Fully transparent pixels stay 0. Otherwise unpremultiply with rounding:
            // premultiplied red 64 at alpha 128 gives (16320 + 64) / 128 = 128.
            if (alpha != 0) {
                int r = Math.min(255, (((pixel >> 16) & 0xFF) * 255 + (alpha / 2)) / alpha);
                int g = Math.min(255, (((pixel >> 8) & 0xFF) * 255 + (alpha / 2)) / alpha);
                int b = Math.min(255, ((pixel & 0xFF) * 255 + (alpha / 2)) / alpha);
                argb[i] = (alpha << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /** Draws the image scaled into a premultiplied ARGB buffer of the given size. */
    private static @NotNull BufferedImage copyToPremultiplied(@NotNull BufferedImage source, int width, int height,
                                                              @Nullable Object interpolation) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D graphics = image.createGraphics();
        // Src replaces the destination instead of blending, so the scaled alpha is copied exactly.
        graphics.setComposite(AlphaComposite.Src);
        if (interpolation != null) {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }
        // Each axis is scaled independently, so the target aspect ratio wins over the source's.
        graphics.drawImage(source, AffineTransform.getScaleInstance(width / (double) source.getWidth(),
                height / (double) source.getHeight()), null);
        graphics.dispose();
        return image;
    }

    /**
     * Surrounds the straight ARGB data with a transparent ring and bleeds the neighbors' average color into
     * the transparent texels, so bilinear filtering along cutouts never samples pure-black fringes.
     */
    static @NotNull GlyphBitmap padAndBleed(@NotNull int[] rgba, int width, int height, int left, int top) {
        int padded = width + 2 * PADDING;
        int paddedHeight = height + 2 * PADDING;
        int[] data = new int[padded * paddedHeight];
        for (int y = 0; y < height; y++) {
            // Rows are copied individually because the padded row stride differs from the source
            // width.
            System.arraycopy(rgba, y * width, data, (y + PADDING) * padded + PADDING, width);
        }
        // Neighbors are read from this snapshot, so bled colors never feed further bleeding and
        // the bleed reaches exactly one texel.
        int[] read = data.clone();
        for (int y = 0; y < paddedHeight; y++) {
            for (int x = 0; x < padded; x++) {
                if ((read[y * padded + x] >>> 24) != 0) {
                    continue;
                }
                int sumRed = 0;
                int sumGreen = 0;
                int sumBlue = 0;
                int count = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    if (ny < 0 || ny >= paddedHeight) {
                        continue;
                    }
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        if (nx < 0 || nx >= padded) {
                            continue;
                        }
                        int sample = read[ny * padded + nx];
                        if ((sample >>> 24) != 0) {
                            sumRed += (sample >> 16) & 0xFF;
                            sumGreen += (sample >> 8) & 0xFF;
                            sumBlue += sample & 0xFF;
                            count++;
                        }
                    }
                }
                if (count > 0) {
                    // Only RGB is written and alpha stays 0. For example, two opaque neighbors
                    // with red 200 and 100 give a transparent texel with red 150.
                    data[y * padded + x] = ((sumRed / count) << 16) | ((sumGreen / count) << 8) | (sumBlue / count);
                }
            }
        }
        return new GlyphBitmap(padded, paddedHeight, left, top, true, null, data);
    }

    private static @NotNull Graphics2D createGraphics(@NotNull BufferedImage image) {
        Graphics2D graphics = image.createGraphics();
        // Anti-aliasing produces the fractional coverage. Pure stroke control avoids
        // pixel-snapping the outline.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return graphics;
    }

    /**
     * A padded glyph tile. Either monochrome (straight-alpha {@code coverage} bytes, 0-255) or color (straight-alpha
     * {@code argb} ints).
     */
    record GlyphBitmap(int width, int height, int left, int top, boolean color,
                       @Nullable byte[] coverage, @Nullable int[] argb) {
        boolean isEmpty() {
            // True for EMPTY and any tile without pixels.
            return this.width <= 0 || this.height <= 0;
        }

        @Nullable
        public byte[] coverage() {
            return this.coverage;
        }

        @Nullable
        public int[] argb() {
            return this.argb;
        }
    }

}
