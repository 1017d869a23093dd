/*
 * Animates a strip of floor growth: two rows of grass blades, small sprouts, mushrooms and flower
 * or herb stems, all laid out once and then grown in by clocks. build places everything from a
 * PixelRandom and stores it as flat per-item arrays, with blades packed into Row. update must run
 * before each paint: it stores the grass clock, recomputes the shared wind angles from time and
 * caches every stem's age in stemAges. paint then draws back to front: foot strip, back row,
 * sprouts, mushrooms, stems, front row. Drawing in this order lets the front blades cover the stem
 * bases.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.CanvasPainter;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Grows in from the floor and blows in the wind. Every blade leans by its base lean plus a shared
 * fast sway and a slower gust swell, rounded to whole pixels per blade segment.
 * <p>Sprouts, mushrooms and flower/herb stems grow along the floor between the back and front rows.
 */
final class GrassBed {
	static final int STRIP_HEIGHT = 24;
	/**
	 * Growth rates in pixels of height per clock unit; a blade born 2 units ago grows to 7 pixels
	 * (2 × 3.5), capped at its own height.
	 */
	private static final float BLADE_SPEED = 3.5F, STEM_SPEED = 4F;
	private int width = 0;
	private int height = 0;
	private Row backRow = new Row(0);
	private Row frontRow = new Row(0);
	/**
	 * Parallel arrays: index i of each X array pairs with index i of the matching birth array.
	 */
	private int[] sproutX = new int[0];
	private float[] sproutBirth = new float[0];
	private int[] mushroomX = new int[0];
	private float[] mushroomBirth = new float[0];
	private OvergrowthFlower[] stems = new OvergrowthFlower[0];
	private float[] stemWindSin = new float[0];
	private float[] stemWindCos = new float[0];
	private float[] stemWindSlowSin = new float[0];
	private float[] stemWindSlowCos = new float[0];
	/**
	 * Indexed by floor column, each of length width.
	 */
	private float[] footDelay = new float[0];
	private boolean[] footDark = new boolean[0];
	private boolean[] footThird = new boolean[0];
	// grass growth clock and whether grass is on; wind angles recomputed on each update
	private float grassClock = 0F;
	private boolean grass = false;
	/**
	 * Sine 0 and cosine 1 stand for angle zero, so wind() gives 0 until the first update.
	 */
	private float windFastSin = 0F, windFastCos = 1F;
	private float windSlowSin = 0F, windSlowCos = 1F;
	// sized to the stem list so update/paint never allocate
	private float[] stemAges = new float[0];

