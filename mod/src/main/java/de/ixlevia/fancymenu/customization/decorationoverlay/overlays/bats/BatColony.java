/*
 * Simulates and draws a bat decoration: groups of bats fly across the screen in a far background
 * layer and a near foreground layer, while single bats hang beneath screen elements, leave their
 * roosts and fly back to them. update advances spawn timers, groups, roost slots and free bats in
 * that order, and calls relayout first whenever the scene reports changed surfaces or a new pixel
 * scale, so roost data is current before it is read. Each roost slot moves between EMPTY,
 * HANGING_STATE and INBOUND, and hands bats to and from the FreeBat pool: release turns a hanging
 * bat into a loose one, and an inbound FreeBat turns its slot back to hanging when it arrives.
 * drawBack paints far groups, drawElement paints hanging bats at element bottoms, and drawFront
 * paints near groups and free bats.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bats;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreaturePool;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureScene;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureSimulation;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPointer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BatColony extends CreatureSimulation {

    static final PixelSprite WINGS_UP   = PixelSprite.of("m.......m", "mb.k.k.bm", "bbbrbrbbb", ".b.bbb.b.", "....b....");
    static final PixelSprite WINGS_MID  = PixelSprite.of(".........", "...k.k...", "mbbrbrbbm", "bb.bbb.bb", "b...b...b");
    static final PixelSprite WINGS_DOWN = PixelSprite.of(".........", "...k.k...", "..brbrb..", ".mbbbbbm.", "mb..b..bm");
    static final PixelSprite FAR_UP     = PixelSprite.of("b...b", ".bbb.", "..b..");
    static final PixelSprite FAR_DOWN   = PixelSprite.of(".....", "bbbbb", "b.b.b");
    static final PixelSprite HANGING        = PixelSprite.of(".l.l.", ".mbb.", "mbbbb", "mbbbb", ".mbb.", ".bbb.", ".k.k.");
    static final PixelSprite HANGING_AWAKE  = PixelSprite.of(".l.l.", ".mbb.", "mbbbb", "mbbbb", ".mbb.", ".rbr.", ".k.k.");

    /**
     * Maps each sprite character to an RGB colour; a character used in a sprite needs an entry
     * here for that pixel to get a colour.
     */
    static final PixelPalette PALETTE = PixelPalette.builder()
            .rgb('b', 0x0B0616).rgb('k', 0x0B0616).rgb('m', 0x4A3668).rgb('r', 0xE04848).rgb('l', 0x4A3668)
            .build();

    /**
     * Up, mid, down, mid makes a four-step wing loop, which is why frame indices are masked with &
     * 3.
     */
    private static final PixelSprite[] FLAP = {WINGS_UP, WINGS_MID, WINGS_DOWN, WINGS_MID};

    /**
     * Also sizes the roost slot array and BatRoosts.MAX_ROOSTS, so changing it changes both the
     * group size cap and the number of roost slots.
     */
    static final int MAX_GROUP_SIZE = 6;

    /**
     * Pixels per second; inbound bats move this far towards their roost each second in a straight
     * line, plus a small bob.
     */
    private static final float RETURN_SPEED = 85F;

    // Roost states
    static final int EMPTY = 0;
    static final int HANGING_STATE = 1;
    static final int INBOUND = 2;

    /**
     * Pooled objects are reused, so spawn code must reset every field it relies on.
     */
    private final CreaturePool<Group> groups = new CreaturePool<>(Group::new);
    private final CreaturePool<FreeBat> free = new CreaturePool<>(FreeBat::new);
    private final BatRoosts layout = new BatRoosts();
    /**
     * One slot per BatRoosts index; only the first layout.count() slots refer to a real surface.
     */
    private final Roost[] roosts = new Roost[MAX_GROUP_SIZE];
    /**
     * Countdowns reduced by dt * amount * eventRate rather than plain seconds; the small starting
     * values make the first groups appear soon after start.
     */
    private float nextGroup = 0.5F;
    private float nextFarGroup = 1F;

    /**
     * -1 means no layout yet, so the first update's scale comparison differs for any positive
     * scene scale and forces relayout.
     */
    private int layoutScale = -1;
    /**
     * Stays false until a relayout produces at least one roost; only that relayout fills slots
     * directly with hanging bats.
     */
    private boolean started = false;

    BatColony(@NotNull CreatureScene scene) {
        super(scene);
        for (int i = 0; i < roosts.length; i++) {
            roosts[i] = new Roost();
        }
    }

    /**
     * Spacing multiplier that grows more slowly than scale: scale 1 gives 1.0, scale 2 gives 1.7,
     * scale 3 gives 2.4.
     */
    static float gap(int scale) {
        return 1F + (scale - 1) * 0.7F;
    }

    /**
     * At least one roost is always used: amount 0.2 rounds to 0 and clamps to 1, amount 1 gives 2,
     * amount 5 gives 10 and clamps to MAX_ROOSTS.
     */
    static int hangingCount(float amount) {
        return PixelMath.clamp(Math.round(2F * amount), 1, BatRoosts.MAX_ROOSTS);
    }

    @Override
    public void update(float dt) {
        CreatureScene s = this.scene;
        PixelRandom random = s.random();
        PixelPointer pointer = s.pointer();
        int scale = s.scale();
        float gap = gap(scale);
        // All three radii grow by 8 per scale step; at scale 2 they are dodge 63, wake 78, drop
        // 40, so a bat wakes before it drops.
        float dodge = 47F + 8F * scale;
        float wake = 62F + 8F * scale;
        float drop = 24F + 8F * scale;
        float time = s.time();
        float w = s.width();

        if (s.surfacesChanged() || scale != this.layoutScale) {
            this.relayout();
        }

        // Amount or event rate of zero freezes both spawn countdowns, and at most one group of
        // each kind spawns per update.
        float rate = dt * s.amount() * s.eventRate();
        if ((this.nextGroup -= rate) <= 0F) {
            this.spawnGroup(false);
            this.nextGroup = random.range(3.5F, 7F);
        }
        if ((this.nextFarGroup -= rate) <= 0F) {
            this.spawnGroup(true);
            this.nextFarGroup = random.range(4F, 8F);
        }

        // Walks from the end so groups can be removed by index while iterating.
        for (int i = this.groups.size() - 1; i >= 0; i--) {
            Group g = this.groups.get(i);
            g.x += g.dir * g.speed * dt;
            // Only near groups react to the pointer; far groups just drift.
            if (!g.far) {
                for (int j = 0; j < g.size; j++) {
                    Bat a = g.bats[j];
                    if (pointer.isInside()) {
                        // Same anchor formula as drawFront without the sprite offsets, so the
                        // dodge test uses the position the bat is drawn at.
                        float bx = g.x - g.dir * a.offsetX * gap;
                        float by = g.y + a.offsetY * gap + (float) Math.sin(time * 2F + a.phase) * 14F + a.dodgeY;
                        float dx = bx - pointer.x();
                        float dy = by - pointer.y();
                        if (dx * dx + dy * dy < dodge * dodge) {
                            // Pushes the bat vertically away from the pointer: a bat above it (dy
                            // < 0) gains upward speed, a bat below gains downward speed.
                            a.dodgeSpeed += (dy < 0F ? -1F : 1F) * 260F * dt;
                        }
                    }
                    // Damped spring pulling dodgeY back towards 0 (stiffness 6, damping 3); it
                    // runs every update, so a dodge fades once the pointer leaves.
                    a.dodgeSpeed += (-a.dodgeY * 6F - a.dodgeSpeed * 3F) * dt;
                    a.dodgeY += a.dodgeSpeed * dt;
                }
            }
            // Removal margin scales with gap; it exceeds the 20-pixel spawn offset plus the
            // furthest trailing offset of 5 * 15 = 75 units, so trailing bats leave the screen
            // before their group is removed.
            if (g.x < -130F * gap || g.x > w + 130F * gap) {
                this.groups.remove(i);
            }
        }

        // Slots at index count or above are inactive: their hanging bats leave and their empty
        // timers stay paused.
        int count = Math.min(hangingCount(s.amount()), this.layout.count());
        for (int i = 0; i < this.layout.count(); i++) {
            Roost r = this.roosts[i];
            PixelSurfaces.Surface<?> surface = r.surface;
            if (surface == null) {
                continue;
            }
            boolean active = i < count;
            int hx = r.x;
            int hy = surface.bottom();
            if (r.state == HANGING_STATE) {
                r.timer += dt;
                // Measured from a point near the bat's body below the element; with no pointer the
                // distance is Float.MAX_VALUE, so the bat neither wakes nor drops.
                float distance = pointer.isInside() ? (float) Math.hypot(hx + 2F - pointer.x(), hy + 3F * scale - pointer.y()) : Float.MAX_VALUE;
                r.awake = distance < wake;
                boolean tooClose = distance < drop;
                // A bat leaves when its slot became inactive, the pointer is inside the drop
                // radius, or its hang duration has run out.
                if (!active || tooClose || r.timer > r.duration) {
                    r.state = EMPTY;
                    // The timer now counts down to the next inbound bat; an inactive slot gets a
                    // short value but does not count down until it is active again.
                    r.timer = active ? random.range(6F, 12F) : random.range(0.5F, 2F);
                    // A scared bat flies away from the pointer's side; otherwise vx is always
                    // positive, so the bat flies right.
                    float vx = (tooClose && pointer.x() > hx ? -1F : 1F) * random.range(60F, 90F);
                    this.release(hx + 2F, hy + 6F * scale, vx);
                }
            } else if (active && r.state == EMPTY) {
                r.timer -= dt;
                if (r.timer <= 0F) {
                    // INBOUND keeps this slot from sending another bat while the FreeBat carries
                    // the slot reference.
                    r.state = INBOUND;
                    FreeBat f = this.free.add();
                    f.x = random.chance(0.5F) ? -12F : w + 12F;
                    f.y = s.range(s.stageY(60F), s.stageY(200F));
                    f.vx = 0F;
                    f.vy = 0F;
                    f.roost = r;
                    f.frameOffset = random.rangeInt(0, 3);
                }
            }
        }

        for (int i = this.free.size() - 1; i >= 0; i--) {
            FreeBat f = this.free.get(i);
            Roost r = f.roost;
            // Free bats with no roost, or whose roost lost its surface, fall through to the loose
            // flight below.
            PixelSurfaces.Surface<?> target = r != null ? r.surface : null;
            if (r != null && target != null) {
                float tx = r.x + 2F;
                float ty = target.bottom() + 5F * scale;
                float ex = tx - f.x;
                float ey = ty - f.y;
                float distance = (float) Math.sqrt(ex * ex + ey * ey);
                float step = RETURN_SPEED * dt;
                // Arriving within one step avoids overshoot, and also catches distance 0, which
                // would divide by zero in the else branch.
                if (distance <= step) {
                    r.state = HANGING_STATE;
                    r.timer = 0F;
                    r.duration = random.range(14F, 26F);
                    r.awake = false;
                    this.free.remove(i);
                } else {
                    f.x += ex / distance * step;
                    f.y += ey / distance * step + (float) Math.sin(time * 8F + f.frameOffset) * 10F * dt;
                }
                continue;
            }
            // vy starts at 30 on release and drops by 90 per second, so a released bat dips for
            // about a third of a second, then rises and is removed above the top or past a side.
            f.vy -= 90F * dt;
            f.x += f.vx * dt;
            f.y += f.vy * dt;
            if (f.y < -12F || f.x < -14F || f.x > w + 14F) {
                this.free.remove(i);
            }
        }
    }

    /**
     * Recomputes roost spots and reconciles each slot with its new surface and x; slots whose spot
     * is unchanged keep their state untouched.
     */
    private void relayout() {
        CreatureScene s = this.scene;
        PixelRandom random = s.random();
        int scale = s.scale();
        // Old scale, with -1 raised to 1, places released bats where they were drawn before the
        // scale change.
        int oldScale = Math.max(1, this.layoutScale);
        this.layout.layout(s.surfaces(), s.width(), s.height(), scale);
        this.layoutScale = scale;
        // On the first populated layout active slots start already hanging, with timers staggered
        // over 0 to 8 seconds so they do not all leave together.
        boolean first = !this.started && this.layout.count() > 0;
        int count = hangingCount(s.amount());

        for (int i = 0; i < BatRoosts.MAX_ROOSTS; i++) {
            Roost r = this.roosts[i];
            boolean exists = i < this.layout.count();
            PixelSurfaces.Surface<?> surface = exists ? this.layout.surface(i) : null;
            boolean same = exists && r.surface == surface && r.x == this.layout.x(i);
            if (first) {
                r.state = exists && i < count ? HANGING_STATE : EMPTY;
                r.timer = r.state == HANGING_STATE ? random.range(0F, 8F) : random.range(0.5F, 2F);
                r.duration = random.range(14F, 26F);
                r.phase = random.range(0F, 6.2831855F);
                r.awake = false;
            } else if (!same) {
                // A bat hanging at a moved or removed spot is released from its old position.
                if (r.state == HANGING_STATE && r.surface != null) {
                    this.release(r.x + 2F, r.surface.bottom() + 6F * oldScale, random.sign() * random.range(60F, 90F));
                }
                // INBOUND is kept so the flying bat retargets the slot's new spot, since its
                // surface and x are updated below.
                if (r.state != INBOUND) {
                    r.state = EMPTY;
                    r.timer = random.range(6F, 12F);
                }
                r.awake = false;
            }
            r.surface = surface;
            r.x = exists ? this.layout.x(i) : 0;
            // A slot whose spot is gone sends its inbound bats off loose instead.
            if (!exists && r.state == INBOUND) {
                this.abandonInbound(r);
                r.state = EMPTY;
            }
        }
        if (first) {
            this.started = true;
        }
    }

    /**
     * Clearing the roost reference switches these bats to loose flight with a random horizontal
     * direction and no vertical speed.
     */
    private void abandonInbound(@NotNull Roost roost) {
        for (int j = 0; j < this.free.size(); j++) {
            FreeBat f = this.free.get(j);
            if (f.roost == roost) {
                f.roost = null;
                f.vx = this.scene.random().sign() * this.scene.random().range(60F, 90F);
                f.vy = 0F;
            }
        }
    }

    private void release(float x, float y, float vx) {
        FreeBat f = this.free.add();
        f.x = x;
        f.y = y;
        f.vx = vx;
        f.vy = 30F;
        f.roost = null;
        f.frameOffset = this.scene.random().rangeInt(0, 3);
    }

    /**
     * Groups enter 20 pixels outside the edge opposite their direction; far groups fly higher,
     * slower and with fewer bats.
     */
    private void spawnGroup(boolean far) {
        CreatureScene s = this.scene;
        PixelRandom random = s.random();
        Group g = this.groups.add();
        g.far = far;
        g.dir = random.sign();
        g.x = g.dir > 0 ? -20F : s.width() + 20F;
        g.y = far ? s.range(s.stageY(30F), s.stageY(120F)) : s.range(s.stageY(40F), s.stageY(150F));
        g.speed = far ? random.range(40F, 60F) : random.range(75F, 115F);
        g.size = far ? random.rangeInt(3, 5) : random.rangeInt(3, 6);
        for (int i = 0; i < g.size; i++) {
            Bat a = g.bats[i];
            // Offsets grow with index so bats trail the leader; for example i = 3 with a draw of
            // 12 gives 36 units, multiplied by gap when positioned.
            a.offsetX = i * random.range(9F, 15F);
            a.offsetY = random.range(-14F, 14F);
            a.phase = random.range(0F, 6.2831855F);
            a.frameOffset = random.rangeInt(0, 3);
            a.dodgeY = 0F;
            a.dodgeSpeed = 0F;
        }
    }

    /**
     * Far groups use a two-frame flap at 7 frames per second, tighter spacing (0.7 and 0.6 of gap)
     * and a smaller 6-pixel bob.
     */
    @Override
    public void drawBack(@NotNull PixelGraphics graphics) {
        int scale = this.scene.scale();
        float gap = gap(scale);
        float time = this.scene.time();
        for (int i = 0; i < this.groups.size(); i++) {
            Group g = this.groups.get(i);
            if (!g.far) {
                continue;
            }
            for (int j = 0; j < g.size; j++) {
                Bat a = g.bats[j];
                PixelSprite frame = (PixelMath.floor(time * 7F + a.frameOffset) & 1) != 0 ? FAR_UP : FAR_DOWN;
                float x = g.x - g.dir * a.offsetX * 0.7F * gap;
                float y = g.y + a.offsetY * 0.6F * gap + (float) Math.sin(time * 2F + a.phase) * 6F;
                sprite(graphics, frame, PALETTE, PixelMath.floor(x), PixelMath.floor(y), false, scale);
            }
        }
    }

    @Override
    public void drawElement(@NotNull PixelGraphics graphics) {
        int scale = this.scene.scale();
        float time = this.scene.time();
        // BatRoosts stores x with this offset added, so subtracting it gives the sprite's left
        // edge; scale 1 gives 0, scale 3 gives (5 * 2) >> 1 = 5.
        int drawOffset = (BatRoosts.BAT_WIDTH * (scale - 1)) >> 1;
        for (int i = 0; i < this.layout.count(); i++) {
            Roost r = this.roosts[i];
            PixelSurfaces.Surface<?> surface = r.surface;
            if (r.state != HANGING_STATE || surface == null) {
                continue;
            }
            // Shifts the bat one scale step right during the part of each cycle where the sine
            // exceeds 0.6.
            int sway = Math.sin(time * 1.3F + r.phase) > 0.6 ? scale : 0;
            sprite(graphics, r.awake ? HANGING_AWAKE : HANGING, PALETTE, r.x - drawOffset + sway, surface.bottom(), false, scale);
        }
    }

    @Override
    public void drawFront(@NotNull PixelGraphics graphics) {
        int scale = this.scene.scale();
        float gap = gap(scale);
        float time = this.scene.time();
        // Near groups flap at 10 frames per second and free bats at 12; each bat's frameOffset
        // spreads them over different frames.
        int groupFrame = PixelMath.floor(time * 10F);
        for (int i = 0; i < this.groups.size(); i++) {
            Group g = this.groups.get(i);
            if (g.far) {
                continue;
            }
            for (int j = 0; j < g.size; j++) {
                Bat a = g.bats[j];
                // The 4 * scale and 2 * scale offsets move the 9-by-5 flap sprite so it is drawn
                // around the simulated point.
                float x = g.x - g.dir * a.offsetX * gap - 4F * scale;
                float y = g.y + a.offsetY * gap + (float) Math.sin(time * 2F + a.phase) * 14F + a.dodgeY - 2F * scale;
                sprite(graphics, FLAP[(groupFrame + a.frameOffset) & 3], PALETTE, PixelMath.floor(x), PixelMath.floor(y), false, scale);
            }
        }
        int freeFrame = PixelMath.floor(time * 12F);
        for (int i = 0; i < this.free.size(); i++) {
            FreeBat f = this.free.get(i);
            sprite(graphics, FLAP[(freeFrame + f.frameOffset) & 3], PALETTE, PixelMath.floor(f.x - 4F * scale), PixelMath.floor(f.y - 2F * scale), false, scale);
        }
    }

    int roostCount() {
        return this.layout.count();
    }

    @NotNull Roost roost(int index) {
        return this.roosts[index];
    }

    int roostX(int index) {
        return this.roosts[index].x;
    }

    /**
     * Counts only slots within the current layout, so stale states in higher slots are ignored.
     */
    int hangingBats() {
        int hanging = 0;
        for (int i = 0; i < this.layout.count(); i++) {
            if (this.roosts[i].state == HANGING_STATE) {
                hanging++;
            }
        }
        return hanging;
    }

    int groupCount() {
        return this.groups.size();
    }

    @NotNull Group group(int index) {
        return this.groups.get(index);
    }

    int freeBatCount() {
        return this.free.size();
    }

    static final class Group {
        boolean far;
        int dir;
        float x;
        float y;
        /**
         * Preallocated for the largest group; only the first size entries are used.
         */
        final Bat[] bats = new Bat[MAX_GROUP_SIZE];
        float speed;
        int size;

        Group() {
            for (int i = 0; i < this.bats.length; i++) {
                this.bats[i] = new Bat();
            }
        }
    }

    static final class Bat {
        /**
         * Offsets from the group leader in unscaled units, multiplied by gap when positioned.
         */
        float offsetX;
        float offsetY;
        float phase;
        int frameOffset;
        /**
         * Spring state for the pointer dodge, added on top of the bat's sine bob.
         */
        float dodgeY;
        float dodgeSpeed;
    }

    static final class Roost {
        PixelSurfaces.@Nullable Surface<?> surface;
        int x;
        int state;
        /**
         * Counts up time spent hanging while HANGING_STATE, and counts down to the next inbound
         * bat while EMPTY.
         */
        float timer;
        float duration;
        float phase;
        boolean awake;
    }

    static final class FreeBat {
        float x;
        float y;
        float vx;
        float vy;
        /**
         * Non-null means the bat is steering to this roost; null means loose flight under gravity.
         */
        @Nullable Roost roost;
        int frameOffset;
    }

}
