package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.shootingstars;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import net.minecraft.class_437;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pixel-art night sky: a band of twinkling field stars baked into one canvas, with meteors drawn
 * over it each frame.
 */
public class ShootingStarsDecorationOverlay extends PixelDecorationOverlay<ShootingStarsDecorationOverlay> {

    /* Size of the design stage; star count and star band height are scaled from it on resize. */
    private static final float STAGE_WIDTH = 480.0F;
    private static final float STAGE_HEIGHT = 270.0F;
    private static final int STAGE_STAR_COUNT = 90;
    private static final float STAGE_STAR_BAND = 172.0F;
    /* Largest distance a star sprite reaches out from its center pixel. */
    private static final int STAR_REACH = 3;

    /* How often per second the twinkle levels of the stars are re-baked. */
    private static final int TWINKLE_STEPS_PER_SECOND = 6;

    /* Star sprites: 1 = outer color, 2 = inner color, 3 = center (sparkle only). */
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

    /* {bright, dim} RGB pair per star tint. */
    private static final int[][] STAR_TINTS = {
            {0xFFFFFF, 0xAEC2F0},
            {0xFFF6D8, 0xD8C48A},
            {0xD8ECFF, 0x8FB0E0},
            {0xFFE0F0, 0xD0A0C0}
    };
    private static final PixelPalette[] STAR_PALETTES = new PixelPalette[STAR_TINTS.length];
    private static final PixelPalette[] STAR_PALETTES_BRIGHT = new PixelPalette[STAR_TINTS.length];

    /* Alpha of the dimmest twinkle level. */
    private static final int DIM_STAR_ALPHA = 150;

    /* Meteor trail colors, from head to tail. */
    private static final int TRAIL_HEAD = 0xFFFFFFFF;
    private static final int TRAIL_PALE = 0xFFCFE2FF;

    private static final int TRAIL_BLUE = PixelMath.withAlpha(0x7FA6E8, 200);

    private static final int TRAIL_TAIL = PixelMath.withAlpha(0x4868B8, 130);

    private static final int SPARK_WHITE = PixelMath.withAlpha(0xFFFFFF, 200);

    private static final int SPARK_BLUE = PixelMath.withAlpha(0xCFE2FF, 200);

    private final PixelCanvas starCanvas = new PixelCanvas("shooting_stars");
    private final MeteorShower meteorShower = new MeteorShower();

    /* Static field stars, struct-of-arrays. */
    private int starCount = 0;
    private int[] starX = new int[0];
    private int[] starY = new int[0];
    private int[] starTint = new int[0];
    /* Permanent brightness boost (0-2) added on top of each star's twinkle level. */
    private int[] starBoost = new int[0];
    private float[] starPhase = new float[0];
    private float[] starSpeed = new float[0];

    /* Last baked twinkle step; -1 forces a repaint. */
    private int twinkleStep = -1;

    static {
        for (int k = 0; k < STAR_TINTS.length; k++) {
            int[] tint = STAR_TINTS[k];
            // Only the sparkle sprite uses '3', so only this dim-based palette defines it.
            STAR_PALETTES[k] = PixelPalette.builder().rgb('1', tint[1]).rgb('2', tint[0]).rgb('3', 0xFFFFFF).build();
            // Used only with STAR_PLUS, which has just '1' and '2', so no center color is needed.
            STAR_PALETTES_BRIGHT[k] = PixelPalette.builder().rgb('1', tint[0]).rgb('2', 0xFFFFFF).build();
        }
    }

