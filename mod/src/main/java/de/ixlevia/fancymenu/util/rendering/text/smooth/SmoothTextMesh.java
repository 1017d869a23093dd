package de.ixlevia.fancymenu.util.rendering.text.smooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts {@link SmoothTextLayout}s and icons into batches of textured quads,
 * grouped by atlas page. Quad corners are in local (pose) coordinates.
 *
 * <h3>Per-page batching</h3>
 * Each glyph quad is added to the batch of the atlas page it was rasterized on;
 * decoration quads use the white pixel of the last used page (or any page).
 *
 * <h3>Device-pixel snapping</h3>
 * For an axis-aligned, uniformly scaled pose, glyph pen positions are snapped
 * to device pixels (with quarter-pixel bins for outline glyphs) so bitmaps are
 * sampled texel to pixel. Other poses, and sizes above the maximum raster
 * size, use unsnapped scaled quads instead.
 *
 * <h3>Shadow pass</h3>
 * Shadow quads go into separate batches; {@link #batchAt} returns all shadow
 * batches before the main batches, so shadows are drawn behind the text.
 *
 * <p>{@link #begin} resets the mesh; batch objects are reused across rebuilds.</p>
 */
final class SmoothTextMesh {

    /** Floats per quad inside the flat quad arrays: x0,y0,x1,y1,u0,v0,u1,v1. */
    static final int FLOATS_PER_QUAD = 8;

    /** Largest raster size; larger text is drawn scaled and without pixel snapping. */
    private static final int MAX_RASTER_SIZE = 256;
    /** Subpixel horizontal pen position bins for outline glyphs (quarter pixel). */
    private static final int SUBPIXEL_BINS = 4;
    /** Tolerance for the axis-aligned and uniform-scale checks of the pose. */
    private static final float TRANSFORM_EPSILON = 1.0e-4F;
    /** Shadow offset per text size (1.8 at size 18). */
    private static final float SHADOW_OFFSET_PER_SIZE = 0.1F;

    /** Reused batch objects; in {@link #batchAt}, indices below shadowBatchCount are shadow batches. */
    private final List<Batch> shadowBatches = new ArrayList<>();
    private final List<Batch> mainBatches = new ArrayList<>();
    private int shadowBatchCount;
    private int mainBatchCount;

    private final Random obfuscationRandom = new Random();

    private SmoothFont font;
    private float m00;
    private float m01;
    private float m10;
    private float m11;
    private float m20;
    private float m21;
    private float guiScale;
    private boolean pixelAligned;
    private float deviceScale;

    /** Resets the mesh and stores the font and device transform used for this rebuild. */
    void begin(@NotNull SmoothFont font, float m00, float m01, float m10, float m11, float m20, float m21, float guiScale) {
        this.font = font;
        this.m00 = m00;
        this.m01 = m01;
        this.m10 = m10;
        this.m11 = m11;
        this.m20 = m20;
        this.m21 = m21;
        // A non-positive, NaN or infinite guiScale falls back to 1, so toLocalX and toLocalY never
        // divide by zero through it.
        this.guiScale = guiScale > 0.0F && Float.isFinite(guiScale) ? guiScale : 1.0F;
        boolean axisAligned = Math.abs(m01) < TRANSFORM_EPSILON && Math.abs(m10) < TRANSFORM_EPSILON;
        // The tolerance is relative for larger scales. At m00 = 2 the allowed difference is 2e-4;
        // below 1 it is an absolute 1e-4.
        boolean uniform = Math.abs(m00 - m11) <= TRANSFORM_EPSILON * Math.max(1.0F, Math.abs(m00));
        // m00 > 0 excludes mirrored and zero-scale poses; toLocalX divides by m00 and is used only
        // on aligned paths.
        this.pixelAligned = axisAligned && uniform && m00 > 0.0F;
        // sqrt(|det|) measures the area scale. A uniform scale of 2, rotated or not, gives det 4
        // and a poseScale of 2.
        float poseScale = (float) Math.sqrt(Math.abs(m00 * m11 - m01 * m10));
        // A degenerate or non-finite pose counts as scale 1. For example, guiScale 2 with
        // poseScale 1.5 gives 3 device pixels per local unit.
        this.deviceScale = this.guiScale * (Float.isFinite(poseScale) && poseScale > 0.0F ? poseScale : 1.0F);
        this.shadowBatchCount = 0;
        this.mainBatchCount = 0;
    }

    /**
     * Adds the glyph and underline/strikethrough quads of a layout.
     *
     * @param layout layout to add
     * @param x      left edge of the text
     * @param y      top edge of the text
     * @param size   text size in local units
     * @param color  base color as ARGB
     * @param shadow true = add the darkened, offset shadow quads
     */
    void addLayout(@NotNull SmoothTextLayout layout,
                   float x,
                   float y,
                   float size,
                   int color,
                   boolean shadow) {
        SmoothFont font = this.font;
        SmoothGlyphAtlas atlas = font.atlas();
        // The device pixel size drives the raster size. Size 9 at deviceScale 2 gives 18 px, so
        // raster 18.
        float pixelSize = size * this.deviceScale;
        int rasterSize = quantizeRasterSize(pixelSize);
        boolean aligned = this.pixelAligned && pixelSize <= MAX_RASTER_SIZE;
        // In aligned mode one device pixel is 1 / (guiScale * m00) local units. Otherwise raster
        // pixels map back through size / rasterSize. For example, size 100 at deviceScale 3 gives
        // 300 px, which is capped to raster 256, so 100/256 local per pixel.
        float localPerPixel = aligned ? 1.0F / (this.guiScale * this.m00) : size / rasterSize;

        // The shadow offset is in local units: size 18 shifts by 1.8 on both axes.
        float offset = shadow ? size * SHADOW_OFFSET_PER_SIZE : 0.0F;
        float originX = x + offset;
        float baseline = y + offset + font.getAscent(size) + font.getYOffset(size);

        float lineHeight = font.getLineHeight(size);
        float colorScale = font.colorGlyphScale();
        float colorEmPixels = rasterSize * colorScale;
        float colorInkTop = font.capHeightEm() * rasterSize * 0.5F;

        float underlineOffset = font.getUnderlineOffset(size);
        float underlineThickness = font.getUnderlineThickness(size);
        float strikeOffset = font.getStrikethroughOffset(size);
        float strikeThickness = font.getStrikethroughThickness(size);

        long now = System.nanoTime();
        int alpha = color & 0xFF000000;
        SmoothGlyphAtlas.Page lastPage = null;

        for (int i = 0; i < layout.glyphCount; i++) {
            byte flags = layout.glyphFlags[i];
            boolean colorGlyph = (flags & SmoothTextLayout.GLYPH_COLOR) != 0;
            int sourceIndex = layout.glyphSources[i];
            SmoothFontSource.Loaded source = font.source(sourceIndex).get();
            // Glyphs whose source is not loaded are skipped and produce no quad.
            if (source == null) continue;
            // Bold is bit 1 and italic is bit 2. Color glyphs always use style 0, so their bold
            // and italic flags never create separate raster entries.
            int styleIndex = colorGlyph ? 0
                    : ((flags & SmoothTextLayout.GLYPH_BOLD) != 0 ? 1 : 0) | ((flags & SmoothTextLayout.GLYPH_ITALIC) != 0 ? 2 : 0);

            int glyphId = layout.glyphIds[i];
            if ((flags & SmoothTextLayout.GLYPH_OBFUSCATED) != 0) {
                // The replacement is picked before the key is built, so the atlas caches the
                // replacement's bitmap. The shared Random means each addLayout call can pick
                // different glyphs.
                glyphId = source.obfuscatedGlyph(styleIndex, glyphId, layout.glyphAdvances[i], this.obfuscationRandom);
            }

            float penX = originX + layout.glyphX[i] * size;
            float penY = baseline + layout.glyphLines[i] * lineHeight;

            int bin = 0;
            float px = 0.0F;
            float py = 0.0F;
            if (aligned) {
                // Snap the pen in device pixels, not in local units, so equal
                // glyphs sample their bitmaps the same way everywhere.
                float deviceX = toDeviceX(penX);
                if (colorGlyph) {
                    // Color glyphs use whole-pixel pens only.
                    px = Math.round(deviceX);
                } else {
                    // Rounds to the nearest quarter pixel and splits it into a whole pixel and a
                    // bin. For deviceX 10.6: round(42.4) / 4 = 10.5, so px = 10 and bin = 2. For
                    // 10.9: round(43.6) / 4 = 11.0, so px = 11 and bin = 0. The & 3 keeps the bin
                    // in 0..3.
                    float snapped = Math.round(deviceX * SUBPIXEL_BINS) / (float) SUBPIXEL_BINS;
                    px = (float) Math.floor(snapped);
                    bin = Math.round((snapped - px) * SUBPIXEL_BINS) & (SUBPIXEL_BINS - 1);
                }
                py = Math.round(toDeviceY(penY));
            }
            // The bin is part of the key, so one glyph at different quarter-pixel offsets gets
            // separate atlas entries. The unaligned path always uses bin 0.
            long key = SmoothGlyphAtlas.key(sourceIndex, glyphId, styleIndex, rasterSize, bin);
            SmoothGlyphAtlas.Glyph glyph = atlas.find(key);
            if (glyph == null) {
                SmoothGlyphRasterizer.GlyphBitmap bitmap = colorGlyph
                        ? SmoothGlyphRasterizer.rasterizeColor(source, glyphId, colorEmPixels, colorInkTop)
                        : SmoothGlyphRasterizer.rasterizeOutline(source.rasterFont(styleIndex, rasterSize), glyphId, bin / (float) SUBPIXEL_BINS);
                glyph = atlas.add(key, bitmap);
            }
            SmoothGlyphAtlas.Page page = glyph.page();
            // Glyphs without ink have no page and add no quad.
            if (page == null) continue; // no ink

            // In aligned mode the quad edges are computed in device pixels and
            // converted back, so every texel maps onto one device pixel.
            float left;
            float top;
            float right;
            float bottom;
            if (aligned) {
                left = toLocalX(px + glyph.left());
                top = toLocalY(py + glyph.top());
                right = toLocalX(px + glyph.left() + glyph.width());
                bottom = toLocalY(py + glyph.top() + glyph.height());
            } else {
                float rawLeft = penX + glyph.left() * localPerPixel;
                float rawTop = penY + glyph.top() * localPerPixel;
                left = rawLeft;
                top = rawTop;
                right = rawLeft + glyph.width() * localPerPixel;
                bottom = rawTop + glyph.height() * localPerPixel;
            }

            // Color glyphs keep only the base alpha and take white RGB, so their own pixels are
            // not tinted and the style color is ignored.
            int glyphColor = colorGlyph ? alpha | 0x00FFFFFF : SmoothStyledText.resolveColor(layout.glyphStyles[i], color);
            if (shadow) glyphColor = darken(glyphColor);

            // Stamps each page once per run of consecutive glyphs on it, all with the same
            // timestamp.
            if (page != lastPage) {
                page.lastUsedNanos = now;
                lastPage = page;
            }
            batch(page, shadow).add(left, top, right, bottom, glyph.u0(), glyph.v0(), glyph.u1(), glyph.v1(), glyphColor);
        }

        for (int i = 0; i < layout.decorationCount; i++) {
            boolean underline = layout.decorationKinds[i] == SmoothTextLayout.DECORATION_UNDERLINE;
            float rawY = baseline + layout.decorationLines[i] * lineHeight
                    + (underline ? underlineOffset : strikeOffset);
            float rawThickness = underline ? underlineThickness : strikeThickness;

            float left = originX + layout.decorationStarts[i] * size;
            float right = originX + layout.decorationEnds[i] * size;
            float top = rawY;
            float bottom = rawY + rawThickness;
            if (aligned) {
                // Snap the stroke to the device pixel grid, at least one pixel thick.
                float deviceThickness = Math.max(1.0F, Math.round(rawThickness * this.guiScale * this.m00));
                float deviceTop = Math.round(toDeviceY(rawY));
                left = toLocalX(Math.round(toDeviceX(left)));
                right = toLocalX(Math.round(toDeviceX(right)));
                top = toLocalY(deviceTop);
                bottom = toLocalY(deviceTop + deviceThickness);
            }
            // Drops strokes that snapped to zero width.
            if (right <= left) continue;

            // Decorations use the last glyph's page so they can share its batch, falling back to
            // any page when no glyph produced a quad. u0 == u1 and v0 == v1 make the quad sample
            // one white texel.
            SmoothGlyphAtlas.Page page = lastPage != null ? lastPage : atlas.anyPage();
            int decorationColor = SmoothStyledText.resolveColor(layout.decorationStyles[i], color);
            if (shadow) decorationColor = darken(decorationColor);
            page.lastUsedNanos = now;
            batch(page, shadow).add(left, top, right, bottom, page.whiteU, page.whiteV, page.whiteU, page.whiteV, decorationColor);
        }
    }

    /**
     * Adds one icon glyph as a single quad, centered in the given box and
     * scaled to fit it while keeping the icon's aspect ratio.
     */
    void addIcon(@NotNull SmoothFont.IconGlyph icon, float x, float y, float width, float height, int color) {
        float inkWidth = icon.inkWidth();
        float inkHeight = icon.inkHeight();
        // The scale fits the ink box inside the target box. A zero or NaN ink size, or a zero box,
        // gives a non-positive, NaN or infinite scale and nothing is added.
        float scale = Math.min(width / inkWidth, height / inkHeight);
        if (!(scale > 0.0F) || !Float.isFinite(scale)) return;

        float inkMajor = Math.max(inkWidth, inkHeight);
        float majorPixels = inkMajor * scale * this.deviceScale;
        int rasterMajor = quantizeRasterSize(majorPixels);
        // Ink major 1 em at scale 16 and deviceScale 2 gives 32 px, so raster 32 and 32 pixels per
        // em.
        float pixelsPerEm = rasterMajor / inkMajor;

        SmoothGlyphAtlas atlas = this.font.atlas();
        long key = SmoothGlyphAtlas.iconKey(icon.source(), icon.glyphId(), rasterMajor);
        SmoothGlyphAtlas.Glyph glyph = atlas.find(key);
        if (glyph == null) {
            glyph = atlas.add(key, SmoothGlyphRasterizer.rasterizeIcon(icon, pixelsPerEm));
        }
        SmoothGlyphAtlas.Page page = glyph.page();
        if (page == null) return;

        // In aligned mode the ink's top-left corner is snapped to device pixels
        // and the quad edges are converted back to local space.
        float left;
        float top;
        float right;
        float bottom;
        float centerX = x + width * 0.5F;
        float centerY = y + height * 0.5F;
        if (this.pixelAligned && majorPixels <= MAX_RASTER_SIZE) {
            // Centers the ink in device pixels first, then snaps its top-left corner to whole
            // pixels.
            float deviceLeft = Math.round(toDeviceX(centerX) - inkWidth * pixelsPerEm * 0.5F);
            float deviceTop = Math.round(toDeviceY(centerY) - inkHeight * pixelsPerEm * 0.5F);
            left = toLocalX(deviceLeft + glyph.left());
            top = toLocalY(deviceTop + glyph.top());
            right = toLocalX(deviceLeft + glyph.left() + glyph.width());
            bottom = toLocalY(deviceTop + glyph.top() + glyph.height());
        } else {
            float pixelToLocal = scale / pixelsPerEm;
            left = centerX - inkWidth * scale * 0.5F + glyph.left() * pixelToLocal;
            top = centerY - inkHeight * scale * 0.5F + glyph.top() * pixelToLocal;
            right = left + glyph.width() * pixelToLocal;
            bottom = top + glyph.height() * pixelToLocal;
        }

        page.lastUsedNanos = System.nanoTime();
        batch(page, false).add(left, top, right, bottom, glyph.u0(), glyph.v0(), glyph.u1(), glyph.v1(), color);
    }

    @NotNull
    Batch batchAt(int index) {
        // Shadow batches take the lowest indices so they are drawn before the text.
        return index < this.shadowBatchCount ? this.shadowBatches.get(index) : this.mainBatches.get(index - this.shadowBatchCount);
    }

    int batchCount() {
        return this.shadowBatchCount + this.mainBatchCount;
    }

    @NotNull
    private Batch batch(@NotNull SmoothGlyphAtlas.Page page, boolean shadow) {
        List<Batch> batches = shadow ? this.shadowBatches : this.mainBatches;
        int count = shadow ? this.shadowBatchCount : this.mainBatchCount;
        for (int i = 0; i < count; i++) {
            Batch batch = batches.get(i);
            if (batch.page == page) return batch;
        }
        Batch batch;
        // Reuses batch objects left from earlier rebuilds; reset clears the count and bounds but
        // keeps the arrays.
        if (count < batches.size()) {
            batch = batches.get(count);
        } else {
            batch = new Batch();
            batches.add(batch);
        }
        batch.reset(page);
        if (shadow) this.shadowBatchCount++;
        else this.mainBatchCount++;
        return batch;
    }

    private float toDeviceX(float localX) {
        return (this.m00 * localX + this.m20) * this.guiScale;
    }

    private float toDeviceY(float localY) {
        return (this.m11 * localY + this.m21) * this.guiScale;
    }

    private float toLocalX(float deviceX) {
        return (deviceX / this.guiScale - this.m20) / this.m00;
    }

    private float toLocalY(float deviceY) {
        return (deviceY / this.guiScale - this.m21) / this.m11;
    }

    /**
     * Quantizes a pixel size to a raster size: 1px steps up to 48,
     * 2px up to 96, 4px beyond, capped at {@link #MAX_RASTER_SIZE}.
     */
    static int quantizeRasterSize(float pixelSize) {
        // NaN, infinite and sizes up to 1 px give 1. For example, 50.3 uses step 2 and gives 50,
        // and 97 uses step 4 and gives 96.
        if (!Float.isFinite(pixelSize) || pixelSize <= 1.0F) return 1;
        if (pixelSize >= MAX_RASTER_SIZE) return MAX_RASTER_SIZE;
        int step = pixelSize <= 48.0F ? 1 : (pixelSize <= 96.0F ? 2 : 4);
        return Math.min(MAX_RASTER_SIZE, Math.max(1, Math.round(pixelSize / step) * step));
    }

    static int darken(int argb) {
        // Each channel drops to a quarter and alpha is kept, so 0xFFFF8040 becomes 0xFF3F2010.
        int red = ((argb >> 16) & 0xFF) / 4;
        int green = ((argb >> 8) & 0xFF) / 4;
        int blue = (argb & 0xFF) / 4;
        return (argb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /**
     * One atlas page worth of quads. Quads are stored as flat fields
     * (see {@link #FLOATS_PER_QUAD}) and expanded into four vertices each
     * when the vertices are built.
     */
    static final class Batch {

        @Nullable SmoothGlyphAtlas.Page page;
        float[] quads = new float[32 * FLOATS_PER_QUAD];
        int[] colors = new int[32];
        int quadCount;

        /** Local-space bounds of the quads. */
        float minX;
        float minY;
        float maxX;
        float maxY;

        private void reset(@NotNull SmoothGlyphAtlas.Page page) {
            this.page = page;
            this.quadCount = 0;
            this.minX = Float.POSITIVE_INFINITY;
            this.minY = Float.POSITIVE_INFINITY;
            this.maxX = Float.NEGATIVE_INFINITY;
            this.maxY = Float.NEGATIVE_INFINITY;
        }

        private void add(float x0, float y0, float x1, float y1,
                         float u0, float v0, float u1, float v1, int color) {
            // colors.length is the quad capacity and quads holds 8 floats per quad, so the two
            // arrays double together.
            if (this.quadCount == this.colors.length) {
                this.quads = Arrays.copyOf(this.quads, this.quads.length * 2);
                this.colors = Arrays.copyOf(this.colors, this.colors.length * 2);
            }
            int i = this.quadCount * FLOATS_PER_QUAD;
            this.quads[i] = x0;
            this.quads[i + 1] = y0;
            this.quads[i + 2] = x1;
            this.quads[i + 3] = y1;
            this.quads[i + 4] = u0;
            this.quads[i + 5] = v0;
            this.quads[i + 6] = u1;
            this.quads[i + 7] = v1;
            this.colors[this.quadCount] = color;
            this.quadCount++;

            // Taking the min and max of both corners keeps the bounds right even if a quad's
            // corners are reversed.
            this.minX = Math.min(this.minX, Math.min(x0, x1));
            this.minY = Math.min(this.minY, Math.min(y0, y1));
            this.maxX = Math.max(this.maxX, Math.max(x0, x1));
            this.maxY = Math.max(this.maxY, Math.max(y0, y1));
        }

    }

}
