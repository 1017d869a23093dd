/*
 * Draws cobwebs in both top corners, with twinkling dew and three spiders on threads. The
 * constructor picks dew positions for both web shapes on both sides once and creates the spiders.
 * Each tick, update copies the four toggles into plain fields and steps every spider, scaring it
 * when the pointer is near. drawFront then reads those fields to paint the chosen shape on each
 * enabled side, its dew, and the spiders with their threads. The right web is the left sprite
 * mirrored, so dew x values are mirrored the same way.
 */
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

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Cobwebs in the top corners of the screen, with twinkling dew and spiders dropping on their threads.
 */
public class CobwebsDecorationOverlay extends PixelDecorationOverlay<CobwebsDecorationOverlay> {

    private static final String KEY = "fancymenu.decoration_overlays.cobwebs.";
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int NO_WEB = -1;
    private static final int DEW_PER_WEB = 9;
    private static final int THREAD_ALPHA = 150;
    /**
     * Radius in pixels around the spider's body (anchorY plus drop, without the hanging sway)
     * inside which the pointer sends it scurrying up.
     */
    private static final float SCARE_RADIUS = 30f;

    /**
     * Two 7x5 walking frames; drawing at x - 3, y - 2 puts the centre column and middle row, the
     * red mark, on the spider's position.
     */
    private static final PixelSprite[] SPIDER = {
            PixelSprite.of("l.....l",
                    ".lbbbl.",
                    "..bmb..",
                    ".lbbbl.",
                    "l.....l"),
            PixelSprite.of("..l.l..",
                    ".lbbbl.",
                    "l.bmb.l",
                    ".lbbbl.",
                    "..l.l..")};
    private static final PixelPalette SPIDER_PALETTE = PixelPalette.builder()
            .rgb('l', 0x6A5A7C)
            .rgb('b', 0x1A1424)
            .rgb('m', 0xC0392B)
            .build();

    public final Property<Boolean> leftWeb = putProperty(Property.booleanProperty("left_web", true, KEY + "left_web"));
    public final Property<Boolean> rightWeb = putProperty(Property.booleanProperty("right_web", true, KEY + "right_web"));
    public final Property<Boolean> spiders = putProperty(Property.booleanProperty("spiders", true, KEY + "spiders"));
    public final Property<Boolean> closedFront = putProperty(Property.booleanProperty("closed_front", false, KEY + "closed_front"));

    /**
     * Indexed [kind][web][d]: kind 0 is the open shape and 1 the closed, web is LEFT or RIGHT.
     * dewPixel holds an index into that kind's xs/ys, so it must stay below that shape's
     * pixelCount.
     */
    private final int[][][] dewPixel = new int[2][2][DEW_PER_WEB];
    private final float[][][] dewPhase = new float[2][2][DEW_PER_WEB];
    private final float[][][] dewSpeed = new float[2][2][DEW_PER_WEB];
    /**
     * One spider per corner web plus one hanging from the top edge.
     */
    private final CobwebSpider[] spiderList = new CobwebSpider[3];

    private boolean showLeft = true;
    private boolean showRight = true;
    private boolean showSpiders = true;
    private boolean closed = false;

    public CobwebsDecorationOverlay() {
        CobwebShape[] shapes = {CobwebShape.OPEN, CobwebShape.CLOSED};
        for (int kind = 0; kind < 2; kind++) {
            for (int web = 0; web < 2; web++) {
                for (int d = 0; d < DEW_PER_WEB; d++) {
                    // Each kind draws its own indices because the two shapes have different pixel
                    // counts, so a glint stays on a thread pixel when closedFront is toggled.
                    this.dewPixel[kind][web][d] = this.random.index(shapes[kind].pixelCount());
                    this.dewPhase[kind][web][d] = this.random.range(0f, (float) Math.PI * 2f);
                    this.dewSpeed[kind][web][d] = this.random.range(0.8f, 2f);
                }
            }
        }
        // Left anchor is 24 px in and 20 down, right is 30 px from the right edge and 16 down; the
        // random start wait staggers their first drops.
        this.spiderList[0] = new CobwebSpider(LEFT, 24f, 20, this.random.range(1f, 5f));
        this.spiderList[1] = new CobwebSpider(RIGHT, 30f, 16, this.random.range(1f, 5f));
        // Anchor here is a width fraction, so on a 320 px screen it lands between x 100 and 220.
        this.spiderList[2] = new CobwebSpider(NO_WEB, this.random.range(0.3125f, 0.6875f), 0, this.random.range(1f, 5f)); // hangs from the top edge
    }

    @Override
    protected void initConfigMenu(@NotNull ContextMenu configMenu, @NotNull LayoutEditorScreen layoutEditor) {
        addToggle(configMenu, this.leftWeb, MaterialIcons.ALIGN_HORIZONTAL_LEFT, "left_web");
        addToggle(configMenu, this.rightWeb, MaterialIcons.ALIGN_HORIZONTAL_RIGHT, "right_web");
        addToggle(configMenu, this.spiders, MaterialIcons.PEST_CONTROL, "spiders");
        addToggle(configMenu, this.closedFront, MaterialIcons.WEB, "closed_front");
    }

