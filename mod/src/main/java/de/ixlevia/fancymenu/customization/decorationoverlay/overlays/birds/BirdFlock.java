/*
 * Runs a pool of pixel birds as a per-frame state machine: each bird goes from AWAY to ARRIVING to
 * PERCHED to FLEEING and back to AWAY. On its first call, update runs start once. After that it
 * grows or trims the pool to wanted() and advances each bird by its state: land picks a target,
 * perch and act drive idle hops and pecks, and flee launches the bird off-screen. The single spot
 * field is reused as output for every pickSpot call. drawElement paints birds perched on non-floor
 * surfaces and drawFront paints every other non-AWAY bird, so no bird is drawn twice.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.birds;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreaturePool;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureScene;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureSimulation;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPointer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Flock of pixel birds. Birds fly in from the screen edges, perch on surfaces,
 * hop, peck, and fly away when the cursor comes near. Birds perched on element
 * surfaces are drawn in the element pass, all others in the front pass.
 */
final class BirdFlock extends CreatureSimulation {

	/**
	 * Every sprite row is 7 characters, matching SPRITE_WIDTH; the standing poses have 6 rows
	 * (STAND_HEIGHT) and the flight frames 5 (FLIGHT_HEIGHT).
	 */
	static final PixelSprite STAND = PixelSprite.of(
			"....hh.",
			"...hehk",
			".bbbbb.",
			"tbbbww.",
			".tbww..",
			"..l.l..");
	static final PixelSprite PECK = PixelSprite.of(
			".......",
			".bbbb..",
			"tbbbbhh",
			".tbwweh",
			"..ww..k",
			"..l.l..");
	static final PixelSprite WINGS_UP = PixelSprite.of(
			"..gg...",
			".ggghh.",
			"tbbbhek",
			".bbww..",
			".......");
	static final PixelSprite WINGS_DOWN = PixelSprite.of(
			".......",
			"....hh.",
			"tbbbhek",
			".gggw..",
			"..gg...");
	/**
	 * spawn hands out these palettes round-robin, so consecutive spawns cycle through all four
	 * species.
	 */
	static final PixelPalette[] SPECIES = {
			species(8017464, 10122320, 15128254, 5914672, 6965812),   // brown
			species(6969936, 8022622, 15231034, 4865592, 5917764),    // gray
			species(4094668, 5148380, 15780000, 2775712, 3434676),    // blue
			species(14170670, 13120040, 15229002, 9051678, 10101796), // red
	};

	static final int SPRITE_WIDTH = 7;
	static final int STAND_HEIGHT = 6;
	static final int FLIGHT_HEIGHT = 5;
	static final float COUNT = 6f;
	static final float HOP_TIME = 0.16f;
	static final float PECK_TIME = 0.34f;

	private static final int LANDING_TRIES = 10;
	private static final float ARRIVAL_SPEED = 100f;

	static final int AWAY = 0;
	static final int ARRIVING = 1;
	static final int PERCHED = 2;
	static final int FLEEING = 3;

	static final int ACT_NONE = 0;
	static final int ACT_HOP = 1;
	static final int ACT_PECK = 2;

	/**
	 * Pool index order matters: trimming in update works from the end back toward wanted().
	 */
	private final CreaturePool<Bird> birds = new CreaturePool<>(Bird::new);
	private final CreatureScene.Spot spot = new CreatureScene.Spot();
	private int nextSpecies = 0;
	/**
	 * Lets start run lazily on the first update instead of in the constructor.
	 */
	private boolean started = false;

	BirdFlock(@NotNull CreatureScene scene) {
		super(scene);
	}

	@NotNull
	private static PixelPalette species(int head, int body, int breast, int tail, int wing) {
		return PixelPalette.builder()
				.rgb('h', head)
				.rgb('b', body)
				.rgb('w', breast)
				.rgb('t', tail)
				.rgb('g', wing)
				.rgb('e', 0x1A1410)
				.rgb('k', 0xE8A030)
				.rgb('l', 0xB07840)
				.build();
	}

	/**
	 * Example: amount 1 and density 0.5 give round(6 × 0.5) = 3 birds; the max keeps at least one
	 * bird even when either factor is zero.
	 */
	int wanted() {
		return Math.max(1, Math.round(COUNT * scene.amount() * scene.density()));
	}