	/**
	 * Spare stems take values from their own PixelRandom seeded with spareSeed, so their positions
	 * do not depend on how many values the main loops consumed.
	 */
	void build(@NotNull PixelRandom random, int spareSeed, int width, int height) {
		this.width = width;
		this.height = height;
		List<float[]> back = new ArrayList<>();
		List<float[]> front = new ArrayList<>();
		for (int row = 0; row < 2; row++) {
			List<float[]> blades = (row == 0) ? back : front;
			// Front blades are spaced 1.25 to 2.15 px apart and back blades 1.6 to 2.8 px. The
			// loop runs from -1 to width + 1 so leaning blades still reach both edges.
			for (double x = -1; x < width + 1; x += (row == 1) ? (1.25 + (random.next() * 0.9)) : (1.6 + (random.next() * 1.2))) {
				// tuft clumping — blade height varies in clumps along the floor
				double tuft = 0.55 + (0.7 * PixelMath.valueNoise((float) (x * 0.035), (row * 7) + 3));
				// Front heights are 3 plus 8 times the product of two randoms, which biases them
				// short; back heights spread evenly from 6 to 15. Both are then scaled by the tuft
				// factor.
				double h = ((row == 1) ? (3 + (random.next() * random.next() * 8)) : (6 + (random.next() * 9))) * tuft;
				double lean = (random.next() - 0.5) * 1.8;
				// The front row's births come 1.5 units later, so the back row starts growing
				// first.
				double birth = (random.next() * 7) + ((row == 1) ? 1.5 : 0);
				boolean bright = random.next() < 0.22; // sunlit tips
				// Packed as x, height, lean, birth and bright flag; Row.of reads these exact
				// indices.
				blades.add(new float[] { (float) x, (float) h, (float) lean, (float) birth, bright ? 1F : 0F });
			}
		}
		this.backRow = Row.of(back);
		this.frontRow = Row.of(front);
		// early sprouts — small two-leaf buds spread along the floor
		List<float[]> sprouts = new ArrayList<>();
		// Sprouts start 14 to 34 px in, come every 26 to 60 px and stop 10 px before the right
		// edge; a narrow floor gets none.
		for (double x = 14 + (random.next() * 20); x < width - 10; x += 26 + (random.next() * 34)) {
			sprouts.add(new float[] { (int) Math.round(x), 3 + (random.next() * 7) });
		}
		this.sproutX = new int[sprouts.size()];
		this.sproutBirth = new float[sprouts.size()];
		for (int i = 0; i < sprouts.size(); i++) {
			this.sproutX[i] = (int) sprouts.get(i)[0];
			this.sproutBirth[i] = sprouts.get(i)[1];
		}
		// mushrooms in the grass, rare and scattered
		List<float[]> mushrooms = new ArrayList<>();
		// Mushrooms start 40 to 100 px in, are spaced 70 to 160 px apart and are born between 7
		// and 13.
		for (double x = 40 + (random.next() * 60); x < width - 30; x += 70 + (random.next() * 90)) {
			mushrooms.add(new float[] { (int) Math.round(x), 7 + (random.next() * 6) });
		}
		this.mushroomX = new int[mushrooms.size()];
		this.mushroomBirth = new float[mushrooms.size()];
		for (int i = 0; i < mushrooms.size(); i++) {
			this.mushroomX[i] = (int) mushrooms.get(i)[0];
			this.mushroomBirth[i] = mushrooms.get(i)[1];
		}
		// flowers and herbs on stems — the main stems own their columns, the spare stems only go in gaps
		List<OvergrowthFlower> stems = new ArrayList<>();
		List<Integer> used = new ArrayList<>();
		// Main stems are placed every 13 to 37 px, 5 to 13 px tall, and record their column in
		// used.
		for (double x = 8 + (random.next() * 14); x < width - 6; x += 13 + (random.next() * 24)) {
			int fx = (int) Math.round(x);
			int h = 5 + (int) Math.floor(random.next() * 9);
			float lean = (float) ((random.next() - 0.5) * 1.6);
			int kind = (int) Math.floor(random.next() * OvergrowthArt.KIND_COUNT);
			float birth = (float) (5.0 + (random.next() * 9.0));
			boolean leaf = random.next() < 0.6;
			stems.add(new OvergrowthFlower(fx, kind, false, birth, false, 0, 0, h, lean, leaf));
			used.add(fx);
		}
		PixelRandom spare = new PixelRandom(spareSeed);
		for (double x = 6 + (spare.next() * 5); x < width - 6; x += 5 + (spare.next() * 4)) {
			int fx = (int) Math.round(x);
			boolean clear = true;
			for (int u : used) {
				// A spare is dropped if it lies within 4 columns of any used column. Accepted
				// spares are added to used, so spares also keep apart from each other. For
				// example, with a main stem at 30, a candidate at 34 is skipped and one at 35 is
				// kept.
				if (Math.abs(u - fx) < 5) {
					clear = false;
					break;
				}
			}
			if (!clear) {
				continue;
			}
			int h = 4 + (int) Math.floor(spare.next() * 9);
			float lean = (float) ((spare.next() - 0.5) * 1.6);
			int kind = (int) Math.floor(spare.next() * OvergrowthArt.KIND_COUNT);
			float birth = (float) (5.0 + (spare.next() * 9.0));
			boolean leaf = spare.next() < 0.5;
			stems.add(new OvergrowthFlower(fx, kind, false, birth, true, 0, 0, h, lean, leaf));
			used.add(fx);
		}
		// Main stems come first and spare stems after them, each group ordered by column; this
		// fixes stem indices before rank and the per-stem arrays.
		stems.sort((a, b) -> (a.spare != b.spare) ? Boolean.compare(a.spare, b.spare) : Integer.compare(a.position, b.position));
		OvergrowthArt.rank(stems);
		this.stems = stems.toArray(new OvergrowthFlower[0]);
		this.stemAges = new float[this.stems.length];
		// per-stem sway phase — fixed
		this.stemWindSin = new float[this.stems.length];
		this.stemWindCos = new float[this.stems.length];
		this.stemWindSlowSin = new float[this.stems.length];
		this.stemWindSlowCos = new float[this.stems.length];
		for (int i = 0; i < this.stems.length; i++) {
			int x = this.stems[i].position;
			// Same phase rates (0.06 and 0.021 rad per column) as Row.of, so a stem sways in step
			// with blades at its column.
			this.stemWindSin[i] = (float) Math.sin(x * 0.06);
			this.stemWindCos[i] = (float) Math.cos(x * 0.06);
			this.stemWindSlowSin[i] = (float) Math.sin(x * 0.021);
			this.stemWindSlowCos[i] = (float) Math.cos(x * 0.021);
		}
		// per-column grow-in delay and shading of the foot strip
		this.footDelay = new float[width];
		this.footDark = new boolean[width];
		this.footThird = new boolean[width];
		for (int x = 0; x < width; x++) {
			this.footDelay[x] = PixelMath.hash(x, 31F) * 2.5F;
			this.footDark[x] = PixelMath.hash(x, 5F) > 0.4F;
			this.footThird[x] = PixelMath.valueNoise(x * 0.09F, 4F) > 0.45F;
		}
	}

