/*
 * Simulates confetti as a fixed pool of flying pieces, spawned by timed poppers from alternating
 * bottom corners and by primary clicks. Each update steps every piece through drag, gravity, a
 * terminal-speed cap and sideways sway. A falling piece whose bottom crosses a surface top is
 * handed to ConfettiLitter, which stacks it onto that surface's column levels. Options are read at
 * the start of every update; a changed size or color mix, a resize, or the initial flag make that
 * update clear all litter and scatter fresh start litter before simulating. drawElement draws
 * litter on non-floor surfaces, and drawFront draws floor litter and then the flying pieces.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.confetti;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.OverlayColorTint;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.ParticleLayer;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pixel confetti: tumbling paper pieces, streamers and dots, launched by poppers
 * from both bottom corners or by clicks, that settle as litter on surfaces.
 */
public class ConfettiDecorationOverlay extends PixelDecorationOverlay<ConfettiDecorationOverlay> {

    public static final int DEFAULT_LITTER_CAP = 260;
    static final int MAX_LITTER_CAP = 2000;
    static final float MIN_FALL_SPEED = 0.01F;
    static final float MAX_FALL_SPEED = 5.0F;

    /**
     * Reference height for the motion scale s computed in update: a 540-pixel-high screen gives s
     * = 540 / 270 = 2, clamped to 0.5..3.
     */
    private static final float STAGE_HEIGHT = 270F;
    /**
     * Reference area for popper size: a 960x540 screen gives 518400 / 129600 = 4, the upper clamp
     * in pop.
     */
    private static final float STAGE_AREA = 129600F;
    /**
     * Start litter per pixel of total surface width, e.g. 1000 pixels of surfaces give
     * round(101.85) = 102 pieces, further capped by the litter cap.
     */
    private static final float START_LITTER_PER_PIXEL = 0.10185185F;

    /**
     * Hard size of the flying pool; spawn drops any piece beyond it.
     */
    private static final int MAX_PIECES = 2048;
    private static final int PIECES_PER_POP = 26;
    private static final int PIECES_PER_CLICK = 22;
    /**
     * Seconds between regular pops; popTimer starts at 0.8, so the first pop comes sooner.
     */
    private static final float POP_INTERVAL = 1.3F;
    private static final float DOUBLE_POP_CHANCE = 0.3F;
    /**
     * Downward acceleration in pixels per second squared, multiplied by s so motion keeps its
     * proportions on taller screens.
     */
    private static final float GRAVITY = 220F;
    /**
     * Velocity is multiplied by exp(-1.5 * dt) each step, e.g. about 0.928 at dt = 0.05, which
     * keeps decay independent of frame rate.
     */
    private static final float DRAG = 1.5F;

    public final DecorationOverlayOptions.Amount amount = new DecorationOverlayOptions.Amount(this);
    public final DecorationOverlayOptions.Size size = new DecorationOverlayOptions.Size(this);

    public final Property<Boolean> confettiPoppers = this.putProperty(Property.booleanProperty("confetti_poppers", true, "fancymenu.decoration_overlays.confetti.poppers"));
    public final Property<Boolean> confettiClickBursts = this.putProperty(Property.booleanProperty("confetti_click_bursts", true, "fancymenu.decoration_overlays.confetti.click_bursts"));
    public final Property.FloatProperty confettiFallSpeed = this.putProperty(Property.floatProperty("confetti_fall_speed", 1F, "fancymenu.decoration_overlays.confetti.fall_speed"));
    public final Property.IntegerProperty confettiParticleCap = this.putProperty(Property.integerProperty("confetti_particle_cap", DEFAULT_LITTER_CAP, "fancymenu.decoration_overlays.confetti.particle_cap"));
    public final Property<Boolean> confettiColorMixMode = this.putProperty(Property.booleanProperty("confetti_color_mix_mode", true, "fancymenu.decoration_overlays.confetti.color_mix"));
    public final Property.ColorProperty confettiColorHex = this.putProperty(Property.hexColorProperty("confetti_color_hex", "#FFFFFF", true, "fancymenu.decoration_overlays.confetti.color"));

