/*
 * Paints sunbeams falling from a sun placed beyond one side of the screen, with an optional glow
 * around the sun, drifting dust and lit rims with brief glints on the screen's elements. Each
 * frame, update syncs the palette, places the sun and keeps a SunbeamsRig in step with the sun,
 * the screen size and the element boxes. The rig is built on a worker thread and taken over once
 * the build is done. The light canvas is then repainted in rolling bands of rows, and the rim
 * canvas only where rim levels changed. drawFront draws the light and dust, and drawElement draws
 * the rims and glints.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.CollisionAreaBounds;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sunbeams falling into the screen from one of its sides, with an optional glow around the sun, floating dust
 * and lit rims on the elements of the screen.
 */
public class SunbeamsDecorationOverlay extends PixelDecorationOverlay<SunbeamsDecorationOverlay> {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The stage the rig and these numbers are tuned for. */
    private static final float STAGE_DIAGONAL = (float) Math.hypot(480, 270);
    /** The distance of the sun, as a fraction of the screen diagonal. */
    private static final float SUN_DISTANCE = 0.343F;
    /** The radius of the glow around the sun on the stage. */
    private static final float STAGE_GLOW_RADIUS = 330F;
    /** The strength of the glow around the sun. */
    private static final float GLOW_STRENGTH = 0.75F;
    /** How many screen heights of rows get repainted per second on screens up to the stage size. */
    private static final float REPAINT_RATE = 20F;
    /** At least how fast the light gets repainted, however big the screen gets. */
    private static final float MIN_REPAINT_RATE = 10F;
    /** The minimum time between two rebuilds of the shadows of the elements. */
    private static final float SHADE_REBUILD_INTERVAL = 0.25F;
    /**
     * Seconds a glint lives; drawElement splits this life into rising, peak and fading sprites.
     */
    private static final float GLINT_LIFE = 0.55F;
    /**
     * Sizes the three parallel glint arrays; no glint is spawned once this many are alive.
     */
    private static final int MAX_GLINTS = 4;
    /**
     * Bounds both the editor input of sun_angle and the clamp in update, so a stored value outside
     * the range is still pulled back in.
     */
    public static final int MIN_ANGLE = -80;
    public static final int MAX_ANGLE = 80;

    public final Property<SunbeamsSide> sunSide = this.putProperty(Property.enumProperty("sun_side", SunbeamsSide.TOP, "fancymenu.decoration_overlays.sunbeams.sun_side", SunbeamsSide::getLocalizationKey));
    /**
     * Defaults to -50 and is clamped to MIN_ANGLE..MAX_ANGLE again on every update.
     */
    public final Property.IntegerProperty sunAngle = this.putProperty(Property.integerProperty("sun_angle", -50, "fancymenu.decoration_overlays.sunbeams.sun_angle", Property.NumericInputBehavior.builder().rangeInput(MIN_ANGLE, MAX_ANGLE).step(5).build()));
    public final Property.ColorProperty sunColor = this.putProperty(Property.hexColorProperty("sun_color", "#FFE9A6", true, "fancymenu.decoration_overlays.sunbeams.sun_color"));
    /**
     * Taken as a percentage: update clamps it to 10..200 and divides by 100, so 150 becomes an
     * intensity of 1.5.
     */
    public final Property.IntegerProperty sunIntensity = this.putProperty(Property.integerProperty("sun_intensity", 100, "fancymenu.decoration_overlays.sunbeams.sun_intensity", Property.NumericInputBehavior.builder().rangeInput(10, 200).step(10).build()));
    public final Property<Boolean> sunGlow = this.putProperty(Property.booleanProperty("sun_glow", true, "fancymenu.decoration_overlays.sunbeams.sun_glow"));
    public final Property<Boolean> dust = this.putProperty(Property.booleanProperty("dust", true, "fancymenu.decoration_overlays.sunbeams.dust"));
    public final Property<Boolean> hitElements = this.putProperty(Property.booleanProperty("hit_elements", true, "fancymenu.decoration_overlays.sunbeams.hit_elements"));

    /**
     * Covers the whole screen; repaintLight skips painting until its pixel count matches the rig's
     * width times height.
     */
    private final PixelCanvas lightCanvas = this.createScreenCanvas("sunbeams");
    /**
     * Sized in takeRig to the bounds of the rim only, and placed at the rim's left and top corner
     * when drawn.
     */
    private final PixelCanvas rimCanvas = new PixelCanvas("sunbeams_rim");