	/** Recomputes the wind and every growth clock for this step. Returns whether the bed draws anything at all. */
	boolean update(float grassClock, float floorClock, float time, boolean grass, boolean flowers, float bloomThreshold) {
		this.grassClock = grassClock;
		this.grass = grass;
		this.windFastSin = (float) Math.sin(time * 1.5);
		this.windFastCos = (float) Math.cos(time * 1.5);
		this.windSlowSin = (float) Math.sin(time * 0.7);
		this.windSlowCos = (float) Math.cos(time * 0.7);
		boolean shown = grass && (grassClock > 0F);
		for (int i = 0; i < this.stems.length; i++) {
			OvergrowthFlower stem = this.stems[i];
			this.stemAges[i] = stem.age(floorClock, flowers && stem.isLetIn(bloomThreshold));
			if (this.stemAges[i] > 0F) {
				shown = true;
			}
		}
		return shown;
	}

	/**
	 * Angle addition: the fast term is sin(1.5·time + 0.06·x) × 0.9 and the slow term is
	 * sin(0.7·time + 0.021·x) × 0.5, so the sway stays within ±1.4 on top of the base lean.
	 */
	private float wind(float sin, float cos, float slowSin, float slowCos) {
		return ((this.windFastSin * cos) + (this.windFastCos * sin)) * 0.9F + ((this.windSlowSin * slowCos) + (this.windSlowCos * slowSin)) * 0.5F;
	}

	void paint(@NotNull CanvasPainter painter) {
		int[] green = OvergrowthArt.GREEN;
		int bottom = this.height - 1;
		float g = this.grassClock;
		if (this.grass && (g > 0F)) {
			// The range is clipped to both the painter's clip and width, which also keeps the
			// footDelay indices in range.
			for (int x = Math.max(0, painter.clipX0()); x < Math.min(this.width, painter.clipX1()); x++) {
				// Each column fills upward as its local age a passes 0, 0.4 and 0.8; the third
				// pixel only appears where footThird is set.
				float a = g - this.footDelay[x];
				if (a <= 0F) {
					continue;
				}
				painter.pixel(x, bottom, green[4]);
				if (a > 0.4F) {
					painter.pixel(x, bottom - 1, this.footDark[x] ? green[4] : green[3]);
				}
				if ((a > 0.8F) && this.footThird[x]) {
					painter.pixel(x, bottom - 2, green[3]);
				}
			}
			paintRow(painter, this.backRow, g, false);
			for (int i = 0; i < this.sproutX.length; i++) {
				float a = g - this.sproutBirth[i];
				if (a <= 0F) {
					continue;
				}
				int x = this.sproutX[i];
				// A young sprout shows as a single small leaf. From age 0.6 it has two mirrored
				// leaves either side of x, and from 1.2 a third leaf on top.
				if (a < 0.6F) {
					painter.sprite(OvergrowthArt.LEAF[2], OvergrowthArt.LEAF_PALETTE[0], x - 1, this.height - 4, false);
				} else {
					painter.sprite(OvergrowthArt.LEAF[0], OvergrowthArt.LEAF_PALETTE[1], x - 5, this.height - 7, true);
					painter.sprite(OvergrowthArt.LEAF[0], OvergrowthArt.LEAF_PALETTE[1], x, this.height - 7, false);
					if (a > 1.2F) {
						painter.sprite(OvergrowthArt.LEAF[1], OvergrowthArt.LEAF_PALETTE[0], x - 2, this.height - 9, false);
					}
				}
			}
			for (int i = 0; i < this.mushroomX.length; i++) {
				float a = g - this.mushroomBirth[i];
				// A mushroom pops up at height - 5 and rises to height - 7 once its age passes
				// 0.8.
				if (!(a > 0F)) {
					continue;
				}
				painter.sprite(OvergrowthArt.MUSHROOM, OvergrowthArt.MUSHROOM_PALETTE, this.mushroomX[i] - 2, this.height - ((a < 0.8F) ? 5 : 7), false);
			}
		}
		// flower/herb stems, planted between the rows
		int foot = this.grass ? (this.height - 2) : (this.height - 1);
		for (int i = 0; i < this.stems.length; i++) {
			float a = this.stemAges[i];
			if (a <= 0F) {
				continue;
			}
			OvergrowthFlower stem = this.stems[i];
			// For example, age 1 gives ceil(4) = 4 px, capped at the stem's full height.
			int h = Math.min(stem.stem, (int) Math.ceil(a * STEM_SPEED));
			float lean = stem.lean + wind(this.stemWindSin[i], this.stemWindCos[i], this.stemWindSlowSin[i], this.stemWindSlowCos[i]);
			int tipX = paintBlade(painter, stem.position, foot, h, lean, green[3], green[3], green[2]);
			if (stem.leaf && (h > 4)) {
				painter.sprite(OvergrowthArt.LEAF[2], OvergrowthArt.LEAF_PALETTE[0], stem.position + 1, foot - 3, false);
			}
			// The bloom only starts at full height. bloomAge is the time since then: an 8 px stem
			// is full at age 2, so at age 2.5 bloomAge is 0.5 and it shows stage 1.
			if (h >= stem.stem) {
				float bloomAge = a - (stem.stem / STEM_SPEED);
				int stage = (bloomAge < 1F) ? 1 : OvergrowthArt.bloomStage(bloomAge, false);
				OvergrowthArt.paintBloom(painter, tipX, foot - h, stem.kind, stage);
			}
		}
		if (this.grass && (g > 0F)) {
			paintRow(painter, this.frontRow, g, true);
		}
	}

