package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cobwebs;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;

/**
 * Cobwebs hanging from both top corners.
 * <p>
 * Dew drops on the webs shimmer in and out, and spiders hang down on silk threads.
 * When the pointer comes close to a hanging spider, it gets scared.
 */
public class CobwebsDecorationOverlay extends PixelDecorationOverlay<CobwebsDecorationOverlay> {

    /**
     * Ends in a dot so property names can be appended; tooltip keys add ".desc" on top.
     */
    private static final String KEY = "fancymenu.decoration_overlays.cobwebs.";

    // Web sides
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int NO_WEB = -1; // spider not attached to a corner web

    private static final int DEW_PER_WEB = 9;
    private static final int THREAD_ALPHA = 150; // alpha of the spider threads
    private static final float SCARE_RADIUS = 30; // pointer within this many px of a spider → it gets scared

    // Two animation frames of the spider
    private static final PixelSprite[] SPIDER = {
        PixelSprite.of(
            "l.....l",
            ".lbbbl.",
            "..bmb..",
            ".lbbbl.",
            "l.....l"
        ),
        PixelSprite.of(
            "..l.l..",
            ".lbbbl.",
            "l.bmb.l",
            ".lbbbl.",
            "..l.l.."
        )
    };

    private static final PixelPalette SPIDER_PALETTE = PixelPalette.builder()
        .rgb('l', 0x6A5A7C) // legs
        .rgb('b', 0x1A1424) // body
        .rgb('m', 0xC0392B) // mouth
        .build();

    // ── User-visible properties ──────────────────────────────────────────────────

    public final Property<Boolean> leftWeb = this.putProperty(Property.booleanProperty("left_web", true, KEY + "left_web"));
    public final Property<Boolean> rightWeb = this.putProperty(Property.booleanProperty("right_web", true, KEY + "right_web"));
    public final Property<Boolean> spiders = this.putProperty(Property.booleanProperty("spiders", true, KEY + "spiders"));
    public final Property<Boolean> closedFront = this.putProperty(Property.booleanProperty("closed_front", false, KEY + "closed_front"));

    // ── Per-instance preset tables (rolled once at construction) ─────────────────

    // [shape index][web side][dew slot]
    private final int[][][] dewPixel = new int[2][2][DEW_PER_WEB];
    /**
     * Dew tables are rolled separately for each shape because a dew pixel is an index into that
     * shape's own pixel list.
     */
    private final float[][][] dewPhase = new float[2][2][DEW_PER_WEB];
    private final float[][][] dewSpeed = new float[2][2][DEW_PER_WEB];

    private final CobwebSpider[] spiderList = new CobwebSpider[3];

    // property values cached by update(), read by the draw call
    private boolean showLeft = true;
    private boolean showRight = true;
    private boolean showSpiders = true;
    private boolean closed = false;

