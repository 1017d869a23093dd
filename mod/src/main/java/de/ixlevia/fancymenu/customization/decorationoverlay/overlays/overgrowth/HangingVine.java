/*
 * Animates one strand that grows down from (x, y), sways sideways, and tells a TiledCanvas which
 * areas to redraw. make picks alternating leaf positions, and the constructor fixes a per-segment
 * wiggle shape. Each update derives the grown length from the clock and each segment's column from
 * wiggle plus a sway that grows along the strand. It then invalidates either the old and new
 * bounds (on growth) or only the rows that moved. paint uses only the columns and bounds cached by
 * update, so update must run first.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.CanvasPainter;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.TiledCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * One little hanging vine or ivy strand. Grows downward once, swings on a wave that is quantised
 * to whole pixels, and owns its erasure bounds, computed from the pixels it draws — so the canvas
 * is only invalidated when the vine grows or a pixel really moves.
 */
final class HangingVine {

	/**
	 * Sway angle advances 1.25 rad per time unit; each segment lower down is a further 0.06 rad
	 * along the wave.
	 */
	private static final double SWAY_SPEED = 1.25D;
	private static final double SWAY_STEP = 0.06D;

	/**
	 * Used to rotate sin/cos by one SWAY_STEP per segment without calling Math.sin each time.
	 */
	private static final double SWAY_STEP_SIN = Math.sin(SWAY_STEP);
	private static final double SWAY_STEP_COS = Math.cos(SWAY_STEP);

	private final int x, y;
	private final int length;
	private final float birth, speed, amplitude;
	private final double phase;
	private final float[] wiggle;
	private final int[] leafIndex;
	private final boolean[] leafRight;
	private final byte[] leafKind;
	private final byte[] leafPalette;
	/**
	 * Last computed column per segment; update compares new columns against these to find
	 * movement.
	 */
	private final int[] columns;
	/**
	 * boundsX1 is one past the rightmost drawn column; the bounds are only valid while visible.
	 */
	private int grown = 0;
	private boolean visible = false;
	private int boundsX0, boundsY0, boundsX1, boundsY1;

	private HangingVine(int x, int y, int length, float birth, float speed, float amplitude, double phase, @NotNull int[] leafIndex,
						@NotNull boolean[] leafRight, @NotNull byte[] leafKind, @NotNull byte[] leafPalette) {
		this.x = x;
		this.y = y;
		this.length = length;
		this.birth = birth;
		this.speed = speed;
		this.amplitude = amplitude;
		this.phase = phase;
		this.leafIndex = leafIndex;
		this.leafRight = leafRight;
		this.leafKind = leafKind;
		this.leafPalette = leafPalette;
		this.wiggle = new float[length];
		for (int i = 0; i < length; i++) {
			// A fixed ripple of ±1.1 px with 0.2 rad per segment, offset by phase so strands
			// differ.
			this.wiggle[i] = (float) (Math.sin((i * 0.2D) + phase) * 1.1D);
		}
		this.columns = new int[length];
	}

	@NotNull
	static HangingVine make(@NotNull PixelRandom random, int x, int y, int length, float birth, boolean ivy, float speed, float amplitude) {
		int count = 0;
		int[] index = new int[Math.max(1, length / 2)];
		boolean[] right = new boolean[index.length];
		byte[] kind = new byte[index.length];
		byte[] palette = new byte[index.length];
		int i = 2 + (int) Math.floor(random.next() * 2D);
		int side = (random.next() < 0.5D) ? 1 : -1;
		while (i < (length - 1)) {
			index[count] = i;
			right[count] = (side > 0);
			kind[count] = (byte) ((ivy && (i < (length * 0.75D))) ? 0 : 1);
			palette[count] = (byte) ((random.next() < 0.6D) ? 0 : 1);
			count++;
			i += (ivy ? 4 : 3) + (int) Math.floor(random.next() * 2D);
			side = -side;
		}
		double phase = random.next() * 6.0D;
		return new HangingVine(x, y, length, birth, speed, amplitude, phase, Arrays.copyOf(index, count), Arrays.copyOf(right, count), Arrays.copyOf(kind, count), Arrays.copyOf(palette, count));
	}

