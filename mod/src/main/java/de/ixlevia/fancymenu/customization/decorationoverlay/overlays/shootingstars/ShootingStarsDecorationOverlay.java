package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.shootingstars;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The shooting stars overlay: twinkling stars painted once per twinkle step (six
 * times per second) into one canvas, with meteors drawn live over them that break
 * up into sparks at their tips. The stars live in the upper sky band, so the canvas
 * covers only that band.
 *
 * <p>Star count and band height are authored for a 480x270 stage and scaled to the
 * actual screen size.</p>
 */
public class ShootingStarsDecorationOverlay extends PixelDecorationOverlay<ShootingStarsDecorationOverlay> {

    // ---- stage tuning (authored for 480x270) --------------------------------------------

    private static final float STAGE_WIDTH = 480.0F;
    /**
     * Reference stage size that the star count and band height scale from.
     */
    private static final float STAGE_HEIGHT = 270.0F;
    /** Stars on the reference stage. */
    private static final int STAGE_STAR_COUNT = 90;
    /**
     * Height of the star band on the reference stage.
     */
    private static final float STAGE_STAR_BAND = 172.0F;
    /** Farthest the plus/sparkle glyphs reach (the sparkle's long reach). */
    private static final int STAR_REACH = 3;
    /** Twinkle re-rolls per second — the scintillation speed of the look. */
    private static final int TWINKLE_STEPS_PER_SECOND = 6;

    // ---- star glyphs (1 = outer, 2 = inner, 3 = white core) ------------------------------

    private static final PixelSprite STAR_PLUS = PixelSprite.of(
            ".1.",
            "121",
            ".1."
    );

    private static final PixelSprite STAR_SPARKLE = PixelSprite.of(
            "...1...",
            "...1...",
            "...2...",
            "1123211",
            "...2...",
            "...1...",
            "...1..."
    );

    /** Per tint: { bright color, dim color }. */
    private static final int[][] STAR_TINTS = new int[][]{
            { 0xFFFFFF, 0xAEC2F0 },
            { 0xFFF6D8, 0xD8C48A },
            { 0xD8ECFF, 0x8FB0E0 },
            { 0xFFE0F0, 0xD0A0C0 }
    };

    /**
     * Palettes are built once per tint. The bright variant maps outer pixels to the bright tint
     * and inner ones to white. It is only stamped with STAR_PLUS, which has no '3' pixels.
     */
    private static final PixelPalette[] STAR_PALETTES = new PixelPalette[STAR_TINTS.length];
    private static final PixelPalette[] STAR_PALETTES_BRIGHT = new PixelPalette[STAR_TINTS.length];
    static {
        for (int k = 0; k < STAR_TINTS.length; k++) {
            int[] tint = STAR_TINTS[k];
            STAR_PALETTES[k] = PixelPalette.builder().rgb('1', tint[1]).rgb('2', tint[0]).rgb('3', 0xFFFFFF).build();
            STAR_PALETTES_BRIGHT[k] = PixelPalette.builder().rgb('1', tint[0]).rgb('2', 0xFFFFFF).build();
        }
    }

    /** Alpha of a star in its dimmest phase. */
    private static final int DIM_STAR_ALPHA = 150;

    // ---- meteor colors --------------------------------------------------------------------

    private static final int TRAIL_HEAD = 0xFFFFFFFF; // the bright head segments
    private static final int TRAIL_PALE = 0xFFCFE2FF; // the trail's body
    private static final int TRAIL_BLUE = PixelMath.withAlpha(0x7FA6E8, 200); // the trail further back
    private static final int TRAIL_TAIL = PixelMath.withAlpha(0x4868B8, 130); // the sparse tail
    private static final int SPARK_WHITE = PixelMath.withAlpha(0xFFFFFF, 200);
    private static final int SPARK_BLUE = PixelMath.withAlpha(0xCFE2FF, 200);

    private final PixelCanvas starCanvas = new PixelCanvas("shooting_stars");
    private final MeteorShower meteorShower = new MeteorShower();