	@Override
	public void update(float dt) {
		CreatureScene s = scene;
		if (!this.started) {
			this.started = true;
			this.start();
		}
		int n = s.scale();
		// Cursor radius that startles a perched bird, e.g. 44 pixels at scale 2.
		float shy = 28f + 8f * n;
		PixelPointer pointer = s.pointer();
		int wanted = this.wanted();
		while (this.birds.size() < wanted) {
			this.spawn(this.birds.add());
		}
		// Excess birds at the end of the pool are removed only once they are AWAY. Perched ones
		// are sent fleeing so they leave on a later frame; arriving and fleeing ones are left to
		// finish.
		for (int i = this.birds.size() - 1; i >= wanted; i--) {
			Bird b = this.birds.get(i);
			if (b.state == AWAY) {
				this.birds.remove(i);
			} else if (b.state == PERCHED) {
				this.flee(b, b.x - b.dir);
			}
		}
		boolean surfacesChanged = s.surfacesChanged();
		for (int i = 0; i < this.birds.size(); i++) {
			Bird b = this.birds.get(i);
			// When surfaces change, a bird bound to a surface that is no longer live takes off
			// instead of hanging in mid-air.
			if (surfacesChanged && (b.state == ARRIVING || b.state == PERCHED) && !s.isSurfaceLive(b.surface)) {
				this.flee(b, b.x - b.dir);
			}
			if (b.state == AWAY) {
				b.timer -= dt;
				if (b.timer <= 0f) {
					this.land(b);
				}
			} else if (b.state == ARRIVING) {
				b.progress += dt / b.duration;
				if (b.progress >= 1f) {
					b.x = b.targetX;
					b.y = b.targetY;
					this.perch(b, s.random().range(6f, 14f), s.random().range(0.4f, 1.2f));
				} else {
					// Quadratic ease-out (progress 0.5 gives 0.75) plus a sine arc that lifts the
					// bird by up to 16 pixels at the midpoint.
					float eased = 1f - (1f - b.progress) * (1f - b.progress);
					b.x = PixelMath.lerp(b.startX, b.targetX, eased);
					b.y = PixelMath.lerp(b.startY, b.targetY, eased) - (float) Math.sin(b.progress * Math.PI) * 16f;
				}
			} else if (b.state == PERCHED) {
				// Distance is taken from a point 3 × scale above the perch y; a pointer outside
				// the area gives MAX_VALUE and so never startles.
				float pointerDistance = pointer.isInside()
						? (float) Math.hypot(b.x - pointer.x(), b.y - 3f * n - pointer.y())
						: Float.MAX_VALUE;
				boolean startled = pointerDistance < shy;
				// Short-circuit: stay only counts down on frames when the bird was not startled.
				if (startled || (b.stay -= dt) <= 0f) {
					this.flee(b, startled ? pointer.x() : b.x - b.dir);
					if (startled) {
						this.startleNeighbors(b, shy + 10f, pointer.x());
					}
				} else {
					this.act(b, dt, n);
				}
			} else {
				// vy starts negative in flee and keeps decreasing, so the bird accelerates upward
				// until it leaves the top or passes a side margin of 16 × scale.
				b.vy -= 40f * dt;
				b.x += b.vx * dt;
				b.y += b.vy * dt;
				if (b.y < -14f * n || b.x < -16f * n || b.x > s.width() + 16f * n) {
					b.state = AWAY;
					b.surface = null;
					b.timer = s.random().range(1.5f, 5f);
				}
			}
		}
	}

	/** 2/3 start perched on random surfaces, the rest fly in. */
	private void start() {
		CreatureScene s = this.scene;
		int wanted = this.wanted();
		while (this.birds.size() < wanted) {
			this.spawn(this.birds.add());
		}
		// Example: 6 birds give 4 perched at start. A bird whose land call finds no spot stays
		// AWAY with a retry timer; the remaining birds keep their spawn timer and fly in later.
		int perched = Math.round(this.birds.size() * 2f / 3f);
		for (int i = 0; i < perched; i++) {
			Bird b = this.birds.get(i);
			this.land(b);
			if (b.state == ARRIVING) {
				b.x = b.targetX;
				b.y = b.targetY;
				this.perch(b, s.random().range(4f, 12f), s.random().range(0.3f, 1.5f));
			}
		}
	}

