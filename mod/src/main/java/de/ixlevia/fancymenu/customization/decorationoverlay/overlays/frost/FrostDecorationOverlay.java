/*
 * Draws frost on the screen edges, in the corners and around UI element surfaces, and lets
 * left-clicks knock it away. Each of the three parts keeps its own IceLayer and growth clock:
 * onResize builds the edge and corner ice, syncElements rebuilds the element ice whenever the
 * tracked surfaces change, and update advances the clocks and lets each layer settle. Settling
 * repaints changed pixels through per-part listeners into one of two tiled canvases, the screen
 * canvas for edges and corners and the element canvas for element ice. Clicks spawn chips, cracks
 * and a flash, which live in fixed-size pools that updateEffects ages and drawEffects renders on
 * the matching canvas.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.frost;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.TiledCanvas;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interactive frost overlay: frost along the screen edges, in the corners and around UI elements.
 * Left-clicking knocks the ice away around the click, throwing chips and leaving short-lived cracks.
 */
public class FrostDecorationOverlay extends PixelDecorationOverlay<FrostDecorationOverlay> {

    /**
     * Prefix for the property localization keys; addToggle appends the property key plus ".desc"
     * for tooltips.
     */
    private static final String KEY = "fancymenu.decoration_overlays.frost.";

    /**
     * Part indices into layers, clocks, partOn, partWanted and repainters; they must stay
     * 0..PART_COUNT-1.
     */
    static final int EDGES = 0;
    static final int CORNERS = 1;
    static final int ELEMENTS = 2;
    private static final int PART_COUNT = 3;

    /**
     * Fixed seeds, so the same screen size and the same set of elements always give the same frost
     * shapes.
     */
    private static final int SCREEN_SEED = 4242;
    private static final int ELEMENT_SEED = 4243;

    /** The blow's radius in pixels. */
    private static final int BLOW_RADIUS = 15;
    /**
     * Pool capacities; chips beyond MAX_CHIPS are simply not spawned, while a full crack pool
     * evicts slot 0.
     */
    private static final int MAX_CHIPS = 260;
    private static final int MAX_CRACKS = 36;
    /** Cracks thrown by a single blow. */
    private static final int CRACKS_PER_BLOW = 6;
    /**
     * Each crack stores at most this many walker steps as interleaved x,y pairs.
     */
    private static final int MAX_CRACK_LENGTH = 32;
    /**
     * Lifetimes in seconds, compared against ages that grow by frameTime.
     */
    private static final float CRACK_LIFE = 0.9F;
    private static final float FLASH_LIFE = 0.14F;

    private static final float GLINT_LIFE = 0.4F;

    private static final PixelSprite CHIP_DOT = PixelSprite.of("1");
    private static final PixelSprite CHIP_FLAT = PixelSprite.of("11");
    private static final PixelSprite CHIP_TALL = PixelSprite.of("1", "1");
    private static final PixelSprite CHIP_CHUNK = PixelSprite.of("11", "23");
    /**
     * One palette per frost tone, filled by the static block below.
     */
    private static final PixelPalette[] CHIP_PALETTES = new PixelPalette[FrostArt.TONE.length];

    private static final PixelSprite FLASH_NEAR = PixelSprite.of(
            "..#..",
            "..#..",
            "#####",
            "..#..",
            "..#..");
    /**
     * Shown once the flash is 0.06 s old; it is 11x11, so drawEffects offsets it by 5 to centre it
     * on the click.
     */
    private static final PixelSprite FLASH_FAR = PixelSprite.of(
            "#....#....#",
            ".#...#...#.",
            "..#..#..#..",
            "...........",
            "...........",
            "###.....###",
            "...........",
            "...........",
            "..#..#..#..",
            ".#...#...#.",
            "#....#....#");
    /**
     * Only '#' has a colour, so the '.' cells of the flash sprites are left unpainted.
     */
    private static final PixelPalette FLASH_PALETTE = PixelPalette.builder().rgb('#', 0xFFFFFF).build();

    private static final PixelSprite GLINT_STAR = PixelSprite.of(
            ".2.",
            "212",
            ".2.");
    private static final PixelSprite GLINT_DOT = PixelSprite.of("1");
    private static final PixelPalette GLINT_PALETTE = PixelPalette.builder()
            .rgb('1', 0xFFFFFF)
            .rgb('2', FrostArt.GLINT_ARM)
            .build();