    private final OverlayColorTint tint = new OverlayColorTint(0xFFFFFF);
    private final ConfettiArt art = new ConfettiArt();
    /**
     * Entries below pieceCount are live; entries past it are old Piece objects kept for spawn to
     * reuse, or null until first needed.
     */
    final Piece[] pieces = new Piece[MAX_PIECES];
    int pieceCount = 0;
    /**
     * Starts with the default cap; readOptions overwrites the cap every update.
     */
    final ConfettiLitter litter = new ConfettiLitter(DEFAULT_LITTER_CAP);
    /**
     * Used only to roll traits for start litter, never moved or drawn.
     */
    private final Piece scratchPiece = new Piece();

    /**
     * state() of these surfaces can be null, so every loop below skips null states.
     */
    private final PixelSurfaces<ConfettiSurface> surfaces = this.createSurfaces(ConfettiSurface::new);
    private final ParticleLayer frontLayer = new ParticleLayer("confetti_front");
    private final ParticleLayer elementLayer = new ParticleLayer("confetti_element");

    // scale, colorMix and fallSpeed are read from the options every frame;
    // changing scale or colorMix schedules a litter restart.
    private int scale = 1;
    private boolean colorMix = true;
    private float fallSpeed = 1F;
    /**
     * Last surfaces version handled by followSurfaceChanges.
     */
    private int checkedSurfacesVersion = -1;
    /**
     * True so the first update scatters start litter.
     */
    private boolean restartLitter = true;
    private float popTimer = 0.8F;
    /**
     * Parity picks the popper side: even counts launch from the left, odd from the right.
     */
    private int popCount = 0;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editorScreen) {

        // Entries appear in the menu in the order they are added here.
        this.confettiPoppers.buildContextMenuEntryAndAddTo(menu, this)
                .setIcon(MaterialIcons.CELEBRATION)
                .setTooltipSupplier((call, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.confetti.poppers.desc")));

        this.confettiClickBursts.buildContextMenuEntryAndAddTo(menu, this)
                .setIcon(MaterialIcons.ADS_CLICK)
                .setTooltipSupplier((call, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.confetti.click_bursts.desc")));

        this.confettiColorMixMode.buildContextMenuEntryAndAddTo(menu, this)
                .setIcon(MaterialIcons.SHUFFLE)
                .setTooltipSupplier((call, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.confetti.color_mix.desc")));

        this.confettiColorHex.buildContextMenuEntryAndAddTo(menu, this)
                .setIcon(MaterialIcons.PALETTE)
                .setTooltipSupplier((call, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.confetti.color.desc")));

        this.amount.addEntry(menu, this);
        this.size.addEntry(menu, this);

        this.confettiFallSpeed.buildContextMenuEntryAndAddTo(menu, this)
                .setIcon(MaterialIcons.SPEED)
                .setTooltipSupplier((call, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.confetti.fall_speed.desc")));

        this.confettiParticleCap.buildContextMenuEntryAndAddTo(menu, this)
                .setIcon(MaterialIcons.CHECKLIST)
                .setTooltipSupplier((call, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.confetti.particle_cap.desc")));

    }

    @Override
    protected void onResize(int guiWidth, int guiHeight) {
        // Only resets the count; the Piece objects stay in the array for reuse. The litter restart
        // runs on the next update.
        this.pieceCount = 0;
        this.restartLitter = true;
    }

    @Override
    protected void onClick(float guiX, float guiY, boolean primary) {
        // A null click-burst setting counts as enabled, matching its default.
        if (!primary || !this.confettiClickBursts.tryGetNonNullElse(true)) return;
        // Scaled by the amount option, e.g. a factor of 0.5 gives 11 pieces.
        int amount = Math.round(PIECES_PER_CLICK * this.amount.getFactor());
        for (int i = 0; i < amount; i++) {
            float angle = this.random.range(0F, 6.2831855F);
            float speed = this.random.range(120F, 380F);
            // A random direction over the full circle, plus an extra 40..160 upward, since
            // negative vy moves up while gravity adds positive vy.
            this.spawn(guiX, guiY, (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed - this.random.range(40F, 160F));
        }
    }

    @Override
    protected void update(float dt) {
        // Options come first so a size or color-mix change sets restartLitter before the check
        // below; surfaces are refit before any start litter is scattered on them.
        this.readOptions();
        this.followSurfaceChanges();

        if (this.restartLitter) {
            this.restartLitter = false;
            this.clearLitter();
            this.scatterStartLitter();
        }

        int width = this.getWidth();
        int height = this.getHeight();
        // Motion scale from screen height, e.g. 270 gives 1 and 1000 is clamped to 3.
        float s = PixelMath.clamp(height / STAGE_HEIGHT, 0.5F, 3F);

        // Because of the short-circuit, popTimer only counts down while poppers are on and freezes
        // otherwise.
        if (this.confettiPoppers.tryGetNonNullElse(true) && (this.popTimer -= dt) <= 0F) {
            this.popTimer = POP_INTERVAL;
            // With popCount 0 this pops left and raises the count to 1, so a double pop in the
            // same tick uses the new parity and fires from the right.
            this.pop((this.popCount++ & 1) == 1, s);
            if (this.random.chance(DOUBLE_POP_CHANCE)) this.pop((this.popCount & 1) == 1, s);
        }

        float drag = (float) Math.exp(-DRAG * dt);
        float gravity = GRAVITY * s;
        List<PixelSurfaces.Surface<ConfettiSurface>> surfaces = this.surfaces.all();

        // Survivors are compacted to the front in their original order, so draw order stays
        // stable.
        int kept = 0;
        for (int i = 0; i < this.pieceCount; i++) {
            Piece piece = this.pieces[i];
            if (this.movePiece(piece, dt, drag, gravity, width, height, surfaces)) {
                // swap-remove: the dead piece sinks to the tail for the next spawn to reuse
                this.pieces[i] = this.pieces[kept];
                this.pieces[kept++] = piece;
            }
        }
        this.pieceCount = kept;

        // Runs after movement so pieces settled this step count toward the cap immediately.
        this.litter.update(dt, this.scale);
    }

    private void readOptions() {
        // The art color is rebuilt only when the tint reports a change.
        boolean tintChanged = this.tint.update(this.confettiColorHex);
        if (tintChanged) this.art.setCustomColor(this.tint.argb());

        int newScale = this.size.get();
        if (newScale != this.scale) {
            this.scale = newScale;
            this.restartLitter = true;
        }
        boolean newColorMix = this.confettiColorMixMode.tryGetNonNullElse(true);
        if (newColorMix != this.colorMix) {
            this.colorMix = newColorMix;
            this.restartLitter = true;
        }
        // Fall speed is clamped to 0.01..5 and scales each piece's terminal speed in movePiece.
        this.fallSpeed = PixelMath.clamp(this.confettiFallSpeed.getFloat(), MIN_FALL_SPEED, MAX_FALL_SPEED);
        // With a cap of 0, every settle at once starts dissolving the oldest litter.
        this.litter.cap = PixelMath.clamp(this.confettiParticleCap.getInteger(), 0, MAX_LITTER_CAP);
    }

    /** Launches one popper from a bottom corner, up-and-inward at 50-80 degrees off horizontal. */
    private void pop(boolean rightSide, float s) {
        // Popper size follows screen area relative to the stage, clamped to 0.25..4; at 480x270
        // and amount factor 1 this gives 26 pieces.
        float area = this.getWidth() * this.getHeight() / STAGE_AREA;
        float factor = PixelMath.clamp(area, 0.25F, 4F);
        int count = Math.round(PIECES_PER_POP * this.amount.getFactor() * factor);
        // Launches from 2 pixels outside the side edge and 8 pixels above the bottom.
        float originX = rightSide ? this.getWidth() + 2F : -2F;
        float originY = this.getHeight() - 8F;
        float dir = rightSide ? -1F : 1F;
        for (int i = 0; i < count; i++) {
            float angle = (float) Math.toRadians(this.random.range(50F, 80F));
            float launch = this.random.range(380F, 640F) * s;
            // dir makes the horizontal part point inward; the negated sine sends pieces upward.
            this.spawn(originX, originY, (float) Math.cos(angle) * launch * dir, -(float) Math.sin(angle) * launch);
        }
    }

    private void spawn(float x, float y, float vx, float vy) {
        // When the pool is full, the piece is silently not spawned.
        if (this.pieceCount >= MAX_PIECES) return;
        Piece piece = this.pieces[this.pieceCount];
        if (piece == null) this.pieces[this.pieceCount] = piece = new Piece();
        this.pieceCount++;
        // Traits are rolled first because randomizePiece leaves position and velocity untouched.
        this.randomizePiece(piece);
        piece.x = x;
        piece.y = y;
        piece.vx = vx;
        piece.vy = vy;
    }

    /**
     * Rolls the look and motion traits of a piece; x/y/velocity are set by the caller,
     * so this fills both the scratch piece for start litter and real spawns.
     */
    private void randomizePiece(@NotNull Piece piece) {
        float roll = this.random.next();
        // 0 = paper, 1 = streamer, 2 = dot, 3 = foil paper
        piece.type = roll < 0.60F ? 0 : roll < 0.76F ? 1 : roll < 0.9F ? 2 : 3;
        if (!this.colorMix) {
            // With color mix off, every type uses the custom pair, foil included.
            piece.pair = ConfettiArt.CUSTOM_PAIR;
        } else if (piece.type == 3) {
            piece.pair = ConfettiArt.FOIL_PAIRS[this.random.index(ConfettiArt.FOIL_PAIRS.length)];
        } else {
            piece.pair = this.random.index(ConfettiArt.PAIRS.length);
        }
        boolean dot = piece.type == 2;
        // Dots are always 2x2; other pieces take each side from rangeInt(3, 4).
        piece.width = dot ? 2 : this.random.rangeInt(3, 4);
        piece.height = dot ? 2 : this.random.rangeInt(3, 4);
        // Only streamers use length, as their drawn and collision height.
        piece.length = this.random.rangeInt(8, 12);
        piece.flip = this.random.range(0F, 6.2831855F);
        piece.flipSpeed = this.random.range(5F, 9F);
        piece.sway = this.random.range(0F, 6.2831855F);
        piece.swaySpeed = this.random.range(2.5F, 4.5F);
        piece.swayAmplitude = this.random.range(8F, 18F);
        // streamers fall slower
        piece.terminalSpeed = this.random.range(24F, 40F) * (piece.type == 1 ? 0.7F : 1F);
    }

    /**
     * Steps one piece; returns false when it should be dropped. A falling piece whose
     * bottom edge crosses a surface top settles there as litter; the litter width is
     * picked with a coin flip.
     */
    private boolean movePiece(@NotNull Piece p, float dt, float drag, float gravity, int width, int height, @NotNull List<PixelSurfaces.Surface<ConfettiSurface>> surfaces) {
        float prevY = p.y;
        p.vx *= drag;
        // Drag applies to both axes before gravity is added to vy.
        p.vy = p.vy * drag + gravity * dt;
        float terminal = p.terminalSpeed * this.fallSpeed;
        // Eases vy toward the terminal speed instead of clamping it: at dt = 0.05, 30% of the
        // excess is removed per step.
        if (p.vy > terminal) p.vy = PixelMath.lerp(p.vy, terminal, Math.min(1F, 6F * dt));

        p.flip += p.flipSpeed * dt;
        p.sway += p.swaySpeed * dt;
        // Sway applies only while falling, so rising popper pieces fly straight.
        float wind = p.vy > 0F ? (float) Math.sin(p.sway) * p.swayAmplitude : 0F;
        p.x += (p.vx + wind) * dt;
        p.y += p.vy * dt;

        // Only falling pieces can land, so pieces launched upward pass through surfaces.
        if (p.vy > 0F) {
            int bodyHeight = (p.type == 1 ? p.length : p.height) * this.scale;
            // The landing column is sampled one scale step right of the piece's left edge.
            int column = PixelMath.floor(p.x + this.scale);
            for (int i = 0; i < surfaces.size(); i++) {
                ConfettiSurface surface = surfaces.get(i).state();
                if (surface == null || !surface.spans(column)) continue;
                // Stacked litter raises the top: levels count litter rows, each scale pixels high.
                // spans(column) keeps the index in range.
                int topY = surface.y - surface.levels[column - surface.x] * this.scale;
                // Lands only when the bottom edge crossed the top this step, e.g. top 100 and body
                // 4: y 95 to 97 moves the bottom from 99 to 101 and lands.
                if (prevY + bodyHeight > topY || p.y + bodyHeight <= topY) continue;
                int cells = ConfettiArt.litterWidth(p.type, this.random.chance(0.5F));
                // The return value of settle is ignored; the piece is removed from the flight pool
                // either way.
                this.litter.settle(cells, p.pair, surface, p.x, this.scale);
                return false;
            }
        }
        // Culling margins are 20 pixels below and 60 pixels to each side; there is no upper bound,
        // so high-flying pieces stay alive.
        return p.y <= height + 20 && p.x >= -60 && p.x <= width + 60;
    }

    private void followSurfaceChanges() {
        // The surfaces version changes whenever the surface set changes; otherwise this returns
        // right away.
        int version = this.surfaces.version();
        if (version == this.checkedSurfacesVersion) return;
        this.checkedSurfacesVersion = version;
        List<PixelSurfaces.Surface<ConfettiSurface>> all = this.surfaces.all();
        List<PixelSurfaces.Surface<ConfettiSurface>> elements = this.surfaces.elements();
        for (int i = 0; i < all.size(); i++) {
            ConfettiSurface surface = all.get(i).state();
            if (surface == null) continue;
            // Each surface still present is stamped before dropUnseen, so litter is kept only on
            // stamped surfaces.
            surface.seenInVersion = version;
            surface.fitUnder(all.get(i), elements);
        }
        this.litter.dropUnseen(version);
    }

    private void clearLitter() {
        // Both the litter list and each surface's own state are reset, so level arrays do not keep
        // stale heights.
        this.litter.clear();
        List<PixelSurfaces.Surface<ConfettiSurface>> all = this.surfaces.all();
        for (int i = 0; i < all.size(); i++) {
            ConfettiSurface surface = all.get(i).state();
            if (surface != null) surface.clear();
        }
    }

    private void scatterStartLitter() {
        // Capped at the litter cap, and litter was just cleared, so scattering never triggers
        // dissolving.
        int count = Math.min(this.litter.cap, Math.round(this.surfaces.totalWidth() * START_LITTER_PER_PIXEL));
        for (int i = 0; i < count; i++) {
            PixelSurfaces.Surface<ConfettiSurface> picked = this.surfaces.pick(this.random);
            ConfettiSurface surface = picked.state();
            // A pick with a null state is skipped without retry, so fewer pieces may appear.
            if (surface == null) continue;
            this.randomizePiece(this.scratchPiece);
            int cells = ConfettiArt.litterWidth(this.scratchPiece.type, this.random.chance(0.5F));
            // Picks a random left edge across the surface; settle clamps it inside.
            this.litter.settle(cells, this.scratchPiece.pair, surface, surface.x + this.random.next() * surface.width, this.scale);
        }
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics g) {
        ParticleLayer batch = this.elementLayer;
        // Non-floor litter goes to the element layer, sized by the litter count.
        batch.begin(g, this.litter.size());
        this.drawLitter(batch, false);
        batch.end();
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics g) {
        int s = this.scale;
        ParticleLayer batch = this.frontLayer;
        // Floor litter is drawn first, so flying pieces appear over it.
        batch.begin(g, this.litter.size() + this.pieceCount);
        this.drawLitter(batch, true);
        for (int i = 0; i < this.pieceCount; i++) this.drawPiece(batch, this.pieces[i], s);
        batch.end();
    }

    private void drawLitter(@NotNull ParticleLayer batch, boolean floor) {
        int s = this.scale;
        List<ConfettiLitter.Piece> pile = this.litter.pieces;
        for (int i = 0; i < pile.size(); i++) {
            ConfettiLitter.Piece piece = pile.get(i);
            if (piece.surface.floor != floor) continue;
            // Litter widths are stored in scaled pixels, so dividing by s gives the art width;
            // blinkStep picks the dissolve blink frame.
            PixelSprite sprite = ConfettiArt.litter(piece.width / s, piece.blinkStep());
            batch.sprite(sprite, this.art.palettes[piece.pair], piece.x, piece.y, s);
        }
    }

    @Override
    public void onCloseScreen(@Nullable Screen lastScreen, @Nullable Screen currentScreen) {
        super.onCloseScreen(lastScreen, currentScreen);
        // Both batch layers release their resources when the screen closes.
        this.frontLayer.release();
        this.elementLayer.release();
    }

    private void drawPiece(@NotNull ParticleLayer batch, @NotNull Piece piece, int s) {
        // Positions snap to whole pixels before drawing.
        int px = PixelMath.floor(piece.x);
        int py = PixelMath.floor(piece.y);
        switch (piece.type) {
            case 1 -> {
                int stream = ConfettiArt.streamerPhaseStep(piece.flip);
                PixelSprite streamer = ConfettiArt.streamer(piece.length, stream);
                // The streamer sprite is shifted by a phase-dependent lead, in art pixels times s.
                int lead = ConfettiArt.streamerOffset(piece.length, stream);
                batch.sprite(streamer, this.art.palettes[piece.pair], px + lead * s, py, s);
            }
            case 2 -> batch.sprite(ConfettiArt.DOT, this.art.palettes[piece.pair], px, py, s);
            default -> {
                // foreshortening: the visible width shrinks as the piece turns edge-on
                float facing = (float) Math.cos(piece.flip);
                float foreshort = Math.abs(facing);
                // Tilt appears only in the middle of a turn, 0.25 < |cos| < 0.75, leaning by the
                // sign of the sine.
                int tilt = foreshort > 0.25F && foreshort < 0.75F ? (Math.sin(piece.flip) > 0.0 ? 1 : -1) : 0;
                int visibleWidth = Math.max(1, Math.round(piece.width * foreshort));
                boolean underside = facing <= 0F;
                // Foil glints only when nearly face-on, cos above 0.93.
                boolean glint = piece.type == 3 && facing > 0.93F;
                PixelSprite paper = ConfettiArt.paper(piece.width, piece.height, visibleWidth, tilt, underside, glint);
                // Centers the narrowed sprite, e.g. width 4 at |cos| 0.5 gives visible width 2 and
                // a shift of s; a negative tilt moves one more scaled pixel left.
                int squeeze = (piece.width - visibleWidth) / 2 * s + Math.min(tilt, 0) * s;
                batch.sprite(paper, this.art.palettes[piece.pair], px + squeeze, py, s);
            }
        }
    }

    /**
     * One flying piece. Types: 0 paper, 1 streamer, 2 dot, 3 foil paper.
     */
    static final class Piece {
        int type;
        int pair;
        /**
         * Top-left position in GUI pixels; vy is positive downward.
         */
        float x, y;
        float vx, vy;
        int width;
        int height;
        int length;
        /**
         * Turn angle in radians; it drives paper foreshortening and the streamer phase.
         */
        float flip;
        float flipSpeed;
        /**
         * Phase of the sideways wind sine, advanced by swaySpeed.
         */
        float sway;
        float swaySpeed;
        float swayAmplitude;
        /**
         * Base falling cap, multiplied by the fall-speed option in movePiece.
         */
        float terminalSpeed;
    }

}
