package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.firefly;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPointer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A loose cluster: a drifting centre (it reacts to the pointer) plus the home offsets the
 * flies orbit around.
 */
final class FireflyGroup {

    float x, y;
    float velocityX, velocityY;
    // Passive buoyancy: fireflies drift slowly and change direction now and then.
    float driftX, driftY, nextDriftChange;
    final float baseRadius;
    float radius;
    /** 0..1, builds up while following the pointer and scales the chase speed. */
    float charge;
    boolean following;
    final List<Firefly> members = new ArrayList<>();

    FireflyGroup(final float x, final float y, final float baseRadius) {
        this.x = x;
        this.y = y;
        this.baseRadius = baseRadius;
        this.radius = baseRadius;
    }

    /** Steer the centre: chase the pointer when close enough, else buoyant aimless drift. */
    void move(final float deltaSeconds, final float time, final @NotNull PixelPointer pointer,
              final boolean followPointer, final int screenWidth, final int screenHeight,
              final @NotNull PixelRandom random) {
        float dx = pointer.x() - x, dy = pointer.y() - y;
        float distanceSquared = dx * dx + dy * dy;
        // Hysteresis: the chase starts inside near and only stops beyond far. With radius 20, that
        // is 80 px and 123 px.
        float near = 70f + radius * 0.5f, far = 110f + radius * 0.65f; // hysteresis: no flicker at the edge
        following = followPointer && pointer.isInside()
                && (following ? distanceSquared <= far * far : distanceSquared <= near * near);
        if (following) {
            float distance = (float) Math.sqrt(distanceSquared);
            // Charge up while on the chase: speed swells from lazy to 100%.
            charge = PixelMath.clamp(charge + deltaSeconds * 0.35f, 0f, 1f);
            // Speed is a quarter of the distance, clamped to 8..65, then scaled from 35% to 100%
            // by charge. At 200 px and zero charge it is 50 × 0.35 = 17.5.
            float maxSpeed = PixelMath.clamp(distance * 0.25f, 8f, 65f) * (0.35f + 0.65f * charge);
            // Guards the division when the pointer sits on the centre.
            float desiredX = distance > 0.001f ? dx / distance * maxSpeed : 0f;
            float desiredY = distance > 0.001f ? dy / distance * maxSpeed : 0f;
            // Velocity eases towards the target instead of jumping, which gives the lazy turn.
            velocityX += (desiredX - velocityX) * 1.6f * deltaSeconds;
            velocityY += (desiredY - velocityY) * 1.6f * deltaSeconds;
        } else {
            // A full charge drains to 0 in 2.5 s.
            charge = PixelMath.clamp(charge - deltaSeconds * 0.4f, 0f, 1f); // cools off in ~2.5s
            if (time >= nextDriftChange) {
                float speed = random.range(3f, 10f);
                float angle = random.range(0f, (float) (Math.PI * 2f));
                driftX = (float) Math.cos(angle) * speed;
                driftY = (float) Math.sin(angle) * speed;
                nextDriftChange = time + 3.5f + random.next() * 5f;
            }
            velocityX += (driftX - velocityX) * 0.35f * deltaSeconds;
            velocityY += (driftY - velocityY) * 0.35f * deltaSeconds;
        }
        x += velocityX * deltaSeconds;
        y += velocityY * deltaSeconds;
        float pad = radius + 6f;
        // Math.max keeps maxX and maxY at least pad on screens smaller than twice the pad, so the
        // centre pins to pad there.
        float maxX = Math.max(pad, screenWidth - pad), maxY = Math.max(pad, screenHeight - pad);
        // Clamping also points the velocity back inward, so the group bounces off the edge instead
        // of sticking to it.
        if (x < pad) { x = pad; velocityX = Math.abs(velocityX); } else if (x > maxX) { x = maxX; velocityX = -Math.abs(velocityX); }
        if (y < pad) { y = pad; velocityY = Math.abs(velocityY); } else if (y > maxY) { y = maxY; velocityY = -Math.abs(velocityY); }
    }

    /** Add one firefly at a random home spot inside the group radius. */
    void addMember(final @NotNull PixelRandom random) {
        float angle = random.range(0f, (float) (Math.PI * 2f));
        float distance = random.next() * radius;
        Firefly firefly = new Firefly();
        firefly.homeX = (float) Math.cos(angle) * distance;
        firefly.homeY = (float) Math.sin(angle) * distance;
        firefly.x = x + firefly.homeX;
        firefly.y = y + firefly.homeY;
        firefly.big = random.chance(0.18f); // a few are noticeably larger
        firefly.heading = random.range(0f, (float) (Math.PI * 2f));
        firefly.speed = random.range(7f, 14f);
        firefly.wobbleFrequency = random.range(0.6f, 1.4f);
        firefly.wobblePhase = random.range(0f, (float) (Math.PI * 2f));
        firefly.nextFlash = random.range(0f, 5f); // staggered: no collective flash
        firefly.doubleFlash = random.chance(0.30f); // some fireflies strobe twice when they flash
        firefly.landingCooldown = random.range(1f, 8f);
        members.add(firefly);
    }

}