    private void addToggle(@NotNull ContextMenu configMenu, @NotNull Property<Boolean> property, @NotNull MaterialIcon icon, @NotNull String name) {
        property.buildContextMenuEntryAndAddTo(configMenu, this).setIcon(icon)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable(KEY + name + ".desc")));
    }

    @Override
    protected void update(float delta) {
        // Copied every tick so drawFront reads plain fields, with each property's default used
        // when it holds null.
        this.showLeft = this.leftWeb.tryGetNonNullElse(true);
        this.showRight = this.rightWeb.tryGetNonNullElse(true);
        this.showSpiders = this.spiders.tryGetNonNullElse(true);
        this.closed = this.closedFront.tryGetNonNullElse(false);

        for (CobwebSpider spider : this.spiderList) {
            // The drop > 2 test keeps a spider resting at its anchor from being scared. Once
            // scared it is SCURRYING and climbs at its fast speed until drop reaches 0.
            boolean scared = spider.drop > 2f && this.pointer.isWithin(spiderX(spider), spider.anchorY + spider.drop, SCARE_RADIUS);
            spider.advance(delta, scared, this.random);
        }
    }

    /**
     * Example on a 320 px wide screen: the right spider's anchor of 30 gives 320 - 1 - 30 = 289,
     * and a top-edge fraction of 0.5 gives 160.
     */
    private int spiderX(@NotNull CobwebSpider spider) {
        return switch (spider.web) {
            case LEFT -> (int) spider.anchor;
            case RIGHT -> this.getWidth() - 1 - (int) spider.anchor;
            default -> Math.round(spider.anchor * this.getWidth());
        };
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        CobwebShape shape = this.closed ? CobwebShape.CLOSED : CobwebShape.OPEN;
        // Matches the first index of the dew arrays.
        int kind = this.closed ? 1 : 0;
        float time = this.getTime();
        int w = this.getWidth();

        if (this.showLeft) drawWeb(graphics, shape, kind, LEFT, time, w);
        if (this.showRight) drawWeb(graphics, shape, kind, RIGHT, time, w);

        if (!this.showSpiders) return;
        for (CobwebSpider spider : this.spiderList) {
            // Corner spiders vanish with their web; the top-edge spider depends only on the
            // spiders toggle.
            if (spider.web == LEFT && !this.showLeft || spider.web == RIGHT && !this.showRight) continue;
            int x = spiderX(spider);
            // Only a hanging spider bobs, up to 1.2 px either way along the thread.
            float swing = spider.state == CobwebSpider.HANGING ? (float) (Math.sin(time * 2.2) * 1.2) : 0f;
            int y = Math.round(spider.anchorY + spider.drop + swing);

            if (spider.drop > 0f) { // the thread from the anchor down to the spider
                // Example: anchorY 20 and drop 40 give y 60, so a 40 px thread ending just above
                // the body.
                graphics.rect(x, spider.anchorY, 1, y - spider.anchorY, PixelMath.withAlpha(CobwebShape.THREAD_COLOR, THREAD_ALPHA));
            }
            // A top-edge spider that has not dropped would sit off screen at y 0, so it is drawn
            // only once it descends.
            if (spider.drop > 0f || spider.anchorY > 0) {
                boolean moving = spider.isMoving();
                // Moving spiders alternate frames nine times per time unit; a resting one keeps
                // frame 0.
                PixelSprite sprite = SPIDER[moving ? (PixelMath.floor(time * 9f) & 1) : 0];
                graphics.sprite(sprite, SPIDER_PALETTE, x - 3, y - 2);
            }
        }
    }

    private void drawWeb(@NotNull PixelGraphics graphics, @NotNull CobwebShape shape, int kind, int web, float time, int w) {
        boolean right = web == RIGHT;
        int spriteWidth = shape.sprite.width();
        // The right web sits flush with the right edge, with the flag set to mirror it.
        graphics.sprite(shape.sprite, CobwebShape.palette(), right ? w - spriteWidth : 0, 0, right, false, 1);
        for (int d = 0; d < DEW_PER_WEB; d++) {
            // A glint shows only while its sine exceeds 0.5, which is a third of each cycle, so
            // glints twinkle out of step.
            if (Math.sin(time * this.dewSpeed[kind][web][d] + this.dewPhase[kind][web][d]) <= 0.5) continue;
            int pixel = this.dewPixel[kind][web][d];
            int x = shape.xs[pixel];
            // Mirrors x the same way as the sprite, so on a 320 px screen web pixel 0 lands on
            // column 319.
            graphics.pixel(right ? w - 1 - x : x, shape.ys[pixel], 0xFFFFFFFF);
        }
    }

}