    static {
        // '1' takes the chip's own tone while '2' and '3' are fixed to tones 2 and 3, so the lower
        // row of CHIP_CHUNK always looks the same; this needs TONE to have at least four entries.
        for (int t = 0; t < FrostArt.TONE.length; t++) {
            CHIP_PALETTES[t] = PixelPalette.builder()
                    .rgb('1', FrostArt.TONE[t])
                    .rgb('2', FrostArt.TONE[2])
                    .rgb('3', FrostArt.TONE[3])
                    .build();
        }
    }

    /**
     * Each toggle enables one part; update reads them each frame and treats a null value as on.
     */
    public final Property<Boolean> screenEdges = this.putProperty(Property.booleanProperty("screen_edges", true, KEY + "screen_edges"));
    public final Property<Boolean> corners = this.putProperty(Property.booleanProperty("corners", true, KEY + "corners"));
    public final Property<Boolean> onElements = this.putProperty(Property.booleanProperty("on_elements", true, KEY + "on_elements"));

    /**
     * Edges and corners share this canvas and are composited together in repaintPixel; element ice
     * uses the other one.
     */
    private final TiledCanvas screenCanvas = new TiledCanvas("frost_screen");
    private final TiledCanvas elementCanvas = new TiledCanvas("frost_elements");
    /** Tracks the element surfaces the ice forms around. */
    private final PixelSurfaces<Void> surfaces = this.createSurfaces(null);

    /**
     * Per part: its ice, seconds it has been enabled, whether it is currently shown, and whether
     * the property asks for it this frame.
     */
    private final IceLayer[] layers = new IceLayer[PART_COUNT];
    private final float[] clocks = new float[PART_COUNT];
    private final boolean[] partOn = new boolean[PART_COUNT];
    private final boolean[] partWanted = new boolean[PART_COUNT];

    /**
     * Boxes {x, y, width, height} of the elements the current element ice was built for, used to
     * tell known elements from new ones.
     */
    private final List<int[]> frozenElements = new ArrayList<>();
    /**
     * The surfaces version the element ice matches; -1 forces a rebuild on the next syncElements.
     */
    private int surfacesVersion = -1;
    /** True for the frame a resize happened, so the rebuilt element ice gets no birth delay. */
    private boolean resized = false;

    /**
     * Reused for every crack so a blow does not allocate a walker.
     */
    private final FrostArt.Walker walker = new FrostArt.Walker(0, 0);
    /**
     * One listener per part, passed to IceLayer.settle so each layer repaints into the right
     * canvas.
     */
    private final IceLayer.PixelListener[] repainters = {
            (x, y) -> this.repaintPixel(EDGES, x, y),
            (x, y) -> this.repaintPixel(CORNERS, x, y),
            (x, y) -> this.repaintPixel(ELEMENTS, x, y)
    };

    /**
     * Chip pool as parallel arrays; only the first chipCount entries are live, and removeChip
     * keeps them packed.
     */
    private final float[] chipX = new float[MAX_CHIPS];
    private final float[] chipY = new float[MAX_CHIPS];
    private final float[] chipVelocityX = new float[MAX_CHIPS];
    private final float[] chipVelocityY = new float[MAX_CHIPS];
    private final float[] chipAge = new float[MAX_CHIPS];
    private final float[] chipLife = new float[MAX_CHIPS];
    private final float[] chipTumble = new float[MAX_CHIPS];
    private final byte[] chipTone = new byte[MAX_CHIPS];
    private final byte[] chipSize = new byte[MAX_CHIPS];
    private final boolean[] chipOnElement = new boolean[MAX_CHIPS];
    private int chipCount = 0;

    /**
     * Preallocated point buffers; removeCrack swaps buffers between slots instead of copying
     * points.
     */
    private final int[][] crackPoints = new int[MAX_CRACKS][MAX_CRACK_LENGTH * 2];
    private final int[] crackLength = new int[MAX_CRACKS];
    private final float[] crackAge = new float[MAX_CRACKS];
    private final boolean[] crackOnElement = new boolean[MAX_CRACKS];
    private int crackCount = 0;

    /**
     * At most one flash and one glint exist at a time; a new blow or pick overwrites the previous
     * one.
     */
    private boolean flashShown = false;
    private int flashX;
    private int flashY;
    private float flashAge;
    private boolean flashOnElement;