	/**
	 * Every field is reset, so the bird starts clean whatever values it held before.
	 */
	private void spawn(@NotNull Bird b) {
		b.species = this.nextSpecies;
		this.nextSpecies = (this.nextSpecies + 1) % SPECIES.length;
		b.state = AWAY;
		b.timer = this.scene.random().range(0.2f, 3f);
		b.x = 0f;
		b.y = 0f;
		b.dir = 1;
		b.surface = null;
		b.startX = 0f;
		b.startY = 0f;
		b.targetX = 0;
		b.targetY = 0;
		b.progress = 0f;
		b.duration = 1f;
		b.act = ACT_NONE;
		b.actTimer = 0f;
		b.actTime = 0f;
		b.hopFromX = 0f;
		b.hopToX = 0f;
		b.stay = 0f;
		b.vx = 0f;
		b.vy = 0f;
	}

	private void land(@NotNull Bird b) {
		CreatureScene s = this.scene;
		int n = s.scale();
		boolean found = false;
		// Up to LANDING_TRIES picks are made. A spot that another bird holds is still recorded, so
		// if no free spot turns up, the most recent successful pick is used.
		for (int k = 0; k < LANDING_TRIES; k++) {
			if (s.pickSpot(4f * n + 2f, 4f * n + 4f, 6 * n, this.spot)) {
				found = true;
				b.surface = this.spot.surface;
				b.targetX = this.spot.x;
				b.targetY = this.spot.y;
				if (this.isSpotFree(b, this.spot.surface, this.spot.x, n)) {
					break;
				}
			}
		}
		if (!found) {
			// With no spot at all, the bird stays AWAY and tries again in 0.5–1.5 seconds.
			b.timer = s.random().range(0.5f, 1.5f);
			return;
		}
		b.dir = s.random().sign();
		// The bird enters from the edge behind its heading: with dir > 0 it starts 14 × scale left
		// of the screen.
		b.startX = b.dir > 0 ? -14f * n : s.width() + 14f * n;
		b.startY = s.range(s.stageY(10f), s.stageY(110f));
		b.progress = 0f;
		// Flight time is distance over 100 pixels per second, e.g. 300 pixels takes 3 seconds.
		b.duration = (float) Math.hypot(b.targetX - b.startX, b.targetY - b.startY) / ARRIVAL_SPEED;
		b.x = b.startX;
		b.y = b.startY;
		b.state = ARRIVING;
	}

	/**
	 * A spot counts as taken when another arriving or perched bird on the same surface is within 8
	 * × scale + 2 pixels (18 at scale 2). Perched birds use their current x and arriving birds
	 * their target x.
	 */
	private boolean isSpotFree(@NotNull Bird bird, @Nullable PixelSurfaces.Surface<?> surface, int x, int scale) {
		for (int i = 0; i < this.birds.size(); i++) {
			Bird o = this.birds.get(i);
			if (o != bird && o.surface == surface && (o.state == ARRIVING || o.state == PERCHED)) {
				float otherX = o.state == PERCHED ? o.x : o.targetX;
				if (Math.abs(otherX - x) < 8f * scale + 2f) {
					return false;
				}
			}
		}
		return true;
	}

	private void perch(@NotNull Bird b, float stay, float actTimer) {
		b.state = PERCHED;
		b.stay = stay;
		b.actTimer = actTimer;
		b.act = ACT_NONE;
	}

	private void flee(@NotNull Bird b, float fromX) {
		b.state = FLEEING;
		// The new heading points away from fromX. Callers pass b.x - dir to keep the current
		// heading, or the pointer x to fly away from the cursor.
		b.dir = b.x < fromX ? -1 : 1;
		b.vx = b.dir * this.scene.random().range(70f, 110f);
		b.vy = -this.scene.random().range(60f, 95f);
		b.act = ACT_NONE;
	}

	private void startleNeighbors(@NotNull Bird b, float radius, float fromX) {
		for (int i = 0; i < this.birds.size(); i++) {
			Bird o = this.birds.get(i);
			// The radius is measured from the startled bird, not from the pointer.
			if (o != b && o.state == PERCHED && Math.hypot(o.x - b.x, o.y - b.y) < radius) {
				this.flee(o, fromX);
			}
		}
	}