    /**
     * This overlay has no configurable options.
     */
    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
    }

    @Override
    protected void onResize(int width, int height) {
        /* Scale the stage densities to the actual resolution. */
        float area = width / STAGE_WIDTH * (height / STAGE_HEIGHT);
        // Stars scale with screen area, band height with height only. At 960x540 the area is 4,
        // giving 360 stars in a band of 344 rows.
        int count = Math.max(1, Math.round(STAGE_STAR_COUNT * area));
        int band = Math.max(2, Math.round(STAGE_STAR_BAND * height / STAGE_HEIGHT));
        this.starCount = count;
        this.starX = new int[count];
        this.starY = new int[count];
        this.starTint = new int[count];
        this.starBoost = new int[count];
        this.starPhase = new float[count];
        this.starSpeed = new float[count];
        for (int i = 0; i < count; i++) {
            // Math.max keeps the upper bound from dropping below the lower one on very narrow
            // screens.
            this.starX[i] = this.random.rangeInt(2, Math.max(2, width - 3));
            this.starY[i] = this.random.rangeInt(2, band);
            this.starTint[i] = this.random.rangeInt(0, STAR_TINTS.length - 1);
            // About 12% of stars get +2; of the rest, about 40% get +1.
            this.starBoost[i] = this.random.chance(0.12F) ? 2 : this.random.chance(0.4F) ? 1 : 0;
            this.starPhase[i] = this.random.range(0.0F, (float) Math.PI * 2.0F);
            this.starSpeed[i] = this.random.range(0.6F, 2.2F);
        }
        /* The layer only needs to cover the star band plus the largest sprite overhang. */
        this.starCanvas.resize(width, Math.min(height, band + STAR_REACH + 1));
        // The new canvas is blank, so the next update has to repaint even if the step number
        // matches.
        this.twinkleStep = -1;
    }

    @Override
    protected void update(float deltaSeconds) {
        this.meteorShower.update(deltaSeconds, this.random, this.getWidth(), this.getHeight());
        // Stars are repainted only when this step changes, six times per second, not every frame.
        int step = (int) (this.getTime() * TWINKLE_STEPS_PER_SECOND);
        if (step != this.twinkleStep) {
            this.twinkleStep = step;
            // The time passed in is snapped to the step, so every star in one bake uses the same
            // time.
            this.paintStars(step / (float) TWINKLE_STEPS_PER_SECOND);
        }
    }

    /**
     * Clears the star canvas and bakes all stars into it at their twinkle level for the given time.
     */
    private void paintStars(float stepTime) {
        PixelCanvas canvas = this.starCanvas;
        // Clear to transparent first, because dim and single-pixel stars are blended onto whatever
        // is already there.
        canvas.fillRect(0, 0, canvas.width(), canvas.height(), 0);
        for (int i = 0; i < this.starCount; i++) {
            float wave = (float) Math.sin(stepTime * this.starSpeed[i] + this.starPhase[i]);
            // Base level is 0 to 3. Adding the boost and subtracting 1 gives -1 to 4. A peak wave
            // (over 0.85) with boost 2 reaches level 4, the sparkle.
            int base = wave > 0.85F ? 3 : (wave > 0.4F ? 2 : (wave > -0.3F ? 1 : 0));
            paintStar(canvas, this.starX[i], this.starY[i], this.starTint[i], base + this.starBoost[i] - 1);
        }
    }

    /**
     * Level 0 or below is a dim pixel, 1 a bright pixel, 2 and 3 a plus, and 4 or above a sparkle.
     */
    private static void paintStar(@NotNull PixelCanvas canvas, int x, int y, int tint, int level) {
        if (level <= 0) {
            /* The dim twinkle level is a single translucent pixel in the dim tint. */
            canvas.blend(x, y, PixelMath.withAlpha(STAR_TINTS[tint][1], DIM_STAR_ALPHA));
        } else if (level == 1) {
            canvas.blend(x, y, PixelMath.opaque(STAR_TINTS[tint][0]));
        } else if (level == 2) {
            // The offset of 1 centers the 3x3 sprite on the star pixel.
            canvas.stamp(STAR_PLUS, STAR_PALETTES[tint], x - 1, y - 1, false, false, 1);
        } else if (level == 3) {
            canvas.stamp(STAR_PLUS, STAR_PALETTES_BRIGHT[tint], x - 1, y - 1, false, false, 1);
        } else {
            // The offset of 3 centers the 7x7 sprite, matching STAR_REACH.
            canvas.stamp(STAR_SPARKLE, STAR_PALETTES[tint], x - 3, y - 3, false, false, 1);
        }
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        // Stars come first so meteors always render over them.
        graphics.canvas(this.starCanvas, 0, 0);
        for (int i = 0; i < this.meteorShower.count; i++) {
            this.drawMeteor(graphics, this.meteorShower.meteors[i]);
        }
    }

    private void drawMeteor(@NotNull PixelGraphics graphics, @NotNull MeteorShower.Meteor meteor) {
        /* Walk the trail from the head backwards and merge neighbouring pixels of the same color
           on one row into a single rect. */
        int length = meteor.currentLength();
        int height = this.getHeight();
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int runY = Integer.MIN_VALUE;
        int runLeft = 0;
        int runRight = 0;
        int runColor = 0;
        for (int i = 0; i < length; i++) {
            /* Past the first 16 trail pixels, only every other pixel is drawn. */
            if (i >= 16 && (i & 1) == 1) {
                continue;
            }
            int x = PixelMath.floor(meteor.x - meteor.dirX * i);
            int y = PixelMath.floor(meteor.y - meteor.dirY * i);
            // Steps shorter than one pixel can land on the pixel just drawn. Only the previous
            // pixel is checked. Rows off screen are dropped.
            if ((x == lastX && y == lastY) || y < 0 || y >= height) {
                continue;
            }
            lastX = x;
            lastY = y;
            int color = trailColor(i);
            // A run grows only by a pixel directly left or right of it, on the same row and in the
            // same color.
            if (y == runY && color == runColor && (x == runLeft - 1 || x == runRight + 1)) {
                if (x < runLeft) {
                    runLeft = x;
                } else {
                    runRight = x;
                }
            } else {
                // MIN_VALUE marks that no run has been opened yet.
                if (runY != Integer.MIN_VALUE) {
                    graphics.rect(runLeft, runY, runRight - runLeft + 1, 1, runColor);
                }
                runY = y;
                runLeft = x;
                runRight = x;
                runColor = color;
            }
        }
        // The last open run is still pending after the loop.
        if (runY != Integer.MIN_VALUE) {
            graphics.rect(runLeft, runY, runRight - runLeft + 1, 1, runColor);
        }
        /* A breaking-up meteor shows two spark pixels around its head. */
        if (meteor.isBreakingUp()) {
            graphics.pixel(PixelMath.floor(meteor.x + 2.0F), PixelMath.floor(meteor.y - 1.0F), SPARK_WHITE);
            graphics.pixel(PixelMath.floor(meteor.x - 1.0F), PixelMath.floor(meteor.y + 2.0F), SPARK_BLUE);
        }
    }

    /**
     * Indices 0-2 are the head, 3-8 pale, 9-15 blue and 16 up the tail, which drawMeteor also
     * thins to every other pixel.
     */
    private static int trailColor(int index) {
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
    public void onCloseScreen(@Nullable class_437 closedScreen, @Nullable class_437 newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        // The star texture is released whenever the screen closes.
        this.starCanvas.releaseTexture();
    }
}
