package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.clouds;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import org.jetbrains.annotations.NotNull;

/**
 * Small drifting clouds that glide across the screen, wrapping off the right edge back to
 * the left, in four depth layers: thin wisps and three layers of cumulus clouds. Every
 * cloud is a code sprite built once per size by [CloudShapes] from a seeded PixelRandom,
 * so the same size regrows the same clouds and a resize rebuilds them.
 */
public class CloudsDecorationOverlay extends PixelDecorationOverlay<CloudsDecorationOverlay> {

	// layer geometry is given on a fixed 480x270 stage and scaled to the actual size
	private static final float STAGE_WIDTH = 480.0f;
	private static final float STAGE_HEIGHT = 270.0f;
	/** One seed for every shape keeps a given size reproducible. */
	private static final int CLOUD_SEED = 77;
	/** Pixels per second per layer, far to near. */
	private static final float[] LAYER_SPEEDS = { 1.4f, 2.6f, 5.0f, 9.0f };
	/**
	 * Layers far to near, geometry on the 480x270 stage: {count, width min, width max,
	 * height ratio, tone count, top min y, top max y}. Layer 0 is the wisps, which ignore
	 * the height ratio and tone count.
	 */
	private static final float[][] LAYERS = {
			{ 5.0f, 36.0f, 72.0f, 0.0f, 0.0f, 8.0f, 74.0f },
			{ 6.0f, 24.0f, 40.0f, 0.30f, 3.0f, 74.0f, 114.0f },
			{ 4.0f, 52.0f, 84.0f, 0.34f, 4.0f, 42.0f, 92.0f },
			{ 3.0f, 104.0f, 150.0f, 0.35f, 5.0f, -10.0f, 30.0f }
	};
	/** Cloud face tones, brightest first. */
	private static final int[] CLOUD_TONES = { 0xFFFFFF, 0xEDF3FB, 0xD2E1F3, 0xB3C8E7, 0x97B0DA };
	/** Sky tone that the farther layers' faces fade toward. */
	private static final int CLOUD_SKY = 0x8DB9E6;
	/** One palette per layer: translucent white for the wisps, then tone ramps faded
	 *  toward the sky less the nearer the layer is. */
	private static final PixelPalette[] LAYER_PALETTES = {
			PixelPalette.builder().rgb('a', 0xFFFFFF, 150).rgb('b', 0xFFFFFF, 84).build(),
			tonePalette(new int[] { 1, 2, 3 }, 0.4f),
			tonePalette(new int[] { 0, 1, 2, 3 }, 0.17f),
			tonePalette(new int[] { 0, 1, 2, 3, 4 }, 0.0f)
	};

	/**
	 * These arrays run in parallel; only indices below cloudCount are valid.
	 */
	private int cloudCount = 0;
	private int[] cloudLayer = new int[0];
	private PixelSprite[] cloudSprite = new PixelSprite[0];
	/** Horizontal position in pixels, wrapped against the width. */
	private float[] cloudX = new float[0];
	private int[] cloudY = new int[0];

	@Override
	protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
	}

	/** A ramp palette baking CLOUD_TONES[tones[i]] (faded toward CLOUD_SKY) onto code i's letter. */
	@NotNull
	private static PixelPalette tonePalette(@NotNull int[] tones, float sky) {
		PixelPalette.Builder builder = PixelPalette.builder();
		for (int i = 0; i < tones.length; i++) {
			builder.argb((char) ('a' + i), PixelMath.mix(PixelMath.opaque(CLOUD_TONES[tones[i]]), PixelMath.opaque(CLOUD_SKY), sky));
		}
		return builder.build();
	}

	@Override
	protected void onResize(int width, int height) {
		// A fresh random from the fixed seed on every resize gives the same size the same clouds;
		// any change in the order of next() calls reshapes all of them.
		PixelRandom shapes = new PixelRandom(CLOUD_SEED);
		float scaleX = width / STAGE_WIDTH;
		float scaleY = height / STAGE_HEIGHT;
		int total = 0;
		for (float[] layer : LAYERS) total += layerCount(layer, scaleX);
		this.cloudLayer = new int[total];
		this.cloudSprite = new PixelSprite[total];
		this.cloudX = new float[total];
		this.cloudY = new int[total];
		int index = 0;
		for (int layer = 0; layer < LAYERS.length; layer++) {
			float[] desc = LAYERS[layer];
			int count = layerCount(desc, scaleX);
			for (int n = 0; n < count; n++) {
				int w = Math.round(desc[1] + shapes.next() * (desc[2] - desc[1]));
				PixelSprite sprite;
				if (layer == 0) {
					sprite = CloudShapes.wisp(shapes, w);
				} else {
					// For example, w = 120 in the nearest layer gives a height of 42 to 52.
					int h = Math.round(w * (desc[3] + shapes.next() * 0.08f));
					// The tone count (3, 4, 5) must match the length of that layer's palette, or
					// codes would have no colour.
					sprite = CloudShapes.cumulus(shapes, w, h, (int) desc[4]);
				}
				this.cloudLayer[index] = layer;
				this.cloudSprite[index] = sprite;
				// spread the clouds of a layer evenly across the width, with some jitter
				this.cloudX[index] = ((n + shapes.next() * 0.8f) / count) * (width + w) - w;
				this.cloudY[index] = Math.round((desc[5] + shapes.next() * (desc[6] - desc[5])) * scaleY);
				index++;
			}
		}
		this.cloudCount = total;
	}

	/** Horizontally scaled count, at least one so every layer stays in the sky at any width. */
	private static int layerCount(@NotNull float[] layer, float scaleX) {
		// For example, a width of 960 doubles every layer, so the wisps get 10.
		return Math.max(1, Math.round(layer[0] * scaleX));
	}

	@Override
	protected void update(float deltaSeconds) {
		int wrapWidth = getWidth();
		for (int i = 0; i < this.cloudCount; i++) {
			this.cloudX[i] += LAYER_SPEEDS[this.cloudLayer[i]] * deltaSeconds;
			// past the right edge: restart somewhere left of the screen
			if (this.cloudX[i] > wrapWidth + 4) {
				// The re-entry gap comes from random, not the shape seed, so only the initial
				// layout can be reproduced.
				this.cloudX[i] = -this.cloudSprite[i].width() - random.range(4.0f, 70.0f);
			}
		}
	}

	@Override
	protected void drawBack(@NotNull PixelGraphics graphics) {
		for (int i = 0; i < this.cloudCount; i++) {
			graphics.sprite(this.cloudSprite[i], LAYER_PALETTES[this.cloudLayer[i]], PixelMath.floor(this.cloudX[i]), this.cloudY[i]);
		}
	}

}
