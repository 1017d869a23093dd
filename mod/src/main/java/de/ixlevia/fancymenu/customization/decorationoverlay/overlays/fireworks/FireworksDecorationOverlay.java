/*
 * Runs a FireworksShow in art pixels, which are the screen size divided by the size setting.
 * update works out the launch rate from the width and amount and the burst size from the art
 * height. Each frame draws the show into two ParticleLayers, flashes and sparks behind the
 * elements and rockets and stars in front. Each pass begins its layer with the number of items it
 * will draw and ends it afterwards, and art coordinates are multiplied by the scale when drawn.
 * Both layers are released when the screen closes.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fireworks;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayLook;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.ParticleLayer;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fireworks: rockets rise from the bottom edge and burst into stars of one colour ramp, with flashes, fuse sparks
 * (detailed look) and glitter. The show runs in art pixels of the size setting.
 */
public class FireworksDecorationOverlay extends PixelDecorationOverlay<FireworksDecorationOverlay> {

    public final DecorationOverlayOptions.Amount amount = new DecorationOverlayOptions.Amount(this);
    public final DecorationOverlayOptions.Size size = new DecorationOverlayOptions.Size(this);
    public final DecorationOverlayOptions.Look look = new DecorationOverlayOptions.Look(this, DecorationOverlayLook.DETAILED);

    private final FireworksShow show = new FireworksShow();
    private final ParticleLayer backLayer = new ParticleLayer("fireworks_back");
    private final ParticleLayer frontLayer = new ParticleLayer("fireworks_front");

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.amount.addEntry(menu, this);
        this.size.addEntry(menu, this);
        this.look.addEntry(menu, this);
    }

    @Override
    protected void update(float dt) {
        int scale = this.size.get();
        // Integer division; Math.max keeps at least one art pixel when the scale is larger than
        // the screen.
        int artWidth = Math.max(1, this.getWidth() / scale);
        int artHeight = Math.max(1, this.getHeight() / scale);
        // Wider screens get more launches; bursts grow with the screen height.
        float launchRate = FireworksShow.LAUNCHES_PER_SECOND * this.amount.getFactor() * Math.max(0.5F, this.getWidth() / FireworksShow.STAGE_WIDTH);
        // Example: 540 art rows give 2.0, the cap, and 100 rows give 0.37, raised to 0.4.
        float burstScale = PixelMath.clamp(artHeight / 270F, 0.4F, 2.0F);
        // Passes whether the detailed look is on, which the class comment ties to fuse sparks.
        this.show.update(dt, this.random, artWidth, artHeight, launchRate, burstScale, !this.look.isSimple());
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        int s = this.size.get();
        FireworksShow show = this.show;
        ParticleLayer layer = this.backLayer;
        layer.begin(graphics, show.flashCount + show.sparkCount);
        for (int i = 0; i < show.flashCount; i++) {
            FireworksShow.Flash flash = show.flashes[i];
            // A young flash is drawn as a disc and an older one as a ring in its burst's ramp.
            boolean disc = flash.age < FireworksShow.FLASH_DISC_TIME;
            PixelSprite sprite = disc ? FireworksArt.FLASH_DISC : FireworksArt.FLASH_RING;
            this.centered(layer, sprite, disc ? FireworksArt.FLASH_DISC_PALETTE : FireworksArt.FLASH_RING_PALETTES[flash.ramp], flash.x, flash.y, s);
        }
        for (int i = 0; i < show.sparkCount; i++) {
            FireworksShow.Spark spark = show.sparks[i];
            // Age runs from 0 at birth to 1 when life runs out; the 0.001 floor avoids dividing by
            // zero. Example: life 0.25 of maxLife 1 gives age 0.75, so the heat index is
            // floor(0.75 * n) for n heat colours.
            float age = 1F - (spark.life / Math.max(0.001F, spark.maxLife));
            int heat = PixelMath.clamp(PixelMath.floor(age * FireworksArt.HEAT_ARGB.length), 0, FireworksArt.HEAT_ARGB.length - 1);
            FireworksArt.dot(layer, PixelMath.floor(spark.x), PixelMath.floor(spark.y), FireworksArt.HEAT_ARGB[heat], s);
        }
        layer.end();
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        int s = this.size.get();
        FireworksShow show = this.show;
        ParticleLayer layer = this.frontLayer;
        // Each star is counted twice, once for a possible trail line and once for its dot.
        layer.begin(graphics, show.rocketCount + (2 * show.starCount));
        for (int i = 0; i < show.rocketCount; i++) {
            FireworksShow.Rocket rocket = show.rockets[i];
            this.centered(layer, FireworksArt.ROCKET, FireworksArt.ROCKET_PALETTE, rocket.x, rocket.y, s);
        }
        float time = this.getTime();
        for (int i = 0; i < show.starCount; i++) {
            FireworksShow.Star star = show.stars[i];
            float left = star.life / Math.max(0.001F, star.maxLife);
            int[] ramp = FireworksArt.RAMPS_ARGB[star.ramp];
            // A star moves along its ramp as its life runs out: a fresh star uses ramp[0], and the
            // clamp keeps the last index in range.
            int step = PixelMath.clamp(PixelMath.floor((1F - left) * ramp.length), 0, ramp.length - 1);
            // Every 1/14 second, offset by phase, a glitter star switches between the sparkle
            // sprite and its normal trail and dot.
            if (star.glitter && (((PixelMath.floor(time * 14F + star.phase)) & 1) == 0)) {
                this.centered(layer, FireworksArt.SPARKLE, FireworksArt.SPARKLE_PALETTES[star.ramp], star.x, star.y, s);
                continue;
            }
            int x = PixelMath.floor(star.x);
            int y = PixelMath.floor(star.y);
            if (star.trail > 0F) {
                int trailStep = Math.min(ramp.length - 1, step + 1);
                // The trail runs from the position back along the velocity scaled by trail, one
                // ramp step further on than the dot.
                FireworksArt.line(layer, PixelMath.floor(star.x - star.vx * star.trail), PixelMath.floor(star.y - star.vy * star.trail), x, y, ramp[trailStep], s);
            }
            FireworksArt.dot(layer, x, y, ramp[step], s);
        }
        layer.end();
    }

    private void centered(@NotNull ParticleLayer layer, @NotNull PixelSprite sprite, @NotNull PixelPalette palette, float x, float y, int scale) {
        // Centring happens in art pixels before scaling, so sprites stay on the art grid. Example:
        // x 10.7, width 5 and scale 3 give (10 - 2) * 3 = 24.
        int left = (PixelMath.floor(x) - (sprite.width() / 2)) * scale;
        int top = (PixelMath.floor(y) - (sprite.height() / 2)) * scale;
        layer.sprite(sprite, palette, left, top, scale);
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        // The layers are released after the base class has handled the close.
        this.backLayer.release();
        this.frontLayer.release();
    }

}