    private int starCount = 0;
    private int[] starX = new int[0];
    private int[] starY = new int[0];
    private int[] starTint = new int[0];
    /** 0, 1 or 2 levels added to the star's twinkle level. */
    private int[] starBoost = new int[0];
    private float[] starPhase = new float[0];
    private float[] starSpeed = new float[0];
    /** The last painted twinkle step; -1 forces the first paint after a resize. */
    private int twinkleStep = -1;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu parent, @NotNull LayoutEditorScreen editor) {
        // No settings yet.
    }

    @Override
    protected void onResize(int width, int height) {
        // Star count scales with area. For example, 960x540 gives a factor of 4, which means 360
        // stars.
        float scale = (width / STAGE_WIDTH) * (height / STAGE_HEIGHT);
        int count = Math.max(1, Math.round(STAGE_STAR_COUNT * scale));
        // Band height scales with height only. For example, 540 gives 344. The floor of STAR_REACH
        // - 1 keeps the y range below non-empty.
        int band = Math.max(STAR_REACH - 1, Math.round(STAGE_STAR_BAND * height / STAGE_HEIGHT));
        this.starCount = count;
        this.starX = new int[count];
        this.starY = new int[count];
        this.starTint = new int[count];
        this.starBoost = new int[count];
        this.starPhase = new float[count];
        this.starSpeed = new float[count];
        for (int i = 0; i < count; i++) {
            // The max keeps the x range valid on screens narrower than about 5 pixels.
            this.starX[i] = this.random.rangeInt(STAR_REACH - 1, Math.max(STAR_REACH - 1, width - STAR_REACH));
            this.starY[i] = this.random.rangeInt(STAR_REACH - 1, band);
            this.starTint[i] = this.random.rangeInt(0, STAR_TINTS.length - 1);
            // About 12% of stars get boost 2, about 35% boost 1, and the rest none.
            this.starBoost[i] = this.random.chance(0.12F) ? 2 : (this.random.chance(0.4F) ? 1 : 0);
            this.starPhase[i] = this.random.range(0.0F, 6.2831855F);
            this.starSpeed[i] = this.random.range(0.6F, 2.2F);
        }
        // The canvas covers the sky band plus the glyphs' reach below it; meteors draw live.
        int bandHeight = Math.min(height, band + STAR_REACH + 1);
        this.starCanvas.resize(width, bandHeight);
        this.twinkleStep = -1; // repaint at the current phase on the next frame
    }

    @Override
    protected void update(float deltaSeconds) {
        // The schedulers roll every frame so the shower tempo is smooth...
        this.meteorShower.update(deltaSeconds, this.random, getWidth(), getHeight());
        // ...but stars only repaint when their scintillation step actually changes.
        int step = (int) (getTime() * TWINKLE_STEPS_PER_SECOND);
        if (step != this.twinkleStep) {
            this.twinkleStep = step;
            paintStars(step / (float) TWINKLE_STEPS_PER_SECOND);
        }
    }

    private void paintStars(float stepTime) {
        PixelCanvas canvas = this.starCanvas;
        // Cleared to transparent each repaint because stars change size between levels and would
        // leave stale pixels behind.
        canvas.fillRect(0, 0, canvas.width(), canvas.height(), 0);
        for (int i = 0; i < this.starCount; i++) {
            // Each star twinkles on its own sine, quantized into brightness levels.
            float wave = (float) Math.sin(stepTime * this.starSpeed[i] + this.starPhase[i]);
            int base = (wave > 0.85F) ? 3 : ((wave > 0.4F) ? 2 : ((wave > -0.3F) ? 1 : 0));
            // Level ranges from -1 to 4. Level 4 (the sparkle) needs both a peak wave and boost 2.
            int level = base + this.starBoost[i] - 1;
            paintStar(canvas, this.starX[i], this.starY[i], this.starTint[i], level);
        }
    }

    private static void paintStar(@NotNull PixelCanvas canvas, int x, int y, int tint, int level) {
        // Level -1 also lands here, as a dim single pixel.
        if (level <= 0) {
            canvas.blend(x, y, PixelMath.withAlpha(STAR_TINTS[tint][1], DIM_STAR_ALPHA));
        } else if (level == 1) {
            canvas.blend(x, y, PixelMath.opaque(STAR_TINTS[tint][0]));
        } else if (level == 2) {
            // Offsets of 1 (and 3 for the sparkle) centre the 3x3 and 7x7 glyphs on the star.
            canvas.stamp(STAR_PLUS, STAR_PALETTES[tint], x - 1, y - 1, false, false, 1);
        } else if (level == 3) {
            canvas.stamp(STAR_PLUS, STAR_PALETTES_BRIGHT[tint], x - 1, y - 1, false, false, 1);
        } else {
            canvas.stamp(STAR_SPARKLE, STAR_PALETTES[tint], x - 3, y - 3, false, false, 1);
        }
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        graphics.canvas(this.starCanvas, 0, 0);
        // Meteors are drawn live every frame over the star canvas.
        for (int m = 0; m < this.meteorShower.count; m++) {
            drawMeteor(graphics, this.meteorShower.meteors[m]);
        }
    }

    private void drawMeteor(@NotNull PixelGraphics graphics, @NotNull MeteorShower.Meteor meteor) {
        int length = meteor.currentLength();
        int height = getHeight();
        // MIN_VALUE marks "no pixel yet", so the first trail pixel never counts as a repeat or
        // extends a run.
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        // Horizontal runs of same-colored pixels along the streak batch into one rect per run.
        int runY = Integer.MIN_VALUE;
        int runLeft = 0;
        int runRight = 0;
        int runColor = 0;
        for (int i = 0; i < length; i++) {
            // Odd indices from 16 on are skipped, matching the point where trailColor switches to
            // the tail color.
            if (i >= 16 && (i & 1) == 1) {
                continue; // past the first 16 pixels the tail draws every other pixel
            }
            int x = PixelMath.floor(meteor.x - meteor.dirX * i);
            int y = PixelMath.floor(meteor.y - meteor.dirY * i);
            // Steps along the direction can land on the same pixel twice, so repeats are skipped.
            // Rows outside the screen are skipped, but x is not clipped here.
            if ((x == lastX && y == lastY) || y < 0 || y >= height) {
                continue;
            }
            lastX = x;
            lastY = y;
            int color = trailColor(i);
            // A run only grows by one pixel at either end, on the same row and with the same
            // color.
            if (y == runY && color == runColor && (x == runLeft - 1 || x == runRight + 1)) {
                if (x < runLeft) {
                    runLeft = x;
                } else {
                    runRight = x;
                }
            } else {
                if (runY != Integer.MIN_VALUE) {
                    graphics.rect(runLeft, runY, runRight - runLeft + 1, 1, runColor);
                }
                runY = y;
                runLeft = x;
                runRight = x;
                runColor = color;
            }
        }
        // Flush the run still open when the loop ends.
        if (runY != Integer.MIN_VALUE) {
            graphics.rect(runLeft, runY, runRight - runLeft + 1, 1, runColor);
        }
        if (meteor.isBreakingUp()) {
            graphics.pixel(PixelMath.floor(meteor.x + 2.0F), PixelMath.floor(meteor.y - 1.0F), SPARK_WHITE);
            graphics.pixel(PixelMath.floor(meteor.x - 1.0F), PixelMath.floor(meteor.y + 2.0F), SPARK_BLUE);
        }
    }

    private static int trailColor(int index) {
        // Color bands by distance from the head: 0–2 head, 3–8 pale, 9–15 blue, 16 and up tail.
        if (index < 3) {
            return TRAIL_HEAD;
        }
        if (index < 9) {
            return TRAIL_PALE;
        }
        if (index < 16) {
            return TRAIL_BLUE;
        }
        return TRAIL_TAIL;
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        // The star canvas's texture is released when the screen closes.
        this.starCanvas.releaseTexture();
    }

}