	/**
	 * While an action runs, the method only times it; a hop commits hopToX at the end, and
	 * drawBird interpolates until then. When idle and actTimer expires, it rolls 50% hop, 28% peck
	 * or 22% turn around.
	 */
	private void act(@NotNull Bird b, float dt, int n) {
		CreatureScene s = this.scene;
		if (b.act != ACT_NONE) {
			b.actTime += dt;
			if (b.actTime >= (b.act == ACT_HOP ? HOP_TIME : PECK_TIME)) {
				if (b.act == ACT_HOP) {
					b.x = b.hopToX;
				}
				b.act = ACT_NONE;
				b.actTimer = s.random().range(0.5f, 1.7f);
			}
			return;
		}
		if ((b.actTimer -= dt) > 0f) {
			return;
		}
		float r = s.random().next();
		if (r < 0.5f) {
			PixelSurfaces.Surface<?> surface = b.surface;
			b.act = ACT_HOP;
			b.actTime = 0f;
			b.hopFromX = b.x;
			float hopTo = b.x + b.dir * s.random().rangeInt(3, 7) * n;
			// The hop target stays at least 4 × scale inside the surface edges; without a surface
			// it is unclamped.
			b.hopToX = surface != null ? clampTo(hopTo, surface.x() + 4f * n, surface.right() - 1f - 4f * n) : hopTo;
		} else if (r < 0.78f) {
			b.act = ACT_PECK;
			b.actTime = 0f;
		} else {
			b.dir = -b.dir;
			b.actTimer = s.random().range(0.3f, 0.9f);
		}
	}

	/**
	 * If min exceeds max, values below min return min and all others return max.
	 */
	private static float clampTo(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	@Override
	public void drawElement(@NotNull PixelGraphics graphics) {
		for (int i = 0; i < this.birds.size(); i++) {
			Bird b = this.birds.get(i);
			if (isElementContent(b)) {
				this.drawBird(graphics, b);
			}
		}
	}

	@Override
	public void drawFront(@NotNull PixelGraphics graphics) {
		for (int i = 0; i < this.birds.size(); i++) {
			Bird b = this.birds.get(i);
			if (b.state != AWAY && !isElementContent(b)) {
				this.drawBird(graphics, b);
			}
		}
	}

	static boolean isElementContent(@NotNull Bird b) {
		// Birds perched on the floor or with no surface fall to the front pass.
		return b.state == PERCHED && b.surface != null && !b.surface.isFloor();
	}

	private void drawBird(@NotNull PixelGraphics graphics, @NotNull Bird b) {
		int n = this.scene.scale();
		// Example: at scale 2, halfWidth is 14 >> 1 = 7. The y offset of height × scale − 1 puts
		// the sprite's bottom row on the bird's y.
		int halfWidth = SPRITE_WIDTH * n >> 1;
		if (b.state == PERCHED) {
			float x = b.x;
			int y = Math.round(b.y);
			if (b.act == ACT_HOP) {
				float u = b.actTime / HOP_TIME;
				x = PixelMath.lerp(b.hopFromX, b.hopToX, u);
				y -= Math.round((float) Math.sin(u * Math.PI) * 2f * n);
			}
			// The peck pose shows only from 0.08 to 0.28 seconds of the 0.34-second peck, so the
			// bird stands at both ends.
			boolean pecking = b.act == ACT_PECK && b.actTime > 0.08f && b.actTime < 0.28f;
			sprite(graphics, pecking ? PECK : STAND, SPECIES[b.species], Math.round(x) - halfWidth,
					y - (STAND_HEIGHT * n - 1), b.dir < 0, n);
		} else {
			// The wing frame flips every 1/12 second. Adding the species index shifts the phase so
			// odd and even species flap out of step.
			PixelSprite frame = (PixelMath.floor(this.scene.time() * 12f + b.species) & 1) != 0 ? WINGS_UP
					: WINGS_DOWN;
			sprite(graphics, frame, SPECIES[b.species], Math.round(b.x) - halfWidth,
					Math.round(b.y) - (FLIGHT_HEIGHT * n - 1), b.dir < 0, n);
		}
	}

	int birdCount() {
		return this.birds.size();
	}

	@NotNull
	Bird bird(int index) {
		return this.birds.get(index);
	}

	/**
	 * Mutable per-bird state. timer counts seconds until the next landing attempt while AWAY, stay
	 * counts seconds left perched, and targetX/targetY hold the integer spot from land.
	 */
	static final class Bird {

		int species;
		int state;
		float timer;
		float x;
		float y;
		int dir;
		@Nullable
		PixelSurfaces.Surface<?> surface;
		float startX;
		float startY;
		int targetX;
		int targetY;
		float progress;
		float duration;
		int act;
		float actTimer;
		float actTime;
		float hopFromX;
		float hopToX;
		float stay;
		float vx;
		float vy;

	}

}
