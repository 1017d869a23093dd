/*
 * Simulates pixel-art confetti over a screen: timed poppers fire bursts from the bottom corners,
 * primary clicks throw radial bursts, and each flying piece moves under gravity, drag and sway
 * until it lands on a surface and is handed to the litter, or leaves the stage. Each update reads
 * the options, reconciles surfaces with the litter, rebuilds litter when flagged, fires poppers,
 * then moves and compacts the pieces. Flying pieces live in a fixed pool array whose first
 * pieceCount entries are live. Resizing or changing scale or color mix sets restartLitter, so the
 * next update clears and rescatters the litter before anything moves.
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

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfettiDecorationOverlay extends PixelDecorationOverlay<ConfettiDecorationOverlay> {

    /**
     * Initial capacity of the litter and default of the particle cap option; readOptions clamps
     * the user value to 0..MAX_LITTER_CAP every frame.
     */
    public static final int DEFAULT_LITTER_CAP = 260;
    static final int MAX_LITTER_CAP = 2000;
    /**
     * Bounds for the fall speed option, which multiplies each piece's terminal speed in movePiece.
     */
    static final float MIN_FALL_SPEED = 0.01F;
    static final float MAX_FALL_SPEED = 5.0F;
    // Reference content height; launch speed and gravity are scaled by the ratio to it.
    private static final float STAGE_HEIGHT = 270.0F;
    /**
     * Reference area of 480x270; pop sizes scale with the stage area relative to it.
     */
    private static final float STAGE_AREA = 270.0F * 480.0F;
    /**
     * Litter scattered per pixel of total surface width on restart, capped by the litter cap; for
     * example, 480 pixels of surface gives round(48.9) = 49 pieces.
     */
    private static final float START_LITTER_PER_PIXEL = 0.10185185F;

    /**
     * Size of the piece pool; spawn silently drops new pieces once all slots are live.
     */
    private static final int MAX_PIECES = 2048;
    private static final int PIECES_PER_POP = 26;
    private static final int PIECES_PER_CLICK = 22;
    /**
     * Seconds-style interval in deltaTime units between popper shots.
     */
    private static final float POP_INTERVAL = 1.3F;
    private static final float DOUBLE_POP_CHANCE = 0.3F;
    private static final float GRAVITY = 220.0F;
    /**
     * Exponential decay rate: each step multiplies velocity by exp(-1.5 * deltaTime), so one full
     * time unit leaves about 22% of the speed.
     */
    private static final float DRAG = 1.5F;

    public final DecorationOverlayOptions.Amount amount = new DecorationOverlayOptions.Amount(this);
    public final DecorationOverlayOptions.Size size = new DecorationOverlayOptions.Size(this);

    public final Property<Boolean> confettiPoppers = putProperty(Property.booleanProperty("confetti_poppers", true, "fancymenu.decoration_overlays.confetti.poppers"));
    public final Property<Boolean> confettiClickBursts = putProperty(Property.booleanProperty("confetti_click_bursts", true, "fancymenu.decoration_overlays.confetti.click_bursts"));
    public final Property.FloatProperty confettiFallSpeed = putProperty(Property.floatProperty("confetti_fall_speed", 1.0F, "fancymenu.decoration_overlays.confetti.fall_speed"));
    public final Property.IntegerProperty confettiParticleCap = putProperty(Property.integerProperty("confetti_particle_cap", DEFAULT_LITTER_CAP, "fancymenu.decoration_overlays.confetti.particle_cap"));
    public final Property<Boolean> confettiColorMixMode = putProperty(Property.booleanProperty("confetti_color_mix_mode", true, "fancymenu.decoration_overlays.confetti.color_mix"));
    public final Property.ColorProperty confettiColorHex = putProperty(Property.hexColorProperty("confetti_color_hex", "#FFFFFF", true, "fancymenu.decoration_overlays.confetti.color"));

    private final OverlayColorTint tint = new OverlayColorTint(0xFFFFFF);
    private final ConfettiArt art = new ConfettiArt();
    /**
     * Slots at or beyond pieceCount may still hold old Piece objects, which spawn reuses instead
     * of allocating.
     */
    final Piece[] pieces = new Piece[MAX_PIECES];
    int pieceCount = 0;
    final ConfettiLitter litter = new ConfettiLitter(DEFAULT_LITTER_CAP);
    /**
     * Reused by scatterStartLitter to roll a type and color pair without creating a Piece per
     * litter item.
     */
    private final Piece scratchPiece = new Piece();
    private final PixelSurfaces<ConfettiSurface> surfaces = createSurfaces(ConfettiSurface::new);
    private final ParticleLayer frontLayer = new ParticleLayer("confetti_front");
    private final ParticleLayer elementLayer = new ParticleLayer("confetti_element");

    // Option values read each frame; a change of scale or color mix restarts the litter.
    private int scale = 1;
    private boolean colorMix = true;
    private float fallSpeed = 1.0F;

    /**
     * Starts at -1 so the first update reconciles surfaces unless the surfaces report that same
     * version.
     */
    private int checkedSurfacesVersion = -1;
    /**
     * Starts true so the first update scatters the initial litter bed.
     */
    private boolean restartLitter = true;
    /**
     * First pop comes after 0.8 rather than the full interval.
     */
    private float popTimer = 0.8F;
    /**
     * Its parity chooses the popper side: even fires from the left, odd from the right.
     */
    private int popCount = 0;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.confettiPoppers.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.CELEBRATION).setTooltipSupplier((m, e) -> UITooltip.of(class_2561.method_43471("fancymenu.decoration_overlays.confetti.poppers.desc")));
        this.confettiClickBursts.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.ADS_CLICK).setTooltipSupplier((m, e) -> UITooltip.of(class_2561.method_43471("fancymenu.decoration_overlays.confetti.click_bursts.desc")));
        this.confettiColorMixMode.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.SHUFFLE).setTooltipSupplier((m, e) -> UITooltip.of(class_2561.method_43471("fancymenu.decoration_overlays.confetti.color_mix.desc")));
        this.confettiColorHex.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.PALETTE).setTooltipSupplier((m, e) -> UITooltip.of(class_2561.method_43471("fancymenu.decoration_overlays.confetti.color.desc")));
        this.amount.addEntry(menu, this);
        this.size.addEntry(menu, this);
        this.confettiFallSpeed.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.SPEED).setTooltipSupplier((m, e) -> UITooltip.of(class_2561.method_43471("fancymenu.decoration_overlays.confetti.fall_speed.desc")));
        this.confettiParticleCap.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.CHECKLIST).setTooltipSupplier((m, e) -> UITooltip.of(class_2561.method_43471("fancymenu.decoration_overlays.confetti.particle_cap.desc")));
    }

    @Override
    protected void onResize(int stageWidth, int stageHeight) {
        // Physics lived in the old coordinate space; restart clean rather than tumble confetti across the size jump.
        this.pieceCount = 0;
        this.restartLitter = true;
    }

    @Override
    protected void onClick(float x, float y, boolean primary) {
        // Only primary clicks burst, and an unset option counts as enabled.
        if (!primary || !this.confettiClickBursts.tryGetNonNullElse(true)) return;
        // Burst size follows the amount option; a factor of 1.5 gives round(33) = 33 pieces.
        int burst = Math.round(PIECES_PER_CLICK * this.amount.getFactor());
        for (int i = 0; i < burst; i++) {
            float direction = this.random.range(0.0F, (float) (Math.PI * 2));
            float speed = this.random.range(120.0F, 380.0F);
            // Y grows downward, so subtracting 40..160 adds an upward kick on top of the random
            // direction before gravity pulls the pieces back.
            this.spawn(x, y, (float) Math.cos(direction) * speed, (float) Math.sin(direction) * speed - this.random.range(40.0F, 160.0F));
        }
    }

    @Override
    protected void update(float deltaTime) {
        // readOptions runs first because it can set restartLitter, and surfaces are reconciled
        // before the rebuild so the scatter uses current surfaces.
        readOptions();
        followSurfaceChanges();
        if (this.restartLitter) {
            this.restartLitter = false;
            clearLitter();
            scatterStartLitter();
        }
        int stageWidth = getWidth();
        int stageHeight = getHeight();
        // Scales launch speed and gravity with the stage height.
        float lengthScale = PixelMath.clamp(stageHeight / STAGE_HEIGHT, 0.5F, 3.0F);
        if (this.confettiPoppers.tryGetNonNullElse(true)) {
            this.popTimer -= deltaTime;
            if (this.popTimer <= 0.0F) {
                this.popTimer = POP_INTERVAL;
                // Alternate sides so neither corner fills up while the other stays empty; sometimes a double shot.
                this.pop((this.popCount++ & 1) == 1, lengthScale);
                if (this.random.chance(DOUBLE_POP_CHANCE)) {
                    this.pop((this.popCount & 1) == 1, lengthScale);
                }
            }
        }

        // Computed once per frame so every piece gets the same time-based decay, independent of
        // frame rate.
        float drag = (float) Math.exp(-DRAG * deltaTime);
        float gravity = GRAVITY * lengthScale;
        // Surviving pieces are swapped to the front, so removed Piece objects stay in the array for reuse.
        List<PixelSurfaces.Surface<ConfettiSurface>> surfaceList = this.surfaces.all();
        int kept = 0;
        // Each surviving piece swaps with slot kept, so survivors keep their order and removed
        // objects end up past the new pieceCount.
        for (int i = 0; i < this.pieceCount; i++) {
            Piece piece = this.pieces[i];
            if (movePiece(piece, deltaTime, drag, gravity, stageWidth, stageHeight, surfaceList)) {
                this.pieces[i] = this.pieces[kept];
                this.pieces[kept++] = piece;
            }
        }
        this.pieceCount = kept;
        // The litter gets the current scale on each update.
        this.litter.update(deltaTime, this.scale);
    }

    private void readOptions() {
        // The art's custom color is only refreshed when the tint reports a change of the hex
        // option.
        if (this.tint.update(this.confettiColorHex)) {
            this.art.setCustomColor(this.tint.argb());
        }
        int chosenScale = this.size.get();
        if (chosenScale != this.scale) {
            // Litter is rebuilt at the new size.
            this.scale = chosenScale;
            this.restartLitter = true;
        }
        boolean wantedMixMode = this.confettiColorMixMode.tryGetNonNullElse(true);
        if (wantedMixMode != this.colorMix) {
            this.colorMix = wantedMixMode;
            this.restartLitter = true;
        }
        // Fall speed and litter cap are clamped every frame, so out-of-range saved values never
        // reach the physics.
        this.fallSpeed = PixelMath.clamp(this.confettiFallSpeed.getFloat(), MIN_FALL_SPEED, MAX_FALL_SPEED);
        this.litter.cap = PixelMath.clamp(this.confettiParticleCap.getInteger(), 0, MAX_LITTER_CAP);
    }

    private void pop(boolean fromRight, float lengthScale) {
        // A 960x540 stage has four times the reference area, which clamps to 4 and gives 26 * 4 =
        // 104 pieces at amount factor 1.
        float areaScale = PixelMath.clamp((getWidth() * getHeight()) / STAGE_AREA, 0.25F, 4.0F);
        int count = Math.round(PIECES_PER_POP * this.amount.getFactor() * areaScale);
        // Origin is just outside the left or right edge, 8 pixels above the bottom; inward flips
        // the horizontal velocity toward the middle.
        float originX = fromRight ? getWidth() + 2.0F : -2.0F;
        float originY = getHeight() - 8.0F;
        float inward = fromRight ? -1.0F : 1.0F;
        for (int i = 0; i < count; i++) {
            // Cone aimed up and inward, so bursts arc overhead and fall back across the screen like real poppers.
            float angle = (float) Math.toRadians(this.random.range(50.0F, 80.0F));
            float speed = this.random.range(380.0F, 640.0F) * lengthScale;
            // The angle is measured from horizontal, so the vertical part is negated to point up
            // in y-down coordinates.
            this.spawn(originX, originY, inward * (float) Math.cos(angle) * speed, -(float) Math.sin(angle) * speed);
        }
    }

    private void spawn(float x, float y, float vx, float vy) {
        if (this.pieceCount >= MAX_PIECES) return;
        Piece piece = this.pieces[this.pieceCount];
        // Slots are allocated lazily the first time the pool grows this far, then reused.
        if (piece == null) this.pieces[this.pieceCount] = piece = new Piece();
        this.pieceCount++;
        randomizePiece(piece);
        piece.x = x;
        piece.y = y;
        piece.vx = vx;
        piece.vy = vy;
    }

    private void randomizePiece(@NotNull Piece piece) {
        float roll = this.random.next();
        // Roughly 60% rects (0), 16% streamers (1), 14% dots (2) and 10% foil (3).
        piece.type = roll < 0.60F ? 0 : roll < 0.76F ? 1 : roll < 0.90F ? 2 : 3;
        // With color mix off, every piece uses the custom pair; otherwise foil draws its palette
        // index from FOIL_PAIRS and the rest draw a random PAIRS index.
        if (!this.colorMix) piece.pair = ConfettiArt.CUSTOM_PAIR;
        else if (piece.type == 3) piece.pair = ConfettiArt.FOIL_PAIRS[this.random.index(ConfettiArt.FOIL_PAIRS.length)];
        else piece.pair = this.random.index(ConfettiArt.PAIRS.length);
        boolean dot = piece.type == 2;
        piece.width = dot ? 2 : this.random.rangeInt(3, 4);
        piece.height = dot ? 2 : this.random.rangeInt(3, 4);
        piece.length = this.random.rangeInt(8, 12);
        piece.flip = this.random.range(0.0F, (float) (Math.PI * 2));
        piece.flipSpeed = this.random.range(5.0F, 9.0F);
        piece.sway = this.random.range(0.0F, (float) (Math.PI * 2));
        piece.swaySpeed = this.random.range(2.5F, 4.5F);
        piece.swayAmplitude = this.random.range(8.0F, 18.0F);
        // Streamers get 70% of the terminal speed, so they drift down more slowly than flat
        // pieces.
        piece.terminalSpeed = this.random.range(24.0F, 40.0F) * (piece.type == 1 ? 0.7F : 1.0F);
    }

    /**
     * Returns true to keep the piece flying and false once it has settled as litter or left the
     * stage.
     */
    private boolean movePiece(@NotNull Piece piece, float deltaTime, float drag, float gravity, int stageWidth, int stageHeight, @NotNull List<PixelSurfaces.Surface<ConfettiSurface>> surfaceList) {
        float previousY = piece.y;
        piece.vx *= drag;
        piece.vy = piece.vy * drag + gravity * deltaTime;
        float terminal = piece.terminalSpeed * this.fallSpeed;
        // Above terminal speed the fall is eased, not snapped: at deltaTime 0.05 the gap closes by
        // 30% this step.
        if (piece.vy > terminal) piece.vy = PixelMath.lerp(piece.vy, terminal, Math.min(1.0F, 6.0F * deltaTime));
        piece.flip += piece.flipSpeed * deltaTime;
        piece.sway += piece.swaySpeed * deltaTime;
        // Sway only applies while the piece is falling.
        float drift = piece.vy > 0.0F ? (float) Math.sin(piece.sway) * piece.swayAmplitude : 0.0F;
        piece.x += (piece.vx + drift) * deltaTime;
        piece.y += piece.vy * deltaTime;
        // Landing is only tested while falling, so pieces rising from a popper pass up through
        // surfaces.
        if (piece.vy > 0.0F) {
            // Streamers use their length as vertical extent; other pieces use their height.
            int height = (piece.type == 1 ? piece.length : piece.height) * this.scale;
            int feet = PixelMath.floor(piece.x + this.scale); // column checked against the surfaces
            for (int i = 0; i < surfaceList.size(); i++) {
                ConfettiSurface surface = surfaceList.get(i).state();
                if (surface == null || !surface.spans(feet)) continue;
                // levels is indexed by column relative to surface.x, so piled litter raises the
                // landing line above surface.y.
                int top = surface.y - surface.levels[feet - surface.x] * this.scale;
                // Crossing test: the bottom edge was at or above the top before the move and below
                // it after, so a fast piece is caught even if it skips several pixels in one step.
                if (previousY + height <= top && piece.y + height > top) {
                    this.litter.settle(ConfettiArt.litterWidth(piece.type, this.random.chance(0.5F)), piece.pair, surface, piece.x, this.scale);
                    return false;
                }
            }
        }
        // Pieces are dropped 20 pixels below the stage or 60 pixels beyond either side; no upper
        // bound applies, so high launches stay alive.
        return piece.y <= stageHeight + 20 && piece.x >= -60.0F && piece.x <= stageWidth + 60;
    }

    private void followSurfaceChanges() {
        int version = this.surfaces.version();
        // Reconciliation only runs when the surface version has changed.
        if (version == this.checkedSurfacesVersion) return; // structure unchanged since the last reconcile
        this.checkedSurfacesVersion = version;
        List<PixelSurfaces.Surface<ConfettiSurface>> surfaceList = this.surfaces.all();
        List<PixelSurfaces.Surface<ConfettiSurface>> elementList = this.surfaces.elements();
        for (int i = 0; i < surfaceList.size(); i++) {
            ConfettiSurface surface = surfaceList.get(i).state();
            if (surface == null) continue;
            // Marks the surface as still present and refits it under the current element surfaces.
            surface.seenInVersion = version;
            surface.fitUnder(surfaceList.get(i), elementList);
        }
        // Runs after every surface with state has been stamped with this version.
        this.litter.dropUnseen(version);
    }

    private void clearLitter() {
        // Both the litter list and each surface's own state are cleared so landing heights start
        // from the bare surface.
        this.litter.clear();
        List<PixelSurfaces.Surface<ConfettiSurface>> surfaceList = this.surfaces.all();
        for (int i = 0; i < surfaceList.size(); i++) {
            ConfettiSurface surface = surfaceList.get(i).state();
            if (surface != null) surface.clear();
        }
    }

    private void scatterStartLitter() {
        // For example, a cap of 30 limits 49 computed pieces to 30.
        int count = Math.min(this.litter.cap, Math.round(this.surfaces.totalWidth() * START_LITTER_PER_PIXEL));
        for (int i = 0; i < count; i++) {
            PixelSurfaces.Surface<ConfettiSurface> pick = this.surfaces.pick(this.random);
            ConfettiSurface surface = pick.state();
            // Picks without state are skipped, so fewer than count pieces may be placed.
            if (surface == null) continue;
            // Same width classes the falling pieces leave, so the scattered bed matches the popped confetti.
            randomizePiece(this.scratchPiece);
            int width = ConfettiArt.litterWidth(this.scratchPiece.type, this.random.chance(0.5F));
            // Each piece lands at a random x across the picked surface's width.
            this.litter.settle(width, this.scratchPiece.pair, surface, surface.x + this.random.next() * surface.width, this.scale);
        }
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        // Litter resting on non-floor surfaces.
        ParticleLayer layer = this.elementLayer;
        // Layers are sized by the number of sprites they may receive this frame.
        layer.begin(graphics, this.litter.size());
        drawLitter(layer, false);
        layer.end();
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        int scale = this.scale;
        ParticleLayer layer = this.frontLayer;
        // Floor litter and flying pieces; litter on other surfaces is drawn in drawElement.
        layer.begin(graphics, this.litter.size() + this.pieceCount);
        drawLitter(layer, true);
        for (int i = 0; i < this.pieceCount; i++) {
            drawPiece(layer, this.pieces[i], scale);
        }
        layer.end();
    }

    private void drawLitter(@NotNull ParticleLayer layer, boolean floorSurfaces) {
        int scale = this.scale;
        List<ConfettiLitter.Piece> settled = this.litter.pieces;
        for (int i = 0; i < settled.size(); i++) {
            ConfettiLitter.Piece piece = settled.get(i);
            // Only litter whose surface matches the requested kind (floor or not).
            if (piece.surface.floor != floorSurfaces) continue;
            // Litter width is stored scaled, so it is divided by scale to pick the unscaled
            // sprite.
            layer.sprite(ConfettiArt.litter(piece.width / scale, piece.blinkStep()), this.art.palettes[piece.pair], piece.x, piece.y, scale);
        }
    }

    @Override
    public void onCloseScreen(@Nullable class_437 oldScreen, @Nullable class_437 newScreen) {
        super.onCloseScreen(oldScreen, newScreen);
        // Both particle layers are released whenever the screen closes, after the base class
        // handling.
        this.frontLayer.release();
        this.elementLayer.release();
    }

    private void drawPiece(@NotNull ParticleLayer layer, @NotNull Piece piece, int scale) {
        int x = PixelMath.floor(piece.x);
        int y = PixelMath.floor(piece.y);
        switch (piece.type) {
            case 1 -> { // STREAMER: sprite and offset follow the flip phase step.
                int phaseStep = ConfettiArt.streamerPhaseStep(piece.flip);
                PixelSprite streamer = ConfettiArt.streamer(piece.length, phaseStep);
                layer.sprite(streamer, this.art.palettes[piece.pair], x + ConfettiArt.streamerOffset(piece.length, phaseStep) * scale, y,
                        scale);
            }
            case 2 -> // DOT: 2x2, never turns.
                    layer.sprite(ConfettiArt.DOT, this.art.palettes[piece.pair], x, y, scale);
            default -> { // RECT / FOIL: the visible width follows the flip angle, with a slant while half turned.
                // cos(flip) gives how face-on the piece is; a negative value means the back face
                // is showing.
                float span = (float) Math.cos(piece.flip);
                float facing = Math.abs(span);
                int width = Math.max(1, Math.round(piece.width * facing)); // >=1 so the face never fully vanishes
                // Slant only shows while the piece is half turned, between 25% and 75% facing,
                // leaning with the sign of sin(flip).
                int slant = facing > 0.25F && facing < 0.75F ? (Math.sin(piece.flip) > 0 ? 1 : -1) : 0;
                // Foil only shines when almost fully face-on from the front.
                boolean foil = piece.type == 3 && span > 0.93F;
                PixelSprite paper = ConfettiArt.paper(piece.width, piece.height, width, slant, span <= 0.0F, foil);
                // Narrowed faces are centered: width 4 with visible width 1 shifts right by (4 -
                // 1) / 2 = 1 unit of scale, and a left slant shifts one more unit left.
                int centeredX = x + (piece.width - width) / 2 * scale + Math.min(slant, 0) * scale;
                layer.sprite(paper, this.art.palettes[piece.pair], centeredX, y, scale);
            }
        }
    }

    /**
     * Mutable state of one flying piece, reset by randomizePiece and spawn each time its pool slot
     * is reused.
     */
    static final class Piece {
        int type;   // 0 rect, 1 streamer, 2 dot, 3 foil
        int pair;   // index into ConfettiArt.PAIRS / FOIL_PAIRS
        float x, y;
        float vx, vy;
        int width;  // unscaled
        int height; // unscaled
        int length; // streamer length, unscaled
        float flip, flipSpeed;
        float sway, swaySpeed, swayAmplitude;
        float terminalSpeed;
    }

}