    private boolean glintShown = false;
    private int glintX;
    private int glintY;
    private int glintPart;
    private float glintAge;
    /**
     * Seconds until the next glint pick; reset to a random 0.25–0.7 s after each pick.
     */
    private float nextGlint = 0.5F;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        // The toggles are added in part order: edges, corners, elements.
        addToggle(menu, this.screenEdges, MaterialIcons.BORDER_OUTER, "screen_edges");
        addToggle(menu, this.corners, MaterialIcons.ROUNDED_CORNER, "corners");
        addToggle(menu, this.onElements, MaterialIcons.WIDGETS, "on_elements");
    }

    private void addToggle(@NotNull ContextMenu menu, @NotNull Property<Boolean> property, @NotNull MaterialIcon icon, @NotNull String key) {
        property.buildContextMenuEntryAndAddTo(menu, this).setIcon(icon).setTooltipSupplier((m, e) -> UITooltip.of(Component.translatable(KEY + key + ".desc")));
    }

    @Override
    protected void onResize(int screenWidth, int screenHeight) {
        // Both canvases match the new size, and the edge and corner ice is reshaped from a fresh
        // seeded random; edges must consume it before corners for the shapes to repeat.
        this.screenCanvas.resizeToScreen(screenWidth, screenHeight);
        this.elementCanvas.resizeToScreen(screenWidth, screenHeight);
        PixelRandom r = new PixelRandom(SCREEN_SEED);
        this.layers[EDGES] = new IceLayer(screenWidth, screenHeight);
        FrostShaper.edges(this.layers[EDGES], r, screenWidth, screenHeight);
        this.layers[CORNERS] = new IceLayer(screenWidth, screenHeight);
        FrostShaper.corners(this.layers[CORNERS], r, screenWidth, screenHeight);
        // Element ice starts empty; resetting surfacesVersion makes the next syncElements rebuild
        // it for the new size.
        this.layers[ELEMENTS] = new IceLayer(screenWidth, screenHeight);
        this.frozenElements.clear();
        this.surfacesVersion = -1;
        // Chip, crack, flash and glint coordinates refer to the old size, so all effects are
        // dropped.
        this.chipCount = 0;
        this.crackCount = 0;
        this.flashShown = false;
        this.glintShown = false;
        // Parts already on have no turn-on step in update to mark their new pixels, so it is done
        // here.
        for (int part = 0; part < PART_COUNT; part++) {
            if (this.partOn[part]) {
                this.markAllPending(this.layers[part]);
            }
        }
        this.resized = true;
    }

    @Override
    protected void update(float frameTime) {
        // Parts are only switched here, so a property change takes effect on the next frame.
        this.partWanted[EDGES] = this.screenEdges.tryGetNonNullElse(true);
        this.partWanted[CORNERS] = this.corners.tryGetNonNullElse(true);
        this.partWanted[ELEMENTS] = this.onElements.tryGetNonNullElse(true);

        for (int part = 0; part < PART_COUNT; part++) {
            IceLayer layer = this.layers[part];
            // Turning a part on restarts its clock, heals all knocked ice and marks every pixel
            // pending, so the whole part grows in again from zero.
            if (this.partWanted[part] && !this.partOn[part]) {
                this.clocks[part] = 0.0F;
                Arrays.fill(layer.glaze.knocked, 0.0F);
                Arrays.fill(layer.crystals.knocked, 0.0F);
                this.markAllPending(layer);
            } else if (!this.partWanted[part] && this.partOn[part]) {
                this.partOn[part] = false;
                this.hideAll(part);
            }
            this.partOn[part] = this.partWanted[part];
            // Clocks only run while a part is wanted, so a disabled part's ice does not age.
            if (this.partWanted[part]) {
                this.clocks[part] += frameTime;
            }
        }

        // Element ice must be rebuilt before settling so settle works on the current element
        // layer.
        this.syncElements();

        for (int part = 0; part < PART_COUNT; part++) {
            if (this.partOn[part]) {
                this.layers[part].settle(this.clocks[part], this.repainters[part]);
            }
        }

        this.updateEffects(frameTime);
        // resized only lives for the update right after onResize, so only that syncElements skips
        // birth delays.
        this.resized = false;
    }

    private void markAllPending(@NotNull IceLayer layer) {
        layer.glaze.markAllPending();
        layer.crystals.markAllPending();
    }

    /** Rebuilds the element ice when the surfaces change; elements that were already frozen keep their ice, new ones start growing now. */
    private void syncElements() {
        // Nothing to do while the tracked surfaces are unchanged.
        if (this.surfaces.version() == this.surfacesVersion) return;
        this.surfacesVersion = this.surfaces.version();
        List<int[]> elements = new ArrayList<>();
        for (PixelSurfaces.Surface<Void> surface : this.surfaces.elements()) {
            // Empty surfaces are skipped, so they never get ice or count as neighbours for the gap
            // checks.
            if (surface.width() > 0 && surface.height() > 0) {
                elements.add(new int[] { surface.x(), surface.y(), surface.width(), surface.height() });
            }
        }
        // Sorting by y, then x gives a stable order, so the shared seeded random yields the same
        // shape for each element from one rebuild to the next.
        elements.sort(Comparator.comparingInt((int[] e) -> e[1]).thenComparingInt(e -> e[0]));

        int width = this.getWidth();
        int height = this.getHeight();
        IceLayer grown = new IceLayer(width, height);
        PixelRandom r = new PixelRandom(ELEMENT_SEED);
        for (int[] e : elements) {
            // An element counts as already frozen only if a box with exactly the same position and
            // size existed, so a moved or resized element grows again.
            boolean alreadyFrozen = this.resized || containsBox(this.frozenElements, e);
            // A new element gets the current element clock as its birth delay, so its ice starts
            // at age zero now instead of appearing fully grown.
            grown.setBirthDelay(alreadyFrozen ? 0.0 : this.clocks[ELEMENTS]);
            int above = freeRowsAbove(elements, e);
            int below = freeRowsBelow(elements, e, height);
            FrostShaper.element(grown, r, e[0], e[1], e[2], e[3], above, below);
        }
        // Reset so later users of this layer see no leftover delay.
        grown.setBirthDelay(0.0);
        this.frozenElements.clear();
        this.frozenElements.addAll(elements);
        this.layers[ELEMENTS] = grown;
        // The old element ice is wiped from the canvas; the new layer is painted in as its pending
        // pixels settle.
        this.elementCanvas.clearAll();
        // If the element part is off, nothing is marked; turning it on later marks everything
        // then.
        if (this.partOn[ELEMENTS]) {
            this.markAllPending(grown);
        }
    }

    /**
     * Exact match on all four box values; any difference means a different element.
     */
    private static boolean containsBox(@NotNull List<int[]> boxes, @NotNull int[] box) {
        for (int[] e : boxes) {
            if (e[0] == box[0] && e[1] == box[1] && e[2] == box[2] && e[3] == box[3]) return true;
        }
        return false;
    }

    /** Rows the element's frost may grow upward: half the smallest gap to a horizontally overlapping element above, or 5 if there is none. */
    private static int freeRowsAbove(@NotNull List<int[]> elements, @NotNull int[] box) {
        // -1 means no element found above yet.
        int rows = -1;
        for (int[] other : elements) {
            if (other == box || !overlapsHorizontally(other, box)) continue;
            // Only elements wholly above the box count; touching ones give a gap of 0.
            if (other[1] + other[3] <= box[1]) {
                int gap = box[1] - (other[1] + other[3]);
                if (rows < 0 || gap < rows) rows = gap;
            }
        }
        // Example: an element ending at y=40 above a box starting at y=47 gives gap 7 and
        // ceil(3.5) = 4 rows; gap 0 gives 0.
        return rows < 0 ? 5 : (int) Math.ceil(rows / 2.0);
    }

    /** Rows the element's frost may grow downward: half the smallest gap to a horizontally overlapping element below plus one, or 14 if there is none. */
    private static int freeRowsBelow(@NotNull List<int[]> elements, @NotNull int[] box, int screenHeight) {
        int rows = -1;
        // Bottom edge is exclusive: y plus height.
        int bottom = box[1] + box[3];
        for (int[] other : elements) {
            if (other == box || !overlapsHorizontally(other, box)) continue;
            if (other[1] >= bottom) {
                int gap = other[1] - bottom;
                if (rows < 0 || gap < rows) rows = gap;
            }
        }
        // Example: gap 7 gives 7/2 + 1 = 4 rows; even gap 0 allows 1 row, so frost below never
        // drops to zero.
        return rows < 0 ? 14 : rows / 2 + 1;
    }

    private static boolean overlapsHorizontally(@NotNull int[] a, @NotNull int[] b) {
        // Half-open spans, so elements that only touch side by side do not overlap.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2];
    }

    private void hideAll(int part) {
        IceLayer layer = this.layers[part];
        this.hideAll(part, layer.glaze);
        this.hideAll(part, layer.crystals);
    }

    private void hideAll(int part, @NotNull IceLayer.Pixels pixels) {
        // Pending pixels are cleared first so a later settle does not bring hidden pixels back.
        pixels.clearPending();
        for (int i = 0; i < pixels.count; i++) {
            // Only pixels that were visible are repainted, keeping the work proportional to what
            // was shown.
            if (pixels.shown[i] != IceLayer.HIDDEN) {
                pixels.shown[i] = IceLayer.HIDDEN;
                this.repaintPixel(part, pixels.x[i], pixels.y[i]);
            }
        }
    }

    /** Composites the layers that share this part's canvas at one pixel, all glaze first and the crystals over it. */
    private void repaintPixel(int part, int x, int y) {
        // Element ice has its own canvas, so only the ELEMENTS layer is used; screen pixels blend
        // EDGES and CORNERS, which share one canvas.
        boolean element = part == ELEMENTS;
        int firstScreenLayer = element ? ELEMENTS : 0;
        int lastScreen = element ? ELEMENTS : CORNERS;
        // Row-major pixel key, the same index the layers look up with glazeAt and crystalAt.
        int key = y * this.getWidth() + x;
        // Starts fully transparent, so a pixel with no visible ice clears the canvas there.
        int result = 0;
        for (int l = firstScreenLayer; l <= lastScreen; l++) {
            IceLayer layer = this.layers[l];
            int i = layer.glazeAt(key);
            if (i >= 0 && layer.glaze.shown[i] != IceLayer.HIDDEN) {
                int alpha = FrostArt.GLAZE_ALPHA[layer.glaze.value[i]];
                // Fresh glaze shows at half alpha, e.g. 200 becomes 100.
                if (layer.glaze.shown[i] == IceLayer.FRESH) alpha >>= 1;
                result = PixelMath.blendOver(result, PixelMath.withAlpha(FrostArt.GLAZE, alpha));
            }
        }
        for (int l = firstScreenLayer; l <= lastScreen; l++) {
            IceLayer layer = this.layers[l];
            int i = layer.crystalAt(key);
            if (i >= 0 && layer.crystals.shown[i] != IceLayer.HIDDEN) {
                int tone = layer.crystals.value[i];
                // Fresh crystals flash white before taking their tone; tone 3 is drawn at
                // SHADED_TONE_ALPHA, all others opaque.
                int rgb = layer.crystals.shown[i] == IceLayer.FRESH ? 0xFFFFFF : FrostArt.TONE[tone];
                result = PixelMath.blendOver(result, PixelMath.withAlpha(rgb, tone == 3 ? FrostArt.SHADED_TONE_ALPHA : 255));
            }
        }
        (element ? this.elementCanvas : this.screenCanvas).set(x, y, result);
    }

    /** 0 for no ice, 1 for a glaze pixel, 2 for a crystal; ice that has not grown yet does not count. */
    private int iceAt(int x, int y) {
        // Off-screen points have no ice, which matters because crack points can leave the screen.
        if (x < 0 || y < 0 || x >= this.getWidth() || y >= this.getHeight()) return 0;
        int key = y * this.getWidth() + x;
        int found = 0;
        for (int part = 0; part < PART_COUNT; part++) {
            if (!this.partOn[part]) continue;
            IceLayer layer = this.layers[part];
            int i = layer.crystalAt(key);
            // A negative age means the pixel is not born yet; any grown crystal wins at once,
            // while glaze only sets 1 and the other parts are still searched for a crystal.
            if (i >= 0 && layer.crystals.age(i, this.clocks[part]) >= 0.0F) return 2;
            i = layer.glazeAt(key);
            if (i >= 0 && layer.glaze.age(i, this.clocks[part]) >= 0.0F) found = 1;
        }
        return found;
    }

    @Override
    protected void onClick(float mouseX, float mouseY, boolean leftMouseButton) {
        // A null edge layer means onResize has not run yet, so there is no ice to hit.
        if (!leftMouseButton || this.layers[EDGES] == null) return;
        int cx = Math.round(mouseX);
        int cy = Math.round(mouseY);
        // variation gives each blow its own noise offset, so no two holes have the same outline.
        double radius = BLOW_RADIUS;
        float variation = this.random.next() * 9.0F;
        int knocked = 0;
        boolean onElement = false;
        // The scan box reaches 4 pixels past BLOW_RADIUS and is clamped to the screen; pixels
        // outside it are never knocked.
        int scan = BLOW_RADIUS + 4;
        for (int y = Math.max(0, cy - scan); y <= Math.min(this.getHeight() - 1, cy + scan); y++) {
            for (int x = Math.max(0, cx - scan); x <= Math.min(this.getWidth() - 1, cx + scan); x++) {
                int dx = x - cx;
                int dy = y - cy;
                double distance = Math.hypot(dx, dy);
                // A noisy disc, so a blow cuts a ragged hole rather than a perfect circle.
                double angle = Math.atan2(dy, dx);
                double base = 0.72 + 0.4 * PixelMath.valueNoise((float) (angle * 2.2 + variation), variation)
                        + 0.14 * PixelMath.tri((float) (angle * 9.0 + variation));
                // Each pixel is kept only if it lies inside the noisy reach at its own angle.
                double reach = radius * base;
                if (distance >= reach) continue;
                int key = y * this.getWidth() + x;
                // A single pixel can be knocked in every enabled part, and each knock counts
                // separately.
                for (int part = 0; part < PART_COUNT; part++) {
                    if (!this.partOn[part]) continue;
                    IceLayer layer = this.layers[part];
                    float clock = this.clocks[part];
                    // Crystals throw chips far more often than glaze, 0.45 versus 0.07.
                    if (this.knock(layer.crystals, layer.crystalAt(key), clock, distance, reach, dx, dy, x, y, 0.45F, part)) {
                        knocked++;
                        if (part == ELEMENTS) onElement = true;
                    }
                    if (this.knock(layer.glaze, layer.glazeAt(key), clock, distance, reach, dx, dy, x, y, 0.07F, part)) {
                        knocked++;
                        if (part == ELEMENTS) onElement = true;
                    }
                }
            }
        }
        // A click that hits no ice leaves no flash and no cracks.
        if (knocked == 0) return;

        this.flashShown = true;
        this.flashX = cx;
        this.flashY = cy;
        this.flashAge = 0.0F;
        // Effects follow the element canvas if any element pixel was hit, otherwise the screen
        // canvas.
        this.flashOnElement = onElement;

        // One random base direction per blow; each crack adds 3 per index plus a jitter of -1..1,
        // so the six cracks fan out.
        int direction = this.random.rangeInt(0, 15);
        for (int i = 0; i < CRACKS_PER_BLOW; i++) {
            // When the pool is full the crack in slot 0 is evicted to make room.
            if (this.crackCount == MAX_CRACKS) this.removeCrack(0);
            int slot = this.crackCount++;
            int drift = direction + i * 3 + this.random.rangeInt(-1, 1);
            // Example: a random value of 0.5 gives round(15 * 1.6) = 24 steps; the cap keeps the
            // points within the slot's buffer.
            int steps = Math.min(MAX_CRACK_LENGTH, (int) Math.round(radius * (1.25 + this.random.next() * 0.7)));
            // Every crack starts at the click and walks outward from there.
            this.walker.reset(cx, cy);
            int[] points = this.crackPoints[slot];
            for (int j = 0; j < steps; j++) {
                FrostArt.step(this.walker, drift);
                points[j * 2] = this.walker.x;
                points[j * 2 + 1] = this.walker.y;
            }
            this.crackLength[slot] = steps;
            this.crackAge[slot] = 0.0F;
            this.crackOnElement[slot] = onElement;
        }
    }

    /** Knocks one ice pixel and, by chance, throws a chip from it. Returns whether the pixel was knocked. */
    private boolean knock(@NotNull IceLayer.Pixels pixels, int index, float clock, double distance, double reach,
                          int dx, int dy, int x, int y, float chipChance, int part) {
        // Returns early when the layer refuses the knock, e.g. no pixel at that index or one
        // already knocked, as IceLayer.knock decides; no chip then.
        if (!pixels.knock(index, clock, distance, reach)) return false;
        // A full chip pool only stops new chips; the ice is still knocked.
        if (this.chipCount < MAX_CHIPS && this.random.next() < chipChance) {
            int slot = this.chipCount++;
            float speed = this.random.range(25.0F, 80.0F);
            // The centre pixel has distance 0; using 1 avoids division by zero, and dx and dy are
            // 0 there anyway.
            float dist = distance > 0.0 ? (float) distance : 1.0F;
            this.chipX[slot] = x;
            this.chipY[slot] = y;
            // Chips fly outward along the pixel's direction from the click, with sideways jitter.
            this.chipVelocityX[slot] = dx / dist * speed + this.random.range(-14.0F, 14.0F);
            // Screen y grows downward, so subtracting gives an upward kick that gravity in
            // updateEffects later pulls back.
            this.chipVelocityY[slot] = dy / dist * speed - this.random.range(15.0F, 55.0F);
            this.chipAge[slot] = 0.0F;
            this.chipLife[slot] = this.random.range(0.5F, 1.05F);
            // Crystal chips keep the crystal's tone; glaze chips use tone 2.
            this.chipTone[slot] = pixels == this.layers[part].crystals ? pixels.value[index] : 2;
            // Two separate draws: 10% chunks, then 30% of the rest (27% overall) two-pixel chips,
            // the remaining 63% single dots.
            this.chipSize[slot] = (byte) (this.random.next() < 0.1F ? 2 : this.random.next() < 0.3F ? 1 : 0);
            this.chipTumble[slot] = this.random.range(0.0F, 9.0F);
            this.chipOnElement[slot] = part == ELEMENTS;
        }
        return true;
    }

    private void updateEffects(float frameTime) {
        // Walking backwards means a swap-remove only moves an already updated chip into slot i, so
        // no chip is skipped or updated twice.
        for (int i = this.chipCount - 1; i >= 0; i--) {
            this.chipAge[i] += frameTime;
            // Gravity of 190 pixels per second squared, applied before the position step.
            this.chipVelocityY[i] += 190.0F * frameTime;
            this.chipX[i] += this.chipVelocityX[i] * frameTime;
            this.chipY[i] += this.chipVelocityY[i] * frameTime;
            // Chips die at the end of their life or once they fall more than 2 pixels below the
            // screen.
            if (this.chipAge[i] > this.chipLife[i] || this.chipY[i] > this.getHeight() + 2) {
                this.removeChip(i);
            }
        }
        for (int i = this.crackCount - 1; i >= 0; i--) {
            this.crackAge[i] += frameTime;
            if (this.crackAge[i] > CRACK_LIFE) this.removeCrack(i);
        }
        if (this.flashShown && (this.flashAge += frameTime) > FLASH_LIFE) this.flashShown = false;
        if (this.glintShown && (this.glintAge += frameTime) > GLINT_LIFE) this.glintShown = false;

        // A pick happens every 0.25–0.7 s even if it ends up showing nothing.
        this.nextGlint -= frameTime;
        if (this.nextGlint <= 0.0F) {
            this.nextGlint = this.random.range(0.25F, 0.7F);
            this.pickGlint();
        }
    }

    /** Picks a random crystal across all layers; it glints only if its part is on, it is bright and it is fully grown. */
    private void pickGlint() {
        int total = 0;
        // Crystals of disabled parts are counted too, so picks landing on them show no glint that
        // round.
        for (IceLayer layer : this.layers) total += layer.crystals.count;
        if (total == 0) return;
        int pick = this.random.index(total);
        for (int part = 0; part < PART_COUNT; part++) {
            IceLayer.Pixels crystals = this.layers[part].crystals;
            // Maps the flat pick into one layer by subtracting earlier layers' counts.
            if (pick >= crystals.count) {
                pick -= crystals.count;
                continue;
            }
            // Only tones 0 and 1 glint, and only on crystals older than one second; otherwise the
            // pick is dropped rather than retried.
            if (this.partOn[part] && crystals.value[pick] < 2 && crystals.age(pick, this.clocks[part]) > 1.0F) {
                this.glintShown = true;
                this.glintX = crystals.x[pick];
                this.glintY = crystals.y[pick];
                this.glintPart = part;
                this.glintAge = 0.0F;
            }
            return;
        }
    }

    private void removeChip(int slot) {
        // Swap-remove: the last chip moves into the freed slot, so chip order is not kept.
        int last = --this.chipCount;
        this.chipX[slot] = this.chipX[last];
        this.chipY[slot] = this.chipY[last];
        this.chipVelocityX[slot] = this.chipVelocityX[last];
        this.chipVelocityY[slot] = this.chipVelocityY[last];
        this.chipAge[slot] = this.chipAge[last];
        this.chipLife[slot] = this.chipLife[last];
        this.chipTumble[slot] = this.chipTumble[last];
        this.chipTone[slot] = this.chipTone[last];
        this.chipSize[slot] = this.chipSize[last];
        this.chipOnElement[slot] = this.chipOnElement[last];
    }

    private void removeCrack(int slot) {
        int last = --this.crackCount;
        // Point buffers are swapped, not copied, so each slot keeps its own full-size buffer and
        // none is shared.
        int[] reclaimed = this.crackPoints[slot];
        this.crackPoints[slot] = this.crackPoints[last];
        this.crackPoints[last] = reclaimed;
        this.crackLength[slot] = this.crackLength[last];
        this.crackAge[slot] = this.crackAge[last];
        this.crackOnElement[slot] = this.crackOnElement[last];
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        // Element ice and its effects are drawn in the element pass, the screen ice and its
        // effects in the front pass.
        this.elementCanvas.draw(graphics);
        this.drawEffects(graphics, true);
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        this.screenCanvas.draw(graphics);
        this.drawEffects(graphics, false);
    }

    /** Draws the glint, cracks, chips and flash that belong to either the element canvas or the screen canvas. */
    private void drawEffects(@NotNull PixelGraphics graphics, boolean element) {
        // The glint is drawn only in the pass of its own part and only while that part is still
        // on.
        if (this.glintShown && (this.glintPart == ELEMENTS) == element && this.partOn[this.glintPart]) {
            // Between 0.1 and 0.3 s the glint grows into a star; it is a single dot before and
            // after.
            boolean star = this.glintAge > 0.1F && this.glintAge < 0.3F;
            if (star) {
                graphics.sprite(GLINT_STAR, GLINT_PALETTE, this.glintX - 1, this.glintY - 1);
            } else {
                graphics.sprite(GLINT_DOT, GLINT_PALETTE, this.glintX, this.glintY);
            }
        }

        for (int i = 0; i < this.crackCount; i++) {
            if (this.crackOnElement[i] != element) continue;
            float progress = this.crackAge[i];
            // Crack alpha fades in steps by age: 255 under 0.15 s, 190 under 0.5 s, then 100 until
            // CRACK_LIFE.
            int alpha = progress < 0.15F ? 255 : progress < 0.5F ? 190 : 100;
            int[] points = this.crackPoints[i];
            int length = this.crackLength[i];
            for (int j = 0; j < length; j++) {
                int x = points[j * 2];
                int y = points[j * 2 + 1];
                // Cracks are only drawn where there is ice.
                int ice = this.iceAt(x, y);
                if (ice != 0) {
                    // Crack pixels are CRACK_ON_CRYSTAL over crystals and white over glaze.
                    graphics.pixel(x, y, PixelMath.withAlpha(ice > 1 ? FrostArt.CRACK_ON_CRYSTAL : 0xFFFFFF, alpha));
                }
            }
        }

        for (int i = 0; i < this.chipCount; i++) {
            if (this.chipOnElement[i] != element) continue;
            // Chips dim to alpha 140 for the last 30% of their life.
            int alpha = this.chipAge[i] > this.chipLife[i] * 0.7F ? 140 : 255;
            PixelSprite sprite = switch (this.chipSize[i]) {
                case 2 -> CHIP_CHUNK;
                // Two-pixel chips tumble by switching between flat and tall about 12 times a
                // second, with a per-chip phase from chipTumble.
                case 1 -> (PixelMath.floor(this.chipAge[i] * 12.0F + this.chipTumble[i]) & 1) != 0 ? CHIP_FLAT : CHIP_TALL;
                default -> CHIP_DOT;
            };
            graphics.sprite(sprite, CHIP_PALETTES[this.chipTone[i]], PixelMath.floor(this.chipX[i]), PixelMath.floor(this.chipY[i]),
                    false, false, 1, PixelMath.withAlpha(0xFFFFFF, alpha));
        }

        if (this.flashShown && this.flashOnElement == element) {
            // For its first 0.06 s the flash is the small 5x5 cross, offset by 2 to centre it.
            if (this.flashAge >= 0.06F) {
                graphics.sprite(FLASH_FAR, FLASH_PALETTE, this.flashX - 5, this.flashY - 5);
            } else {
                graphics.sprite(FLASH_NEAR, FLASH_PALETTE, this.flashX - 2, this.flashY - 2);
            }
        }
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        // Both canvases give up their textures once the screen closes.
        super.onCloseScreen(closedScreen, newScreen);
        this.screenCanvas.releaseTextures();
        this.elementCanvas.releaseTextures();
    }

}
