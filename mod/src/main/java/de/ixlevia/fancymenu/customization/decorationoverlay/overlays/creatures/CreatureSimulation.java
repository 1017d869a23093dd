/*
 * Base for a creature overlay's behaviour, which reads the screen only through the CreatureScene
 * given at construction. Subclasses must implement update and may override onClick and the back,
 * element and front draw hooks, which do nothing by default.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import org.jetbrains.annotations.NotNull;

/**
 * The creatures of a {@link CreatureDecorationOverlay}: moves them each frame within its {@link CreatureScene}
 * and draws them in the overlay's parts.
 */
public abstract class CreatureSimulation {

    @NotNull
    protected final CreatureScene scene;

    protected CreatureSimulation(@NotNull CreatureScene scene) {
        this.scene = scene;
    }

    /**
     * dt is the frame's elapsed seconds, the same unit that CreatureScene.jitter scales by.
     */
    public abstract void update(float dt);

    /**
     * Called when the pointer clicks the screen. Does nothing by default.
     */
    public void onClick(float x, float y, boolean primaryButton) {
    }

    public void drawBack(@NotNull PixelGraphics graphics) {
    }

    public void drawElement(@NotNull PixelGraphics graphics) {
    }

    public void drawFront(@NotNull PixelGraphics graphics) {
    }

    /**
     * Draws a sprite, mirrored horizontally if asked, each sprite pixel a {@code scale x scale} block.
     */
    protected void sprite(@NotNull PixelGraphics graphics, @NotNull PixelSprite sprite, @NotNull PixelPalette palette, int x, int y, boolean flipX, int scale) {
        // The sprite is never flipped vertically; scale turns each sprite pixel into a block of
        // that size.
        graphics.sprite(sprite, palette, x, y, flipX, false, scale);
    }

}