    private final SunbeamsRays rays = new SunbeamsRays();
    private final SunbeamsDust motes = new SunbeamsDust();

    /**
     * Reused on every update as the output of placeSun, with x at index 0 and y at index 1.
     */
    private final float[] sunPosition = new float[2];

    /**
     * Null before the first build finishes and again after each resize; while null, neither draw
     * method draws anything.
     */
    @Nullable
    private SunbeamsRig rig = null;
    /**
     * The build running on a worker thread; syncRig starts no second build while this one is
     * unfinished.
     */
    @Nullable
    private CompletableFuture<SunbeamsRig> building = null;
    /**
     * Set when a build throws, and blocks every further build until the next resize clears it.
     */
    private boolean buildFailed = false;

    /**
     * One byte per screen pixel, passed to rays.paint and read by motes.draw; reallocated on each
     * resize.
     */
    @NotNull
    private byte[] levels = new byte[0];
    /**
     * One stepped light level per rim pixel; -1 is never a real level, so it makes repaintRim
     * treat every pixel as changed.
     */
    @NotNull
    private byte[] rimLevels = new byte[0];

    @NotNull
    private SunbeamsPalette palette = SunbeamsPalette.NATURAL;
    /**
     * The last* fields hold the previous update's settings; a change in any of them forces a full
     * repaint.
     */
    @Nullable
    private String lastColorHex = null;
    private boolean lastHitElements = true;
    private boolean lastGlow = true;
    private int lastIntensity = 100;

    /**
     * Starts far in the past so that the first shade rebuild is not held back by
     * SHADE_REBUILD_INTERVAL.
     */
    private float shadeStartedAt = -Float.MAX_VALUE;

    private boolean repaintAll = true;
    /**
     * Next row of the rolling repaint; repaintCarry keeps the fractional rows left over between
     * frames.
     */
    private int repaintRow = 0;
    private float repaintCarry = 0;