	private void paintRow(@NotNull CanvasPainter painter, @NotNull Row row, float clock, boolean front) {
		int[] green = OvergrowthArt.GREEN;
		int bottom = this.height - 1;
		for (int i = 0; i < row.count; i++) {
			// Blades shorter than one pixel are skipped, so a just-born blade stays hidden.
			float h = Math.min(row.height[i], (clock - row.birth[i]) * BLADE_SPEED);
			if (h < 1F) {
				continue;
			}
			float lean = row.lean[i] + wind(row.windSin[i], row.windCos[i], row.windSlowSin[i], row.windSlowCos[i]);
			int x = Math.round(row.x[i]);
			int blade = Math.round(h);
			// Back blades use the darkest greens. Front blades use lighter ones, and sunlit blades
			// use the lightest at the tip.
			if (!front) {
				paintBlade(painter, x, bottom, blade, lean, green[4], green[3], green[3]);
			} else if (row.bright[i]) {
				paintBlade(painter, x, bottom, blade, lean, green[2], green[1], green[0]);
			} else {
				paintBlade(painter, x, bottom, blade, lean, green[3], green[2], green[2]);
			}
		}
	}

	/** Paints one whole-pixel blade and returns the column of its tip. */
	static int paintBlade(@NotNull CanvasPainter painter, int x, int y, int h, float lean, int foot, int middle, int tip) {
		int column = x;
		for (int i = 0; i < h; i++) {
			float u = (float) (i + 1) / h;
			column = (int) Math.round(x + (lean * u * u * h * 0.3));
			painter.pixel(column, y - i, (i >= (h - 1)) ? tip : ((i < (h * 0.45F)) ? foot : middle));
		}
		return column;
	}

	int stemCount() { return this.stems.length; }

	@NotNull
	OvergrowthFlower stem(int index) { return this.stems[index]; }

	float stemAge(int index) { return this.stemAges[index]; }

	/**
	 * Blades are stored as parallel arrays, with the per-blade wind phase precomputed once.
	 */
	private static final class Row {

		final int count;
		final float[] x, height, lean, birth;
		final boolean[] bright;
		final float[] windSin, windCos, windSlowSin, windSlowCos;

		Row(int count) {
			this.count = count;
			this.x = new float[count];
			this.height = new float[count];
			this.lean = new float[count];
			this.birth = new float[count];
			this.bright = new boolean[count];
			this.windSin = new float[count];
			this.windCos = new float[count];
			this.windSlowSin = new float[count];
			this.windSlowCos = new float[count];
		}

		@NotNull
		static GrassBed.Row of(@NotNull List<float[]> blades) {
			GrassBed.Row row = new GrassBed.Row(blades.size());
			for (int i = 0; i < row.count; i++) {
				float[] blade = blades.get(i);
				row.x[i] = blade[0];
				row.height[i] = blade[1];
				row.lean[i] = blade[2];
				row.birth[i] = blade[3];
				row.bright[i] = blade[4] != 0F;
				// wind phase is fixed per blade — computed once here, not in paint
				row.windSin[i] = (float) Math.sin(blade[0] * 0.06);
				row.windCos[i] = (float) Math.cos(blade[0] * 0.06);
				row.windSlowSin[i] = (float) Math.sin(blade[0] * 0.021);
				row.windSlowCos[i] = (float) Math.cos(blade[0] * 0.021);
			}
			return row;
		}

	}

}
