package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.clouds;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the cloud sprites in code. A cumulus body is a union of round puffs placed along
 * a domed outline (one dome, often a second smaller one), sitting on a slightly wobbly
 * floor. Shading follows each puff's surface normal against a fixed upper-left light plus
 * the height within the cloud, quantized into tone codes, then smoothed by neighbour
 * voting. Wisps are two thin curved strokes.
 */
final class CloudShapes {

	/** Light thresholds for tones 0..3; anything at or below the last one is tone 4. */
	private static final float[] TONE_THRESHOLDS = { 0.83f, 0.66f, 0.5f, 0.37f };
	static final int WISP_HEIGHT = 6;

	private CloudShapes() {
	}

	/**
	 * A width x height cumulus sprite.
	 *
	 * @param tones number of tone codes to use for the body
	 */
	@NotNull
	static PixelSprite cumulus(@NotNull PixelRandom random, int width, int height, int tones) {
		int bottom = height - 1;
		// main dome position across the width
		float domePeak = 0.3f + random.next() * 0.4f;
		// most shapes get a second, smaller dome on the other side of the main one
		boolean secondDome = random.next() < 0.65f;
		float dome2Peak = 0.0f;
		float dome2Size = 0.0f;
		if (secondDome) {
			// The second dome goes on the side with more room, 0.28 to 0.42 away; a main peak at
			// 0.35 puts it at 0.63 to 0.77.
			dome2Peak = domePeak < 0.5f ? domePeak + 0.28f + random.next() * 0.14f : domePeak - 0.28f - random.next() * 0.14f;
			dome2Size = 0.5f + random.next() * 0.3f;
		}
		float wobblePhase = random.next() * 50.0f;
		Outline outline = new Outline(domePeak, secondDome, dome2Peak, dome2Size);
		// puffs stored as {centerX, centerY, radius, depthBias}, laid out in three rows
		float[] puffs = new float[256];
		int puffCount = 0;
		float[][] rows = {
				{ 0.22f, 0.78f, 0.56f, 0.33f, 0.0f },
				{ 0.12f, 0.88f, 0.30f, 0.31f, 2.0f },
				{ 0.06f, 0.94f, 0.08f, 0.20f, 4.0f }
		}; // {left, right, verticalReach, radiusRatio, depthBias}
		for (float[] row : rows) {
			float u = row[0];
			while (u <= row[1]) {
				float belly = outline.at(u);
				// Radius is at least 2.4 pixels and 17% of the height, so a 20-pixel-tall cloud
				// never has puffs under 3.4.
				float radius = Math.max(2.4f, Math.max(height * 0.17f, height * row[3] * (0.35f + 0.65f * belly) * (0.85f + random.next() * 0.3f)));
				if ((puffCount * 4) + 4 > puffs.length) puffs = Arrays.copyOf(puffs, puffs.length * 2);
				// Keeps each puff inside the sprite with a one-pixel margin.
				puffs[puffCount * 4] = PixelMath.clamp(u * width, radius + 1.0f, width - radius - 1.0f);
				// Higher rows reach further up, scaled by the outline, so puff centres trace the
				// dome.
				puffs[puffCount * 4 + 1] = bottom - height * row[2] * belly;
				puffs[puffCount * 4 + 2] = radius;
				puffs[puffCount * 4 + 3] = row[4];
				puffCount++;
				// step by roughly the puff's radius so neighbouring puffs overlap
				u += radius * (1.0f + random.next() * 0.45f) / width;
			}
		}
		byte[] codes = new byte[width * height];
		float[] shade = new float[width * height];
		// Reused for each column to hold only the puffs that can cover it, so the per-pixel loop
		// skips the rest.
		int[] near = new int[puffCount];
		int yTop = height;
		for (int x = 0; x < width; x++) {
			// a faint wobble lifts the floor of each column a little
			int wobble = Math.round(PixelMath.valueNoise(x * 0.13f + wobblePhase, 1.7f) * 1.7f);
			// Pixels below the ceiling stay clear, which gives the floor its wobble.
			int ceiling = bottom - wobble;
			int count = 0;
			for (int i = 0; i < puffCount; i++) {
				if (Math.abs(x + 0.5f - puffs[i * 4]) < puffs[i * 4 + 2]) near[count++] = i;
			}
			for (int y = 0; y <= ceiling; y++) {
				// the frontmost puff covering this pixel decides its lighting
				float best = -1.0f;
				float lighting = 0.0f;
				for (int n = 0; n < count; n++) {
					int i = near[n];
					float radius = puffs[i * 4 + 2];
					float dx = x + 0.5f - puffs[i * 4];
					float dy = y + 0.5f - puffs[i * 4 + 1];
					float depth = (radius * radius) - (dx * dx) - (dy * dy);
					if (depth <= 0.0f) continue;
					float slope = (float) Math.sqrt(depth);
					// Depth bias puts the lower rows in front: bias 4 beats bias 0 wherever both
					// cover a pixel.
					if (slope + puffs[i * 4 + 3] > best) {
						best = slope + puffs[i * 4 + 3];
						// puff surface normal dotted with the fixed upper-left light
						lighting = (dx * -0.4f + dy * -0.74f + slope * 0.54f) / radius;
					}
				}
				if (best < 0.0f) continue;
				codes[y * width + x] = 1;
				shade[y * width + x] = lighting;
				if (y < yTop) yTop = y;
			}
		}
		// height within the cloud's own span plus the light direction decide the tone
		float span = Math.max(1, bottom - yTop);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int cell = y * width + x;
				if (codes[cell] == 0) continue;
				// Shade, mapped to 0..1, weighs 0.6 and height weighs 0.44, so the crest can get
				// up to 0.44 more than the base.
				float value = (shade[cell] * 0.5f + 0.5f) * 0.6f
						+ (1.0f - (y - yTop) / span) * 0.44f;
				int tone = 4;
				for (int t = 0; t < TONE_THRESHOLDS.length; t++) {
					if (value > TONE_THRESHOLDS[t]) {
						tone = t;
						break;
					}
				}
				// Tones 0..4 are spread over codes 1..tones; with 3 tones, tone 0 gives 'a', 1 and
				// 2 give 'b', 3 and 4 give 'c'.
				codes[cell] = (byte) (1 + Math.min(tones - 1, Math.round(tone * (tones - 1) / 4.0f)));
			}
		}
		// two passes of plurality voting over the 3x3 neighbourhood smooth out stray pixels
		int[] votes = new int[tones + 1];
		for (int pass = 0; pass < 2; pass++) {
			// Votes read the previous pass so cells changed in this pass don't sway their
			// neighbours.
			byte[] previous = codes.clone();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int cell = y * width + x;
					if (previous[cell] == 0) continue;
					Arrays.fill(votes, 0);
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							int nx = x + dx;
							int ny = y + dy;
							if ((nx < 0) || (ny < 0) || (nx >= width) || (ny >= height)) continue;
							if (previous[ny * width + nx] != 0) votes[previous[ny * width + nx]]++;
						}
					}
					// Only a strict majority replaces the current code, so ties keep it; clear
					// cells are never touched, so the silhouette stays the same.
					int majority = previous[cell];
					for (int tone = 1; tone <= tones; tone++) {
						if (votes[tone] > votes[majority]) majority = tone;
					}
					codes[cell] = (byte) majority;
				}
			}
		}
		// the topmost pixel of every column is at most code 2, so the crests stay light
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int cell = y * width + x;
				if (codes[cell] == 0) continue;
				if (codes[cell] > 2) codes[cell] = 2;
				break;
			}
		}
		return toSprite(width, height, codes);
	}

	/** A thin two-stroke wisp, WISP_HEIGHT pixels tall. */
	@NotNull
	static PixelSprite wisp(@NotNull PixelRandom random, int width) {
		// two curved strokes: a bright line with a darker line under its middle part
		int height = WISP_HEIGHT;
		byte[] codes = new byte[width * height];
		for (int stroke = 0; stroke < 2; stroke++) {
			int left = (int) (random.next() * width * 0.3f);
			int right = width - (int) (random.next() * width * 0.3f);
			// Stroke 0 sits at rows 2..3 and stroke 1 at rows 4..5, and the rise of up to two rows
			// keeps both within the sprite.
			int base = 2 + stroke * 2 + (int) (random.next() * 2.0f);
			for (int x = left; x < right; x++) {
				float t = (float) (x - left) / (right - left);
				int y = Math.round(base - t * t * 2.0f); // rises toward the right end
				if ((y < 0) || (y >= height)) continue;
				codes[y * width + x] = 1; // bright crest
				// A shadow never covers an existing pixel, though a later crest can overwrite an
				// earlier shadow.
				if ((t > 0.2f) && (t < 0.75f) && (y + 1 < height) && (codes[(y + 1) * width + x] == 0)) {
					codes[(y + 1) * width + x] = 2; // shadow line
				}
			}
		}
		return toSprite(width, height, codes);
	}

	/** Codes 1..n become letters 'a'.., code 0 becomes '.'. */
	@NotNull
	private static PixelSprite toSprite(int width, int height, @NotNull byte[] codes) {
		char[] chars = new char[codes.length];
		for (int i = 0; i < codes.length; i++) chars[i] = (codes[i] == 0) ? '.' : (char) ('a' + codes[i] - 1);
		return PixelSprite.fromCodes(width, height, chars);
	}

	/** The domed silhouette profile: one or two gaussian domes with a minimum level,
	 *  tapered toward both ends. */
	private record Outline(float domePeak, boolean secondDome, float dome2Peak, float dome2Size) {

		float at(float u) {
			float d1 = (u - this.domePeak) / 0.24f;
			float belly = (float) Math.exp(-(d1 * d1));
			if (this.secondDome) {
				float d2 = (u - this.dome2Peak) / 0.17f;
				belly = Math.max(belly, this.dome2Size * (float) Math.exp(-(d2 * d2)));
			}
			// The sine term tapers to zero at both ends; at u = 0.06 it is about 0.51. The 0.16
			// floor keeps some body between domes.
			return Math.max(belly, 0.16f) * (float) Math.pow(Math.sin(Math.PI * PixelMath.clamp(u, 0.0f, 1.0f)), 0.4);
		}
	}

}