    /**
     * glintX, glintY and glintAge run in parallel; only the first glintCount entries are live.
     */
    private final float[] glintX = new float[MAX_GLINTS];
    private final float[] glintY = new float[MAX_GLINTS];
    private final float[] glintAge = new float[MAX_GLINTS];
    private int glintCount = 0;
    /**
     * Seconds until the next attempt to spawn a glint, so the first attempt comes after one
     * second.
     */
    private float nextGlint = 1F;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {

        // Four entries for the sun itself, then a separator, then the three on/off toggles.
        this.sunSide.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.WB_SUNNY).setTooltipSupplier((menu1, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.sunbeams.sun_side.desc")));
        this.sunAngle.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.ROTATE_RIGHT).setTooltipSupplier((menu1, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.sunbeams.sun_angle.desc")));
        this.sunColor.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.PALETTE).setTooltipSupplier((menu1, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.sunbeams.sun_color.desc")));
        this.sunIntensity.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.BRIGHTNESS_HIGH).setTooltipSupplier((menu1, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.sunbeams.sun_intensity.desc")));

        menu.addSeparatorEntry("separator_before_sunbeams_toggles");

        this.sunGlow.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.FLARE).setTooltipSupplier((menu1, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.sunbeams.sun_glow.desc")));
        this.dust.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.GRAIN).setTooltipSupplier((menu1, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.sunbeams.dust.desc")));
        this.hitElements.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.SHADOW).setTooltipSupplier((menu1, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.sunbeams.hit_elements.desc")));

    }

    @Override
    protected void onResize(int width, int height) {

        this.motes.setup(width, height, this.random);

        // The level buffer must match the new pixel count before rays.paint and motes.draw use it
        // again.
        this.levels = new byte[width * height];

        // A build still running for the old size is dropped by the size check in syncRig once it
        // finishes.
        this.rig = null; // The light and the shadows of the elements get built anew for the size of the screen
        this.buildFailed = false;

    }

    @Override
    protected void update(float deltaSeconds) {

        int width = this.getWidth();
        int height = this.getHeight();
        // A zero-sized screen has nothing to light; this also keeps the divisions and modulo by
        // height away from zero.
        if ((width <= 0) || (height <= 0)) return;

        float diagonal = (float) Math.hypot(width, height);
        // A 960x540 screen has twice the stage diagonal, so scale is 2 and the glow radius grows
        // to 660.
        float scale = diagonal / STAGE_DIAGONAL;

        boolean hit = this.hitElements.tryGetNonNullElse(true);
        boolean glow = this.sunGlow.tryGetNonNullElse(true);
        int intensityPercent = Math.max(10, Math.min(200, this.sunIntensity.getInteger()));
        float intensity = intensityPercent / 100F;

        this.syncPalette();
        // These settings change the stored pixels everywhere, so a change paints the whole screen
        // at once instead of waiting for the rolling bands.
        if ((hit != this.lastHitElements) || (glow != this.lastGlow) || (intensityPercent != this.lastIntensity)) {
            this.repaintAll = true;
        }
        this.lastHitElements = hit;
        this.lastGlow = glow;
        this.lastIntensity = intensityPercent;

        // Place the sun from its side and angle
        int angle = Math.max(MIN_ANGLE, Math.min(MAX_ANGLE, this.sunAngle.getInteger()));
        float[] sun = this.sunPosition;
        // The sun sits SUN_DISTANCE of the diagonal away; on a 480x270 screen that is about 0.343
        // × 550.7 ≈ 189 pixels.
        SunbeamsRig.placeSun(this.sunSide.tryGetNonNullElse(SunbeamsSide.TOP), angle, width, height, SUN_DISTANCE * diagonal, sun);

        this.syncRig(sun[0], sun[1], width, height, hit, scale);

        SunbeamsRig currentRig = this.rig;
        // Nothing is animated or painted until the first rig exists.
        if (currentRig == null) return;

        this.rays.update(deltaSeconds, this.getTime(), currentRig, scale, intensity, this.random);
        // With the glow off the strength is set to 0 instead of being skipped, so an earlier glow
        // does not linger on the rig.
        currentRig.setGlow((glow ? (GLOW_STRENGTH * intensity) : 0F), STAGE_GLOW_RADIUS * scale);

        this.repaintLight(currentRig, deltaSeconds, hit);
        if (hit) {
            this.repaintRim(currentRig);
            this.updateGlints(currentRig, deltaSeconds);
        } else {
            // Glints are dropped while elements are not lit, so old ones do not reappear when the
            // toggle comes back on.
            this.glintCount = 0;
        }

        if (this.dust.tryGetNonNullElse(true)) {
            this.motes.update(deltaSeconds, this.pointer, width, height);
        }

    }

    private void syncPalette() {

        String hex = this.sunColor.getHex();
        // The palette is rebuilt only when the hex string changes, not on every frame.
        if (Objects.equals(hex, this.lastColorHex)) return;

        this.lastColorHex = hex;
        this.palette = SunbeamsPalette.of(this.sunColor.getDrawable().getColorInt());
        this.repaintAll = true;
        // Every rim pixel must be recolored with the new palette, so all levels are marked
        // unknown.
        Arrays.fill(this.rimLevels, (byte) -1);

    }

    private void syncRig(float sunX, float sunY, int width, int height, boolean hit, float scale) {

        CompletableFuture<SunbeamsRig> pending = this.building;
        if (pending != null) {
            // Only one build runs at a time; an unfinished build keeps the current rig in use.
            if (!pending.isDone()) return;
            this.building = null;
            try {
                SunbeamsRig built = pending.join();
                // A rig built for a screen size that has since changed is thrown away, and a new
                // one gets built below.
                if ((built.width == width) && (built.height == height)) {
                    this.takeRig(built, scale);
                }
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to build the light of the Sunbeams overlay!", ex);
                this.buildFailed = true;
            }
        }
        if (this.buildFailed) return;

        SunbeamsRig current = this.rig;
        boolean newSun = (current == null) || !current.matches(sunX, sunY, width, height);
        // A shade-only rebuild needs the same sun, lit elements whose boxes differ from the rig's,
        // and at least 0.25 s since the last build began, which throttles rebuilds while elements
        // move.
        boolean newShade = !newSun && hit && !current.hasShadeFor(this.getElementBoxes()) && ((this.getTime() - this.shadeStartedAt) >= SHADE_REBUILD_INTERVAL);
        if (!newSun && !newShade) return;

        // Copied for the worker thread
        List<CollisionAreaBounds> boxes = hit ? List.copyOf(this.getElementBoxes()) : List.of();

        // A moved sun needs a whole new rig; changed elements only need a new shade on a copy of the current one.
        // Both get built on a worker thread.
        if (newSun) {
            this.building = CompletableFuture.supplyAsync(() -> {
                SunbeamsRig built = new SunbeamsRig(sunX, sunY, width, height);
                if (hit) built.buildShade(boxes);
                return built;
            });
        } else {
            this.building = CompletableFuture.supplyAsync(() -> {
                // Works on a copy so that the current rig keeps drawing until the new one is
                // taken.
                SunbeamsRig built = new SunbeamsRig(current);
                built.buildShade(boxes);
                return built;
            });
        }

        // Marks when this build began, for the throttle on shade rebuilds.
        this.shadeStartedAt = this.getTime();

    }

    private void takeRig(@NotNull SunbeamsRig built, float scale) {

        SunbeamsRig old = this.rig;
        this.rig = built;

        // The rays are only set up again when the number of bins changes, so their animation
        // carries on across shade-only rebuilds.
        if ((old == null) || (old.bins != built.bins)) {
            this.rays.setup(built.fanWidth, scale, this.random);
        }

        // The rim canvas only covers the bounds of the rim
        this.rimCanvas.resize(built.rimRight - built.rimLeft, built.rimBottom - built.rimTop);

        // Every rim pixel starts as unknown, so the first repaintRim draws the whole rim.
        this.rimLevels = new byte[built.rimCount];
        Arrays.fill(this.rimLevels, (byte) -1);
        this.glintCount = 0;

        // The new rig may light pixels differently everywhere, so the whole screen is repainted.
        this.repaintAll = true;

    }

    private void repaintLight(@NotNull SunbeamsRig current, float deltaSeconds, boolean shaded) {

        int width = current.width;
        int height = current.height;

        int[] pixels = this.lightCanvas.pixels();
        // A rig taken right after a resize can be one frame ahead of the canvas.
        if (pixels.length != (width * height)) return; // The canvas has not been resized for the rig yet
        int[] colors = this.palette.light;

        if (this.repaintAll) {
            this.repaintAll = false;
            this.repaintRow = 0;
            this.repaintCarry = 0;
            this.rays.paint(current, 0, width * height, shaded, this.levels, pixels, colors);
            this.lightCanvas.markAllDirty();
            return;
        }

        // Bigger screens repaint a smaller share of their rows per second, down to the minimum rate
        float area = (width * height) / 129600F; // relative to the size the pace is tuned for
        float rate = (area <= 1F) ? REPAINT_RATE : Math.max(MIN_REPAINT_RATE, REPAINT_RATE / (float) Math.sqrt(area));
        // At 60 fps with 270 rows and a rate of 20, this adds 90 rows; fractions stay in the carry
        // for the next frame.
        this.repaintCarry += deltaSeconds * height * rate;
        // Capped at one full screen, so a long frame never paints a row twice.
        int rows = Math.min(height, (int) this.repaintCarry);
        this.repaintCarry -= rows;

        // Paint the next bands of rows, wrapping around at the bottom of the screen
        while (rows > 0) {
            // With repaintRow 250, height 270 and 90 rows, the first band paints 20 rows to the
            // bottom, and the next wraps to row 0 and paints 70.
            int band = Math.min(rows, height - this.repaintRow);
            this.rays.paint(current, this.repaintRow * width, (this.repaintRow + band) * width, shaded, this.levels, pixels, colors);
            this.lightCanvas.markDirty(0, this.repaintRow, width, band);
            this.repaintRow = (this.repaintRow + band) % height;
            rows -= band;
        }

    }

    private void repaintRim(@NotNull SunbeamsRig current) {

        int rim = current.rimCount;
        // Also skips the frame between a new rig and its matching rimLevels array.
        if ((rim == 0) || (this.rimLevels.length != rim)) return;
        int left = current.rimLeft;
        int top = current.rimTop;

        // Find the bounds of all rim pixels whose light level changed
        int changedLeft = Integer.MAX_VALUE;
        int changedTop = Integer.MAX_VALUE;
        int changedRight = Integer.MIN_VALUE;
        int changedBottom = Integer.MIN_VALUE;
        for (int k = 0; k < rim; k++) {
            byte level = (byte) SunbeamsRays.step(this.rays.lightAt(current, current.rimIndex[k]));
            if (level != this.rimLevels[k]) {
                this.rimLevels[k] = level;
                changedLeft = Math.min(changedLeft, Math.min(current.rimX[k], current.rimBevelX[k]));
                changedTop = Math.min(changedTop, Math.min(current.rimY[k], current.rimBevelY[k]));
                changedRight = Math.max(changedRight, Math.max(current.rimX[k], current.rimBevelX[k]));
                changedBottom = Math.max(changedBottom, Math.max(current.rimY[k], current.rimBevelY[k]));
            }
        }
        // If no level changed, the box keeps its start values and nothing is redrawn.
        if (changedRight < changedLeft) return;

        PixelCanvas canvas = this.rimCanvas;
        int[] pixels = canvas.pixels();
        int stride = canvas.width();
        if (pixels.length != (stride * canvas.height())) return;
        // The whole canvas is cleared and every lit rim pixel is drawn again, but only the changed
        // box is marked dirty for upload.
        Arrays.fill(pixels, 0);
        for (int k = 0; k < rim; k++) {
            int level = this.rimLevels[k];
            // Levels of 0 and the unknown -1 draw nothing.
            if (level <= 0) continue;
            int i = ((current.rimY[k] - top) * stride) + (current.rimX[k] - left);
            pixels[i] = PixelMath.blendOver(pixels[i], this.palette.rim[level]);
            int b = ((current.rimBevelY[k] - top) * stride) + (current.rimBevelX[k] - left);
            pixels[b] = PixelMath.blendOver(pixels[b], this.palette.rimBevel[level]);
        }
        // The bounds are inclusive, hence the +1 on width and height.
        canvas.markDirty(changedLeft - left, changedTop - top, changedRight - changedLeft + 1, changedBottom - changedTop + 1);

    }

    private void updateGlints(@NotNull SunbeamsRig current, float deltaSeconds) {

        // Ages every glint and compacts the survivors to the front of the arrays, keeping their
        // order.
        int kept = 0;
        for (int i = 0; i < this.glintCount; i++) {
            this.glintAge[i] += deltaSeconds;
            if (this.glintAge[i] >= GLINT_LIFE) continue;
            this.glintX[kept] = this.glintX[i];
            this.glintY[kept] = this.glintY[i];
            this.glintAge[kept] = this.glintAge[i];
            kept++;
        }
        this.glintCount = kept;

        this.nextGlint -= deltaSeconds;
        if (this.nextGlint > 0F) return;
        // Spawn attempts come at random gaps of 0.5 to 1.5 seconds.
        this.nextGlint = this.random.range(0.5F, 1.5F);

        if ((current.rimCount != 0) && (this.rimLevels.length == current.rimCount) && (this.glintCount < MAX_GLINTS)) {
            // Search a few times for a lit bin
            for (int attempt = 0; attempt < 8; attempt++) {
                // At most eight random rim pixels are tried, and only one with level 2 or more
                // takes a glint; if all eight fail, this round spawns nothing.
                int k = this.random.index(current.rimCount);
                if (this.rimLevels[k] < 2) continue;
                this.glintX[this.glintCount] = current.rimX[k];
                this.glintY[this.glintCount] = current.rimY[k];
                this.glintAge[this.glintCount] = 0F;
                this.glintCount++;
                break;
            }
        }

    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {

        SunbeamsRig current = this.rig;
        // Rims and glints are drawn only while elements are lit and the rig has rim pixels.
        if ((current == null) || !this.hitElements.tryGetNonNullElse(true) || (current.rimCount == 0)) return;

        graphics.canvas(this.rimCanvas, current.rimLeft, current.rimTop);
        for (int i = 0; i < this.glintCount; i++) {
            // Rise, peak, fade
            float u = this.glintAge[i] / GLINT_LIFE;
            // A glint aged 0.275 s is at u = 0.5 and gets the peak sprite 2; below 0.2 or from 0.8
            // on it uses sprite 0, and in between sprite 1.
            PixelSprite glint = SunbeamsDust.GLINTS[(u < 0.2F || u >= 0.8F) ? 0 : (u < 0.4F || u >= 0.6F) ? 1 : 2];
            // Halving the sprite size centers the glint on its rim pixel.
            graphics.sprite(glint, this.palette.glint, (int) this.glintX[i] - (glint.width() >> 1), (int) this.glintY[i] - (glint.height() >> 1));
        }

    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {

        if (this.rig == null) return;

        // The light canvas spans the screen and is drawn at its origin, then the dust is drawn
        // over it, using the light levels of the same frame.
        graphics.canvas(this.lightCanvas, 0, 0);
        if (this.dust.tryGetNonNullElse(true)) {
            this.motes.draw(graphics, this.levels, this.getWidth(), this.palette);
        }

    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {

        super.onCloseScreen(closedScreen, newScreen);

        // Free the texture of the rim canvas
        this.rimCanvas.releaseTexture();

    }

}