    public CobwebsDecorationOverlay() {

        // The order must match shapeIndex in drawFront: 0 is OPEN, 1 is CLOSED.
        CobwebShape[] shapes = new CobwebShape[]{CobwebShape.OPEN, CobwebShape.CLOSED};
        for (int shape = 0; shape < 2; shape++) {
            for (int web = 0; web < 2; web++) {
                for (int i = 0; i < DEW_PER_WEB; i++) {
                    // Always below that shape's pixelCount, so toggling closedFront never needs a
                    // re-roll.
                    this.dewPixel[shape][web][i] = this.random.index(shapes[shape].pixelCount());
                    // A phase in [0, 2π) spreads the drops over the whole sine cycle so they don't
                    // blink together.
                    this.dewPhase[shape][web][i] = this.random.range(0.0F, 6.2831855F);
                    this.dewSpeed[shape][web][i] = this.random.range(0.8f, 2.0f);
                }
            }
        }

        // One spider for each web and one placed relative to the screen width.
        this.spiderList[0] = new CobwebSpider(LEFT, 24, 20, this.random.range(1.0F, 5.0F));
        this.spiderList[1] = new CobwebSpider(RIGHT, 30, 16, this.random.range(1.0F, 5.0F));
        // Anchored at a width fraction of 0.3125 to 0.6875 with anchorY 0, so it only shows while
        // hanging down.
        this.spiderList[2] = new CobwebSpider(NO_WEB, this.random.range(0.3125f, 0.6875f), 0, this.random.range(1.0F, 5.0F));

    }

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.addToggle(menu, this.leftWeb, MaterialIcons.ALIGN_HORIZONTAL_LEFT, "left_web");
        this.addToggle(menu, this.rightWeb, MaterialIcons.ALIGN_HORIZONTAL_RIGHT, "right_web");
        this.addToggle(menu, this.spiders, MaterialIcons.PEST_CONTROL, "spiders");
        this.addToggle(menu, this.closedFront, MaterialIcons.WEB, "closed_front");
    }

    /**
     * The tooltip key is KEY + name + ".desc", so name must match the property's key suffix.
     */
    private void addToggle(@NotNull ContextMenu menu, @NotNull Property<Boolean> property, @NotNull MaterialIcon icon, @NotNull String name) {
        property.buildContextMenuEntryAndAddTo(menu, this).setIcon(icon)
            .setTooltipSupplier((contextMenu, entry) -> UITooltip.of(class_2561.method_43471(KEY + name + ".desc")));
    }

    @Override
    protected void update(float deltaSeconds) {

        // Null values fall back to the same defaults the properties declare.
        this.showLeft = this.leftWeb.tryGetNonNullElse(true);
        this.showRight = this.rightWeb.tryGetNonNullElse(true);
        this.showSpiders = this.spiders.tryGetNonNullElse(true);
        this.closed = this.closedFront.tryGetNonNullElse(false);

        for (CobwebSpider spider : this.spiderList) {
            // Only a spider hanging more than 2 px down can be scared.
            boolean fleeing = (spider.drop > 2)
                    && this.pointer.isWithin(this.spiderX(spider), spider.anchorY + spider.drop, SCARE_RADIUS);
            spider.advance(deltaSeconds, fleeing, this.random);
        }

    }

    /** The spider's x position, measured from its web's corner or as a fraction of the width. */
    private int spiderX(@NotNull CobwebSpider spider) {
        return switch (spider.web) {
            case LEFT -> (int) spider.anchor;
            // Mirrored from the right edge, so anchor 30 on a 320 px width gives x = 289.
            case RIGHT -> this.getWidth() - 1 - (int) spider.anchor;
            // Fraction of the width, so 0.5 on 320 px gives x = 160.
            default -> Math.round(spider.anchor * this.getWidth());
        };
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {

        CobwebShape shape = this.closed ? CobwebShape.CLOSED : CobwebShape.OPEN;
        int shapeIndex = this.closed ? 1 : 0;
        float time = this.getTime();
        int width = this.getWidth();

        if (this.showLeft) this.drawWeb(graphics, shape, shapeIndex, LEFT, time, width);
        if (this.showRight) this.drawWeb(graphics, shape, shapeIndex, RIGHT, time, width);

        if (!this.showSpiders) return;

        for (CobwebSpider spider : this.spiderList) {

            // Spiders of hidden webs are skipped.
            if ((spider.web == LEFT) && !this.showLeft) continue;
            if ((spider.web == RIGHT) && !this.showRight) continue;

            int x = this.spiderX(spider);
            // In state 2 the spider bobs up to 1.2 px either way, once about every 2.86 s (2π /
            // 2.2).
            float rappel = (spider.state == 2) ? (float) (Math.sin(time * 2.2d) * 1.2d) : 0;
            int y = Math.round(spider.anchorY + spider.drop + rappel);

            // The silk thread, only while the spider hangs down.
            if (spider.drop > 0) {
                // The thread runs from the anchor row down to the spider's drawn y.
                graphics.rect(x, spider.anchorY, 1, y - spider.anchorY, PixelMath.withAlpha(0xD8DCE8, THREAD_ALPHA));
            }

            // The spider is drawn once it hangs down or sits below the top edge.
            if ((spider.drop > 0) || (spider.anchorY > 0)) {
                boolean scurrying = spider.isMoving();
                // A moving spider swaps frames 9 times a second; a still one keeps frame 0.
                PixelSprite sprite = SPIDER[scurrying ? (PixelMath.floor(time * 9) & 1) : 0];
                // Offsets of 3 and 2 center the 7x5 sprite on (x, y).
                graphics.sprite(sprite, SPIDER_PALETTE, x - 3, y - 2);
            }

        }

    }

    private void drawWeb(@NotNull PixelGraphics graphics, @NotNull CobwebShape shape, int shapeIndex, int web, float time, int width) {

        boolean right = (web == RIGHT);
        int spriteWidth = shape.sprite.width();

        // The sprite is mirrored for the right corner.
        graphics.sprite(shape.sprite, CobwebShape.palette(), right ? (width - spriteWidth) : 0, 0, right, false, 1);

        // Dew drops are visible while their sine wave is above 0.5.
        for (int i = 0; i < DEW_PER_WEB; i++) {

            double pulse = Math.sin(time * this.dewSpeed[shapeIndex][web][i] + this.dewPhase[shapeIndex][web][i]);
            // sin > 0.5 holds for a third of each cycle, so with speed 0.8 to 2.0 a drop shows for
            // about 2.6 s of every 7.9 s, down to 1.0 s of every 3.1 s.
            if (pulse <= 0.5d) continue;

            // Each drop sits on a pixel of the web.
            int pixel = this.dewPixel[shapeIndex][web][i];
            int x = shape.xs[pixel];
            // Same mirroring as the sprite, so drops stay on the flipped web.
            graphics.pixel(right ? (width - 1 - x) : x, shape.ys[pixel], -1);

        }

    }

}