	void update(float clock, float time, @NotNull TiledCanvas canvas) {
		// Clamped to 0 through length; for example, speed 6 and 1.5 units after birth gives 9
		// segments.
		int newGrown = Math.max(0, Math.min(this.length, (int) Math.floor((clock - this.birth) * this.speed)));
		boolean grew = (newGrown != this.grown);
		// Only segments that existed and actually moved need repainting; a grown segment lands in
		// the bounds recompute below and the growth invalidation covers everything new.
		int firstMoved = Integer.MAX_VALUE;
		int lastMoved = -1;
		int movedX0 = Integer.MAX_VALUE;
		int movedX1 = Integer.MIN_VALUE;
		if (newGrown > 0) {
			double angle = (time * SWAY_SPEED) + this.phase;
			double sin = Math.sin(angle);
			double cos = Math.cos(angle);
			// Segment i's sway is sin(angle + 0.06·i) × amplitude × i / length, so the top stays
			// put and the offset nears amplitude at the bottom.
			double scale = (double) this.amplitude / this.length;
			for (int i = 0; i < newGrown; i++) {
				int column = this.x + (int) Math.round(this.wiggle[i] + (sin * scale * i));
				int old = this.columns[i];
				if (column != old) {
					// Only segments that were already drawn count as moved; newly grown ones are
					// covered by the growth invalidation.
					if (i < this.grown) {
						firstMoved = Math.min(firstMoved, i);
						lastMoved = i;
						movedX0 = Math.min(movedX0, Math.min(old, column));
						movedX1 = Math.max(movedX1, Math.max(old, column));
					}
					this.columns[i] = column;
				}
				// Angle addition stands in for Math.sin/cos of the increasing per-segment angle.
				double nextSin = (sin * SWAY_STEP_COS) + (cos * SWAY_STEP_SIN);
				cos = (cos * SWAY_STEP_COS) - (sin * SWAY_STEP_SIN);
				sin = nextSin;
			}
		}
		if (grew) {
			// The old bounds are cleared before recomputing, then the new ones are marked. When
			// not visible, the old bounds are stale and are skipped.
			if (this.visible) {
				canvas.invalidate(this.boundsX0, this.boundsY0, this.boundsX1, this.boundsY1);
			}
			this.grown = newGrown;
			this.updateBounds();
			if (this.visible) {
				canvas.invalidate(this.boundsX0, this.boundsY0, this.boundsX1, this.boundsY1);
			}
			return;
		}
		// Nothing moved: no invalidation, and the cached bounds stay as they are.
		if (lastMoved < 0) {
			return;
		}
		// Invalidate the moved segments plus room for the leaves attached beside and below them.
		int leafWidth = OvergrowthArt.LEAF[0].width();
		// Rows run one above the first moved segment down to a leaf width below the last; columns
		// are widened by a leaf width on each side.
		canvas.invalidate(movedX0 - leafWidth, this.y + firstMoved - 1, movedX1 + leafWidth + 1, this.y + lastMoved + leafWidth);
		this.updateBounds();
	}

	@NotNull
	private PixelSprite leafSprite(int leaf) {
		// A leaf shows as the small bud until the vine has grown 3 segments past it.
		return ((this.grown - this.leafIndex[leaf]) < 3) ? OvergrowthArt.LEAF[2] : OvergrowthArt.LEAF[this.leafKind[leaf]];
	}

	private int leafX(int leaf, @NotNull PixelSprite sprite) {
		int column = this.columns[this.leafIndex[leaf]];
		// Right-side leaves start one pixel right of the stem; left-side leaves end at the stem
		// column.
		return this.leafRight[leaf] ? (column + 1) : (column - sprite.width());
	}

	/**
	 * Sets the bounds to the box around all grown stem pixels, their leaves and, once full length,
	 * the tip bud, so paint and invalidation match what is drawn.
	 */
	private void updateBounds() {
		int n = this.grown;
		this.visible = (n > 0);
		if (n <= 0) {
			return;
		}
		int x0 = Integer.MAX_VALUE;
		int x1 = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			x0 = Math.min(x0, this.columns[i]);
			x1 = Math.max(x1, this.columns[i] + 1);
		}
		int y1 = this.y + n;
		for (int l = 0; l < this.leafIndex.length; l++) {
			if (this.leafIndex[l] < n) {
				PixelSprite sprite = this.leafSprite(l);
				int lx = this.leafX(l, sprite);
				x0 = Math.min(x0, lx);
				x1 = Math.max(x1, lx + sprite.width());
				y1 = Math.max(y1, this.y + this.leafIndex[l] - 1 + sprite.height());
			}
		}
		if (n >= this.length) {
			int tipX = this.columns[this.length - 1] - 1;
			x0 = Math.min(x0, tipX);
			x1 = Math.max(x1, tipX + 2);
			y1 = Math.max(y1, this.y + this.length + 1);
		}
		this.boundsX0 = x0;
		this.boundsY0 = this.y - 1;
		this.boundsX1 = x1;
		this.boundsY1 = y1;
	}

	void paint(@NotNull CanvasPainter painter) {
		if (!this.visible || !painter.overlaps(this.boundsX0, this.boundsY0, this.boundsX1, this.boundsY1)) {
			return;
		}
		int[] green = OvergrowthArt.GREEN;
		int n = this.grown;
		for (int i = 0; i < n; i++) {
			// Every third segment from the top uses green[2]; the rest use green[3].
			painter.pixel(this.columns[i], this.y + i, (i % 3) != 0 ? green[3] : green[2]);
		}
		for (int l = 0; l < this.leafIndex.length; l++) {
			if (this.leafIndex[l] < n) {
				PixelSprite sprite = this.leafSprite(l);
				painter.sprite(sprite, OvergrowthArt.LEAF_PALETTE[this.leafPalette[l]], this.leafX(l, sprite), this.y + this.leafIndex[l] - 1, !this.leafRight[l]);
			}
		}
		if (n >= this.length) {
			// A fully grown vine ends in a small bud centred under its last segment.
			painter.sprite(OvergrowthArt.LEAF[2], OvergrowthArt.LEAF_PALETTE[0], this.columns[this.length - 1] - 1, this.y + this.length - 1, false);
		}
	}

	/**
	 * Widens a shared {x0, y0, x1, y1} box to a fixed reach around the vine's anchor, independent
	 * of its current growth or sway.
	 */
	void extendMaxBounds(@NotNull int[] bounds) {
		int reach = 3 + OvergrowthArt.LEAF[0].width() + 1;
		bounds[0] = Math.min(bounds[0], this.x - reach);
		bounds[1] = Math.min(bounds[1], this.y - 1);
		bounds[2] = Math.max(bounds[2], this.x + reach + 1);
		bounds[3] = Math.max(bounds[3], this.y + this.length + 5);
	}

}
