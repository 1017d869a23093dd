package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cherryblossoms;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import org.jetbrains.annotations.NotNull;

/**
 * One surface's little drift of petals: a tiny canvas 3 rows tall (row 2 is the bottom),
 * every cell either clear or one of the carpet tones. Columns grow and shrink one petal
 * at a time, and a new carpet can take over what a vanished one left behind [#inherit].
 */
final class PetalCarpet {

	static final int ROWS = 3;

	final int x;
	final int restY;
	final int width;
	/** Tallest stack a column can hold (2 on element edges, 3 on floors). */
	final int cap;
	/** Whether this carpet rests on an element edge rather than the floor. */
	final boolean onElement;
	/** Seed for the column tone decisions, varied per surface. */
	private final int seed;

	/** Per-column settled depth in rows. */
	private final byte[] heights;
	/** ARGB canvas, row 2 is the bottom of the drift. */
	private final PixelCanvas canvas;
	/** Carried between frames so the fall rate is steady for any tick rate. */
	private float thinning = 0.0f;

	boolean fresh = true;

	PetalCarpet(@NotNull PixelSurfaces.Surface<PetalCarpet> surface, @NotNull PixelRandom random, @NotNull PixelCanvas canvas) {
		this.x = surface.x();
		this.restY = surface.restY();
		this.width = Math.max(0, surface.width());
		this.onElement = !surface.isFloor();
		this.cap = this.onElement ? 2 : 3;
		// Floors all share seed 4; edge carpets get a seed in 0..49 from their position, and
		// floorMod keeps it non-negative for negative coordinates.
		this.seed = surface.isFloor() ? 4 : Math.floorMod(surface.x() * 7 + surface.y() * 13, 50);
		this.heights = new byte[this.width];
		this.canvas = canvas;
		this.canvas.resize(this.width, ROWS);
		for (int column = 0; column < this.width; column++) {
			// mostly one row deep, some columns bare, a few two rows deep
			float depth = random.next();
			// Below 0.3 a column starts bare, below 0.8 one row deep, otherwise two; two never
			// exceeds cap, which is at least 2.
			this.heights[column] = (byte) (depth < 0.3f ? 0 : (depth < 0.8f ? 1 : 2));
			this.paintColumn(column);
		}
	}

	/** Copies the vanished carpet's column heights (clamped to this cap) and its thinning progress. */
	void inherit(@NotNull PetalCarpet vanished) {
		// Only the overlapping columns are copied; any extra columns keep their random starting
		// depth.
		int columns = Math.min(this.width, vanished.width);
		for (int column = 0; column < columns; column++) {
			// Clamped so a floor depth of 3 can't exceed an edge cap of 2 when the two kinds
			// differ.
			this.heights[column] = (byte) Math.min(this.cap, vanished.heights[column]);
			this.paintColumn(column);
		}
		this.thinning = vanished.thinning;
	}

	boolean canInherit(@NotNull PetalCarpet vanished) {
		return (vanished.width == this.width) && (vanished.onElement == this.onElement);
	}

	int height(int column) {
		// No range check here; column must be in 0..width-1.
		return this.heights[column];
	}

	/** Stacks one petal on the column; false if the column is out of range or full. */
	boolean add(int column) {
		if ((column < 0) || (column >= this.width) || (this.heights[column] >= this.cap)) return false;
		this.heights[column]++;
		this.paintColumn(column);
		return true;
	}

	/** Takes one petal off the column; false if the column is out of range or empty. */
	boolean remove(int column) {
		if ((column < 0) || (column >= this.width) || (this.heights[column] <= 0)) return false;
		this.heights[column]--;
		this.paintColumn(column);
		return true;
	}

	/** Strips the drift away gently, a steady count per second for any tick rate. */
	void thin(float deltaSeconds, @NotNull PixelRandom random) {
		if (this.width <= 0) return;
		// For example, width 50 gives 50 * 0.02 = 1 petal per second; the fraction carries to the
		// next frame.
		this.thinning += this.width * 0.02f * deltaSeconds;
		while (this.thinning >= 1.0f) {
			this.thinning -= 1.0f;
			// A pick that lands on an empty column removes nothing but still spends the unit, so
			// the real rate is at most the nominal one.
			this.remove(random.rangeInt(0, this.width - 1));
		}
	}

	private void paintColumn(int column) {
		int height = this.heights[column];
		int[] tones = CherryBlossomArt.CARPET;
		// the bottom row is a full layer, upper rows are stray petals
		this.canvas.set(column, 2, (height >= 1) ? tones[toneIndex(column, this.seed)] : 0);
		// A column of height 2 may still show only its bottom row; heights count petals, the hash
		// only decides what is visible.
		this.canvas.set(column, 1, (height >= 2) && (PixelMath.hash(column, this.seed + 5) > 0.35f) ? tones[toneIndex(column, this.seed + 9)] : 0);
		this.canvas.set(column, 0, (height >= 3) && (PixelMath.hash(column, this.seed + 13) > 0.6f) ? tones[toneIndex(column, this.seed + 17)] : 0);
	}

	private static int toneIndex(int column, int seed) {
		// Capped at 2 so a hash of 1.0 can't index past the three tones.
		return Math.min(2, (int) (PixelMath.hash(column, seed) * 3.0f));
	}

	void draw(@NotNull PixelGraphics graphics) {
		// Row 2 is the bottom, so the canvas top sits two rows above restY and its bottom row
		// lands on restY.
		graphics.canvas(this.canvas, this.x, this.restY - (ROWS - 1));
	}

	void releaseTexture() {
		this.canvas.releaseTexture();
	}

	@NotNull
	PixelCanvas canvas() {
		return this.canvas;
	}

}
