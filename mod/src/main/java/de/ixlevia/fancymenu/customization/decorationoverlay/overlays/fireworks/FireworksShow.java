/*
 * Runs a fireworks display as four pooled particle lists: rockets, fuse sparks, burst stars and
 * burst flashes. Each list lives in a fixed-size array whose live entries are the prefix up to its
 * count. update advances the launch timer, moves rockets along an eased path and turns each
 * finished rocket into a flash and a pattern of stars through burst. It then ages and moves
 * sparks, stars and flashes, dropping expired ones in place. Array slots are allocated on first
 * use and reused afterwards, and a full pool silently drops new objects.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fireworks;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

final class FireworksShow {

	/**
	 * Burst pattern selectors; SHAPE_COUNT is the exclusive bound handed to random.index, and any
	 * value not matched in burst, including SHAPE_GLITTER, takes the default glitter pattern.
	 */
	static final int SHAPE_DOUBLE_RING = 0;
	static final int SHAPE_RING_WITH_CORE = 1;
	static final int SHAPE_WILLOW = 2;
	static final int SHAPE_HEART = 3;
	static final int SHAPE_STAR = 4;
	static final int SHAPE_GLITTER = 5;
	static final int SHAPE_COUNT = 6;

	/** default number of rocket launches per second */
	static final float LAUNCHES_PER_SECOND = 0.8F;

	/** reference stage width */
	static final float STAGE_WIDTH = 480.0F;

	/**
	 * Pool caps; once a count reaches its cap, launch, emitSpark, star and the flash step in burst
	 * return without adding anything.
	 */
	static final int MAX_ROCKETS = 64;
	static final int MAX_SPARKS = 2048;
	static final int MAX_STARS = 8192;
	static final int MAX_FLASHES = 64;

	/**
	 * A flash is dropped once its age is strictly greater than this many seconds.
	 */
	static final float FLASH_LIFE = 0.11F;
	static final float FLASH_DISC_TIME = 0.05F;

	/** seconds between fuse spark puffs while a rocket rises */
	private static final float SPARK_INTERVAL = 0.02F;

	/**
	 * Only indices below rocketCount are live; slots past it keep retired objects for reuse, and
	 * the same holds for the other three arrays.
	 */
	final Rocket[] rockets = new Rocket[MAX_ROCKETS];
	int rocketCount = 0;
	final Spark[] sparks = new Spark[MAX_SPARKS];
	int sparkCount = 0;
	final Star[] stars = new Star[MAX_STARS];
	int starCount = 0;
	final Flash[] flashes = new Flash[MAX_FLASHES];
	int flashCount = 0;

	/**
	 * Starts near a full interval so the first rocket comes soon: at 0.8 launches per second the
	 * interval is 1.25 s, so the first launch comes after 0.05 s.
	 */
	private float launchTimer = 1.2F;

	void update(float deltaSeconds, @NotNull PixelRandom random, int artWidth, int artHeight, float launchRate, float burstScale, boolean emitSparks) {

		// launches
		if (launchRate > 0.0F) {
			// The while loop below catches up after long frames, for example a 3 s delta at a 1.25
			// s interval fires two launches and keeps 0.5 s. A rate of zero or less leaves the
			// timer frozen.
			float interval = 1.0F / launchRate;
			launchTimer += deltaSeconds;
			while (launchTimer >= interval) {
				launchTimer -= interval;
				launch(random, artWidth, artHeight);
			}
		}

		// rockets rise along an eased path and burst when they arrive
		int kept = 0;
		// Survivors are swapped to the front in their original order, and finished rockets are
		// skipped so they fall out of the live prefix.
		for (int i = 0; i < rocketCount; i++) {
			Rocket rocket = rockets[i];
			rocket.age += deltaSeconds;
			float progress = rocket.age / rocket.duration;
			if (progress >= 1.0F) {
				// Bursts at the position from the previous step rather than exactly at the target;
				// the new stars are then stepped once more by the star loop later in this call.
				this.burst(rocket.x, rocket.y, random.index(SHAPE_COUNT), random, burstScale);
				continue;
			}
			// Ease-out curve: at progress 0.5, (0.5)^2.2 is about 0.218, so eased is about 0.782
			// and the rocket slows as it nears the top.
			float eased = 1.0F - (float) Math.pow(1.0F - progress, 2.2F);
			// Sideways wobble of at most 1.5 px, scaled by (1 - eased) so it fades to zero at the
			// target.
			rocket.x = PixelMath.lerp(rocket.startX, rocket.targetX, eased) + (float) Math.sin(eased * 9.0F + rocket.phase) * 1.5F * (1.0F - eased);
			rocket.y = PixelMath.lerp(rocket.startY, rocket.targetY, eased);
			rocket.emitTimer += deltaSeconds;
			// The timer resets to zero instead of subtracting, so a rocket emits at most one spark
			// per update however long the frame; it resets even when sparks are turned off.
			if (rocket.emitTimer > SPARK_INTERVAL) {
				rocket.emitTimer = 0.0F;
				if (emitSparks) {
					this.emitSpark(rocket, random);
				}
			}
			// Because kept never exceeds i, this swap moves the survivor into slot kept and parks
			// the displaced object at i.
			this.rockets[i] = this.rockets[kept];
			this.rockets[kept++] = rocket;
		}
		this.rocketCount = kept;

		// sparks drift in a straight line
		kept = 0;
		for (int i = 0; i < sparkCount; i++) {
			Spark spark = sparks[i];
			// Sparks move before the lifetime check and feel no drag or gravity.
			spark.life += deltaSeconds;
			spark.x += spark.vx * deltaSeconds;
			spark.y += spark.vy * deltaSeconds;
			if (spark.life >= spark.maxLife) {
				continue;
			}
			sparks[i] = sparks[kept];
			sparks[kept++] = spark;
		}
		sparkCount = kept;

		// stars slow down under drag and curve under gravity
		kept = 0;
		for (int i = 0; i < starCount; i++) {
			Star star = stars[i];
			star.life += deltaSeconds;
			// Expired stars are dropped before they move for this step.
			if (star.life >= star.maxLife) {
				continue;
			}
			// Frame-rate independent drag: with drag 1.7 and a 1/60 s step the factor is about
			// 0.972. Gravity is added after damping, and positive y points down the screen.
			float damping = (float) Math.exp(-star.drag * deltaSeconds);
			star.vx *= damping;
			star.vy = star.vy * damping + star.gravity * deltaSeconds;
			star.x += star.vx * deltaSeconds;
			star.y += star.vy * deltaSeconds;
			stars[i] = stars[kept];
			stars[kept++] = star;
		}
		starCount = kept;

		// flashes fade quickly
		kept = 0;
		for (int i = 0; i < flashCount; i++) {
			Flash flash = flashes[i];
			flash.age += deltaSeconds;
			if (flash.age > FLASH_LIFE) {
				continue;
			}
			flashes[i] = flashes[kept];
			flashes[kept++] = flash;
		}
		flashCount = kept;

	}

	/**
	 * Only resets the counts, so the pooled objects stay allocated for reuse and the launch timer
	 * keeps its value.
	 */
	void clear() {
		this.rocketCount = 0;
		this.sparkCount = 0;
		this.starCount = 0;
		this.flashCount = 0;
	}

	/**
	 * Rockets start in the middle 70 % of the width, 4 px below the bottom edge, and aim within 40
	 * px sideways of the start, between 12 % and 50 % of the height from the top. With a height of
	 * 270 the target y falls in 32.4 to 135.
	 */
	void launch(@NotNull PixelRandom random, int artWidth, int artHeight) {
		if (this.rocketCount >= MAX_ROCKETS) {
			return;
		}
		Rocket rocket = this.rockets[this.rocketCount];
		if (rocket == null) {
			rocket = this.rockets[this.rocketCount] = new Rocket();
		}
		this.rocketCount++;
		rocket.startX = random.range(artWidth * 0.15F, artWidth * 0.85F);
		rocket.startY = artHeight + 4.0F;
		rocket.targetX = rocket.startX + random.range(-40.0F, 40.0F);
		rocket.targetY = random.range(artHeight * 0.12F, artHeight * 0.5F);
		rocket.age = 0.0F;
		rocket.duration = random.range(0.9F, 1.4F);
		rocket.x = rocket.startX;
		rocket.y = rocket.startY;
		rocket.emitTimer = 0.0F;
		// A random phase in [0, 2π) keeps rocket wobbles out of step with each other.
		rocket.phase = random.range(0.0F, 6.2831855F);
	}

	/**
	 * Each spark starts 2 px below the rocket and drifts downward at 6 to 24 px/s with up to 7
	 * px/s of sideways drift.
	 */
	private void emitSpark(@NotNull Rocket rocket, @NotNull PixelRandom random) {
		if (this.sparkCount >= MAX_SPARKS) {
			return;
		}
		Spark spark = this.sparks[this.sparkCount];
		if (spark == null) {
			spark = this.sparks[this.sparkCount] = new Spark();
		}
		this.sparkCount++;
		spark.x = rocket.x + random.range(-0.6F, 0.6F);
		spark.y = rocket.y + 2.0F;
		spark.vx = random.range(-7.0F, 7.0F);
		spark.vy = random.range(6.0F, 24.0F);
		spark.life = 0.0F;
		spark.maxLife = random.range(0.25F, 0.5F);
	}

	/**
	 * Chooses two colour ramps and a base speed of 95 to 135 times burstScale, adds a flash if
	 * there is room, then lays out stars for the shape. A life of -1 passed to ring or star rolls
	 * a random lifetime.
	 */
	void burst(float x, float y, int shape, @NotNull PixelRandom random, float burstScale) {
		int ramp = random.index(FireworksArt.RAMPS.length);
		int secondRamp = random.index(FireworksArt.RAMPS.length);
		float v = random.range(95.0F, 135.0F) * burstScale;

		if (flashCount < MAX_FLASHES) {
			Flash flash = this.flashes[this.flashCount];
			if (flash == null) {
				flash = this.flashes[this.flashCount] = new Flash();
			}
			this.flashCount++;
			flash.x = x;
			flash.y = y;
			flash.age = 0.0F;
			flash.ramp = ramp;
		}

		switch (shape) {
			case SHAPE_DOUBLE_RING:
				// 26 outer stars at full speed with a 14-star inner ring at 0.58 of the speed in
				// the second ramp.
				this.ring(x, y, 26, v, ramp, 0.04F, random, -1.0F, StarStyle.NORMAL);
				this.ring(x, y, 14, v * 0.58F, secondRamp, 0.04F, random, -1.0F, StarStyle.NORMAL);
				break;
			case SHAPE_RING_WITH_CORE:
				this.ring(x, y, 28, v, ramp, 0.01F, random, -1.0F, StarStyle.NORMAL);
				this.ring(x, y, 9, v * 0.3F, 1, 0.04F, random, 0.9F, StarStyle.NORMAL);
				break;
			case SHAPE_WILLOW:
				// three slower drooping rings, the first one glitters
				for (int k = 0; k < 3; k++) {
					// Each of the three rings is slower than the one before: the third gets a
					// factor of 1 - 2 × 0.18 = 0.64 on its random speed.
					float speed = v * random.range(0.5F, 0.7F) * (1.0F - k * 0.18F);
					float life = random.range(2.0F, 2.6F);
					this.ring(x, y, 12, speed, 1, 0.2F, random, life, k == 0 ? StarStyle.WILLOW_GLITTER : StarStyle.WILLOW);
				}
				break;
			case SHAPE_HEART: {
				// PINK (ramp index 5) assumes RAMPS has at least six entries.
				int heartRamp = random.chance(0.5F) ? FireworksArt.RED : FireworksArt.PINK;
				for (int i = 0; i < 36; i++) {
					float t = i / 36.0F * 6.2831855F;
					float s = (float) Math.sin(t);
					// Parametric heart curve sampled at 36 points; dividing by 17 keeps each
					// component within about 1, so the outline expands at roughly speed v.
					float hx = 16.0F * s * s * s;
					float hy = 13.0F * (float) Math.cos(t) - 5.0F * (float) Math.cos(2.0F * t) - 2.0F * (float) Math.cos(3.0F * t) - (float) Math.cos(4.0F * t);
					// flip so the heart stands upright on screen
					this.star(x, y, hx / 17.0F * v, -hy / 17.0F * v, heartRamp, random, -1.0F, StarStyle.NORMAL);
				}
				break;
			}
			case SHAPE_STAR:
				// Ten vertices alternate between radius 1.0 on even k and 0.42 on odd k, starting
				// at -π/2, which points up the screen. Each edge is sampled at f 0, 0.25, 0.5 and
				// 0.75, giving 40 stars plus an 8-star core ring.
				for (int k = 0; k < 10; k++) {
					float a = -1.5707964F + k * 6.2831855F / 10.0F;
					// The modulo wraps the last edge back to vertex 0 so the outline closes.
					float b = -1.5707964F + (k + 1) % 10 * 6.2831855F / 10.0F;
					float ra = (k & 1) == 1 ? 0.42F : 1.0F;
					float rb = ((k + 1) % 10 & 1) == 1 ? 0.42F : 1.0F;
					float ax = (float) Math.cos(a) * ra;
					float ay = (float) Math.sin(a) * ra;
					float bx = (float) Math.cos(b) * rb;
					float by = (float) Math.sin(b) * rb;
					for (int j = 0; j < 4; j++) {
						float f = j / 4.0F;
						this.star(x, y, PixelMath.lerp(ax, bx, f) * v, PixelMath.lerp(ay, by, f) * v, ramp, random, -1.0F, StarStyle.NORMAL);
					}
				}
				this.ring(x, y, 8, v * 0.2F, 1, 0.04F, random, 0.9F, StarStyle.NORMAL);
				break;
			default: {
				// 44 glitter stars evenly spaced from a random start angle, each with its own
				// speed from 0.55 to 1.0 of v and a life of 1.3 to 1.9 s.
				float a0 = random.range(0.0F, 6.2831855F);
				for (int i = 0; i < 44; i++) {
					float a = a0 + i / 44.0F * 6.2831855F;
					float speed = v * random.range(0.55F, 1.0F);
					this.star(x, y, (float) Math.cos(a) * speed, (float) Math.sin(a) * speed, ramp, random, random.range(1.3F, 1.9F), StarStyle.GLITTER);
				}
				break;
			}
		}
	}

	/**
	 * Spaces count stars evenly from a random start angle and shifts each angle by up to jitter
	 * radians either way.
	 */
	private void ring(float x, float y, int count, float speed, int ramp, float jitter, @NotNull PixelRandom random, float life, @NotNull StarStyle style) {
		float a0 = random.range(0.0F, 6.2831855F);
		for (int i = 0; i < count; i++) {
			float a = a0 + (float) i / (float) count * 6.2831855F + random.range(-jitter, jitter);
			this.star(x, y, (float) Math.cos(a) * speed, (float) Math.sin(a) * speed, ramp, random, life, style);
		}
	}

	/**
	 * Copies the style's physics onto the star, so update reads drag and gravity per star without
	 * the style.
	 */
	private void star(float x, float y, float vx, float vy, int ramp, @NotNull PixelRandom random, float life, @NotNull StarStyle style) {
		if (this.starCount >= MAX_STARS) {
			return;
		}
		Star star = this.stars[this.starCount];
		if (star == null) {
			star = this.stars[this.starCount] = new Star();
		}
		this.starCount++;
		star.x = x;
		star.y = y;
		star.vx = vx;
		star.vy = vy;
		star.life = 0.0F;
		// a non-positive life rolls a random lifetime
		star.maxLife = (life > 0.0F) ? life : random.range(1.1F, 1.7F);
		star.ramp = ramp;
		star.glitter = style.glitter;
		star.drag = style.drag;
		star.gravity = style.gravity;
		star.trail = style.trail;
		star.phase = random.range(0.0F, 6.2831855F);
	}

	/**
	 * Per-star physics presets: the willow styles have less drag and more gravity than the others,
	 * so their stars keep speed longer and droop.
	 */
	enum StarStyle {

		NORMAL(false, 1.7F, 24.0F, 0.085F),
		GLITTER(true, 1.7F, 24.0F, 0.085F),
		WILLOW(false, 1.1F, 34.0F, 0.2F),
		WILLOW_GLITTER(true, 1.1F, 34.0F, 0.2F);

		final boolean glitter;
		final float drag;
		final float gravity;
		final float trail;

		StarStyle(boolean glitter, float drag, float gravity, float trail) {
			this.glitter = glitter;
			this.drag = drag;
			this.gravity = gravity;
			this.trail = trail;
		}

	}

	static final class Rocket {

		float startX;
		float startY;
		float targetX;
		float targetY;
		float age;
		float duration;
		float x;
		float y;
		float emitTimer;
		float phase;

	}

	static final class Spark {

		float x;
		float y;
		float vx;
		float vy;
		float life;
		float maxLife;

	}

	static final class Star {

		float x;
		float y;
		float vx;
		float vy;
		float life;
		float maxLife;
		int ramp;
		boolean glitter;
		float drag;
		float gravity;
		float trail;
		float phase;

	}

	static final class Flash {

		float x;
		float y;
		float age;
		int ramp;

	}

}
