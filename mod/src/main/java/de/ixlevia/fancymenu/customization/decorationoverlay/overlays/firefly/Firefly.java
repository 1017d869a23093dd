package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.firefly;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

/**
 * One firefly: its drifting motion, its lit trail and its lantern cycle. Pure state - the
 * group tunes the behaviour, the renderer draws it.
 */
final class Firefly {

    /** Lifecycle: free-flying with the group, descending to a surface, or resting on it. */
    static final int FLYING = 0, LANDING = 1, LANDED = 2;

    /** Number of trail echoes kept behind the body. */
    static final int TRAIL_LENGTH = 3;

    /** Total length of a single flash: a dim start, the peak, then a fade back to dark. */
    private static final float FLASH_SECONDS = 1.15F;
    /** Total length of a double flash: a short first flash, then a full single flash. */
    private static final float DOUBLE_FLASH_SECONDS = 1.65F;
    float x, y;
    /** Fixed offset from the group centre while flying. */
    float homeX, homeY;
    boolean big;
    // --- flight ---
    float heading;
    float speed;
    float wobbleFrequency, wobblePhase;
    // --- lantern cycle ---
    float nextFlash, flashTime = -1f;
    /** This flash strobes twice. */
    boolean doubleFlash;

    // --- trail (index 0 is the freshest echo, left behind the body/heading) ---
    final float[] trailX = new float[TRAIL_LENGTH], trailY = new float[TRAIL_LENGTH];
    int trailCount = 0;
    float trailTimer = 0f;

    // --- landing / resting ---
    int state = FLYING;
    float restTime = 0f, restDuration = 0f;
    /** Seconds until this one may consider landing again. */
    float landingCooldown = 0f;
    float targetX, targetY;
    boolean targetOnElement;
    float landingSpeed;

    /**
     * Flash level at the given age of a single flash: a short dim start, the peak,
     * then a fade back to dark.
     */
    static int flashProfile(float u) {
        if (u < 0.070f) return 2;      // ramp up
        if (u < 0.360f) return 3;      // peak
        if (u < 0.660f) return 2;      // fading
        if (u < 1.150f) return 1;      // dim tail
        return 0;
    }

    /** Current lantern brightness 0..3 (0 = dark, 3 = peak one-pixel flash). */
    int level() {
        // A negative flashTime means the lantern is idle; -1 is the marker, and any value from 0
        // up is the age of the running flash.
        if (flashTime < 0f) return 0;
        if (!doubleFlash) return flashProfile(flashTime);
        // Double flash: a short first flash, then a regular single flash after 0.5 s.
        if (flashTime < 0.060f) return 2;       // first flash: ramp up
        if (flashTime < 0.220f) return 3;       // first flash: peak
        if (flashTime < 0.500f) return 1;       // dim gap
        // The second flash starts 0.5 s in and runs the full 1.15 s single profile, which is why
        // DOUBLE_FLASH_SECONDS is 0.5 + 1.15 = 1.65.
        return flashProfile(flashTime - 0.5f);  // second, full flash
    }

    /** Advance the lantern cycle; returns true when a new flash just fired (double-flash roll). */
    boolean advanceFlash(float deltaSeconds, @NotNull PixelRandom random, boolean mayDoubleFlash) {
        if (flashTime >= 0f) {
            flashTime += deltaSeconds;
            // The double-flash roll for the next flash happens only here, when a flash ends, so
            // doubleFlash never changes mid-flash.
            if (flashTime >= (doubleFlash ? DOUBLE_FLASH_SECONDS : FLASH_SECONDS)) {
                flashTime = -1f;
                nextFlash = random.range(2.2f, 5.5f);
                doubleFlash = mayDoubleFlash && random.chance(0.30f);
            }
            // The tick that ends a flash also returns false; true comes only on the tick a new
            // flash starts.
            return false;
        }
        nextFlash -= deltaSeconds;
        if (nextFlash <= 0f) {
            flashTime = 0f;
            return true;
        }
        return false;
    }

    /** Pulls a pending flash 0.4 s closer (never below 0.05 s). */
    void nudge() {
        // Only while dark and more than 0.4 s away, so a flash is never fired directly. For
        // example, 0.42 s becomes 0.05 s, not 0.02 s.
        if (flashTime < 0f && nextFlash > 0.4f) nextFlash = Math.max(0.05f, nextFlash - 0.4f);
    }

    /** One tick of orbiting flight around the group centre (which the group has already moved). */
    void fly(float deltaSeconds, float time, float groupX, float groupY, float groupRadius,
             @NotNull PixelRandom random) {
        heading += ((float) Math.sin(time * wobbleFrequency + wobblePhase) * 1.1f
                + random.range(-1f, 1f) * 2.4f) * deltaSeconds;
        float desiredX = groupX + homeX, desiredY = groupY + homeY;
        float dx = desiredX - x, dy = desiredY - y;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (distance > groupRadius * 0.6f) {
            // The further out, the harder the heading turns back towards home.
            float delta = (float) Math.atan2(dy, dx) - heading;
            // Wraps the turn into -pi..pi so the heading turns the short way home.
            delta = (float) Math.atan2(Math.sin(delta), Math.cos(delta));
            // The pull is 0 at 0.6 radius and reaches 1 at 1.6 radius. With radius 20 it starts at
            // 12 px and is full at 32 px.
            float pull = PixelMath.clamp((distance - groupRadius * 0.6f) / groupRadius, 0f, 1f);
            heading += delta * pull * 3f * deltaSeconds;
        }
        // Vertical motion is flattened a little.
        x += (float) Math.cos(heading) * speed * deltaSeconds;
        y += (float) Math.sin(heading) * speed * 0.75f * deltaSeconds;
    }

    /**
     * Steer towards the landing target; returns true once it is reached, then the target
     * doubles as the resting spot. A small sideways wobble is added on the way.
     */
    boolean approachTarget(float deltaSeconds, float time) {
        float dx = targetX - x, dy = targetY - y;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float step = landingSpeed * deltaSeconds;
        // Snapping when within one step stops overshoot and jitter. The 0.6 floor ends the
        // approach even at zero landingSpeed, and keeps the division below away from zero.
        if (distance <= step || distance < 0.6f) {
            x = targetX;
            y = targetY;
            return true;
        }
        x += dx / distance * step + (float) Math.sin(time * 5f + wobblePhase) * 4f * deltaSeconds;
        y += dy / distance * step;
        return false;
    }

    /** Record the body position into the trail about every 70 ms (stable echoes, still pixels). */
    void recordTrail(float deltaSeconds) {
        trailTimer += deltaSeconds;
        // The check is strictly greater, and leftover time is dropped on reset, so echoes are
        // spaced slightly over 70 ms.
        if (trailTimer <= 0.07f) return;
        trailTimer = 0f;
        // Shifting from the back moves each echo one slot older and drops the oldest.
        for (int i = TRAIL_LENGTH - 1; i > 0; i--) {
            trailX[i] = trailX[i - 1];
            trailY[i] = trailY[i - 1];
        }
        trailX[0] = x;
        trailY[0] = y;
        // Slots at or beyond trailCount have not been filled yet.
        trailCount = Math.min(TRAIL_LENGTH, trailCount + 1);
    }
}
