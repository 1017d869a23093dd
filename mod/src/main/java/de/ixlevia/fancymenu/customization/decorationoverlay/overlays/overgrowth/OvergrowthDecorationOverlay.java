package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.CanvasPainter;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.TiledCanvas;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A decoration overlay that grows vines along the left and right screen edges, onto UI elements and as grass
 * along the bottom edge, optionally with flowers. The vines and grass paint into front canvases, the element
 * growth into the element canvas.
 */
public class OvergrowthDecorationOverlay extends PixelDecorationOverlay<OvergrowthDecorationOverlay> {

    /** Speed multiplier for all growth clocks. */
    private static final float CLOCK_SPEED = 1.25F;

    // Fixed seeds, so the side creepers look the same after every resize.
    private static final int CREEPER_SEED = 606;
    /**
     * Each side gets its own spare seed. It is passed to CreeperGrower.grow together with the
     * shared creeper random.
     */
    private static final int LEFT_SPARE_SEED = 5353;
    private static final int RIGHT_SPARE_SEED = 7171;

    // Fixed seeds for the grassy floor.
    private static final int GROUND_SEED = 607;
    /**
     * Spare seed for the ground, passed to GrassBed.build together with its own random.
     */
    private static final int GROUND_SPARE_SEED = 808;

    private static final String KEY = "fancymenu.decoration_overlays.overgrowth.";

    public final Property<Boolean> grass = putProperty(Property.booleanProperty("grass", true, KEY + "grass"));
    public final Property<Boolean> leftVines = putProperty(Property.booleanProperty("left_vines", true, KEY + "left_vines"));
    public final Property<Boolean> rightVines = putProperty(Property.booleanProperty("right_vines", true, KEY + "right_vines"));
    public final Property<Boolean> onElements = putProperty(Property.booleanProperty("on_elements", true, KEY + "on_elements"));
    public final Property<Boolean> flowersOnVines = putProperty(Property.booleanProperty("flowers_on_vines", true, KEY + "flowers_on_vines"));
    public final Property<Boolean> flowersOnElements = putProperty(Property.booleanProperty("flowers_on_elements", true, KEY + "flowers_on_elements"));
    public final Property<Boolean> flowersInGrass = putProperty(Property.booleanProperty("flowers_in_grass", true, KEY + "flowers_in_grass"));

    /**
     * Default amount is 25. In update the flower chance is getFactor() / 3, so a factor of 0.75
     * gives a chance of 0.25.
     */
    public final DecorationOverlayOptions.Amount flowerAmount = new DecorationOverlayOptions.Amount(this, "flower_amount", 25, KEY + "flower_amount", KEY + "flower_amount.desc");

    // Vines, element growth and grass each paint into their own canvas.
    private final TiledCanvas creeperCanvas = new TiledCanvas("overgrowth_vines");
    private final TiledCanvas elementCanvas = new TiledCanvas("overgrowth_elements");
    private final TiledCanvas groundCanvas = new TiledCanvas("overgrowth_ground");
    private final CanvasPainter painter = new CanvasPainter();

    // Each element surface carries its own growth as its state.
    private final PixelSurfaces<ElementGrowth> surfaces = createSurfaces(surface -> new ElementGrowth(surface.x(), surface.y(), surface.width(), surface.height()));
    private final GrassBed ground = new GrassBed();

    /**
     * Growths that are updated and painted every frame. syncElements keeps them sorted top to
     * bottom and replaces the list only when the surface version changes.
     */
    private final List<ElementGrowth> elementGrowths = new ArrayList<>();
    // Scratch list the growths of the current surfaces are collected into before they become the new
    // `elementGrowths`.
    private final List<ElementGrowth> currentGrowths = new ArrayList<>();

    // The content callbacks are created once and handed to the canvases every frame.
    private final TiledCanvas.Content creeperContent = this::paintCreepers;
    private final TiledCanvas.Content elementContent = this::paintElements;
    private final TiledCanvas.Content groundContent = this.ground::paint;

    /**
     * These stay empty until the first onResize, so an update before any resize touches no
     * creepers.
     */
    private @NotNull List<Creeper> leftCreepers = List.of();
    private @NotNull List<Creeper> rightCreepers = List.of();

    // -1 so the very first `update` always picks up the initial set of surfaces.
    private int surfacesVersion = -1;
    // Set when the screen was just resized; cleared at the end of the next `update`.
    private boolean resized = false;
    // Whether the ground was shown in the last `update`.
    private boolean groundShown = false;

    /**
     * Each clock drops back to zero while its part is off, so switching a part on again starts its
     * clock from zero.
     */
    private float leftClock = 0.0F;
    private float rightClock = 0.0F;
    private float elementClock = 0.0F;
    private float grassClock = 0.0F;
    private float floorClock = 0.0F;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {

        addToggle(menu, this.grass, MaterialIcons.GRASS, "grass");
        addToggle(menu, this.leftVines, MaterialIcons.ALIGN_HORIZONTAL_LEFT, "left_vines");
        addToggle(menu, this.rightVines, MaterialIcons.ALIGN_HORIZONTAL_RIGHT, "right_vines");
        addToggle(menu, this.onElements, MaterialIcons.WIDGETS, "on_elements");

        menu.addSeparatorEntry("separator_before_flowers");

        addToggle(menu, this.flowersOnVines, MaterialIcons.LOCAL_FLORIST, "flowers_on_vines");
        addToggle(menu, this.flowersOnElements, MaterialIcons.FILTER_VINTAGE, "flowers_on_elements");
        addToggle(menu, this.flowersInGrass, MaterialIcons.YARD, "flowers_in_grass");

        this.flowerAmount.addEntry(menu, this);

    }

    private void addToggle(@NotNull ContextMenu menu, @NotNull Property<Boolean> property, @NotNull MaterialIcon icon, @NotNull String name) {
        property.buildContextMenuEntryAndAddTo(menu, this).setIcon(icon).setTooltipSupplier((contextMenu, entry) -> UITooltip.of(Component.translatable(KEY + name + ".desc")));
    }

    @Override
    protected void onResize(int width, int height) {
        this.creeperCanvas.resizeToScreen(width, height);
        this.elementCanvas.resizeToScreen(width, height);
        // Full screen width, a 24px tall strip along the bottom edge.
        this.groundCanvas.resize(0, height - 24, width, 24, width, 24);
        // Both sides draw from this one random, left first. Swapping the two calls or adding a
        // draw between them changes the shape of both sides.
        PixelRandom random = new PixelRandom(CREEPER_SEED);
        this.leftCreepers = CreeperGrower.grow(random, LEFT_SPARE_SEED, false, width, height);
        this.rightCreepers = CreeperGrower.grow(random, RIGHT_SPARE_SEED, true, width, height);
        // The ground has its own random, so it does not depend on how much the creepers consumed.
        this.ground.build(new PixelRandom(GROUND_SEED), GROUND_SPARE_SEED, width, height);
        // The element growths are collected again on the next `update`.
        this.elementGrowths.clear();
        // -1 forces syncElements to rebuild on the next update. `resized` makes new growths start
        // at clock zero and makes the element canvas repaint in full.
        this.surfacesVersion = -1;
        this.groundShown = false;
        this.resized = true;
    }

    @Override
    protected void update(float deltaSeconds) {

        // A missing value counts as on.
        boolean grassOn = grass.tryGetNonNullElse(true);
        boolean leftOn = leftVines.tryGetNonNullElse(true);
        boolean rightOn = rightVines.tryGetNonNullElse(true);
        boolean elementsOn = onElements.tryGetNonNullElse(true);
        boolean vineFlowers = flowersOnVines.tryGetNonNullElse(true);
        boolean elementFlowers = flowersOnElements.tryGetNonNullElse(true);
        boolean grassFlowers = flowersInGrass.tryGetNonNullElse(true);

        // Example: at 60 fps deltaSeconds is about 0.0167, so each clock advances about 0.0208 per
        // frame.
        float step = deltaSeconds * CLOCK_SPEED;
        this.leftClock = leftOn ? this.leftClock + step : 0.0F;
        this.rightClock = rightOn ? this.rightClock + step : 0.0F;
        this.elementClock = elementsOn ? this.elementClock + step : 0.0F;
        this.grassClock = grassOn ? this.grassClock + step : 0.0F;
        // The floor clock runs while either the grass or the grass flowers are on.
        this.floorClock = grassOn || grassFlowers ? this.floorClock + step : 0.0F;
        // The flower chance scales with the flower amount.
        float flowerChance = this.flowerAmount.getFactor() / 3.0F;
        float time = getTime();

        for (Creeper creeper : this.leftCreepers) {
            // With vine flowers off the chance is 0, while the creeper still grows.
            creeper.update(this.leftClock, time, leftOn, vineFlowers ? flowerChance : 0.0F, this.creeperCanvas);
        }
        for (Creeper creeper : this.rightCreepers) {
            creeper.update(this.rightClock, time, rightOn, vineFlowers ? flowerChance : 0.0F, this.creeperCanvas);
        }
        // The repaint runs after every creeper update, so it sees this frame's state.
        this.creeperCanvas.repaint(this.painter, this.creeperContent);

        // This must run before the growth updates so that newly built growths already have their
        // start clock.
        syncElements(elementsOn);
        for (ElementGrowth growth : this.elementGrowths) {
            growth.update(this.elementClock, time, elementsOn, elementFlowers ? flowerChance : 0.0F, this.elementCanvas);
        }
        // After a resize the whole element canvas gets painted again.
        if (this.resized) {
            this.elementCanvas.invalidateAll();
        }
        this.elementCanvas.repaint(this.painter, this.elementContent);

        // The ground canvas is repainted while the bed is shown, and once more after it disappears to clear it.
        boolean shown = this.ground.update(this.grassClock, this.floorClock, time, grassOn, grassFlowers, flowerChance);
        if (shown || this.groundShown) {
            this.groundCanvas.invalidateAll();
            this.groundCanvas.repaint(this.painter, this.groundContent);
        }
        // This is remembered so the next frame knows whether one more clearing repaint is due.
        this.groundShown = shown;

        // Cleared only at the end, so syncElements in this same update still sees the resize.
        this.resized = false;

    }

    /**
     * Rebuilds the growth list when the surface set changed. It wipes growths whose surfaces are
     * gone, builds new ones and sets their start clocks.
     */
    private void syncElements(boolean elementsOn) {
        if (this.surfaces.version() != this.surfacesVersion) {
            this.surfacesVersion = this.surfaces.version();
            this.currentGrowths.clear();
            for (PixelSurfaces.Surface<ElementGrowth> surface : this.surfaces.elements()) {
                ElementGrowth growth = surface.state();
                // Surfaces without a growth state are skipped.
                if (growth != null) {
                    this.currentGrowths.add(growth);
                }
            }
            // Growths whose element is gone get wiped from the canvas.
            for (ElementGrowth old : this.elementGrowths) {
                if (!this.currentGrowths.contains(old)) {
                    old.invalidateAll(this.elementCanvas);
                }
            }
            // Top to bottom, then left to right.
            this.currentGrowths.sort(Comparator.comparingInt((ElementGrowth growth) -> growth.top).thenComparingInt(growth -> growth.left));
            for (int i = 0; i < this.currentGrowths.size(); i++) {
                ElementGrowth growth = this.currentGrowths.get(i);
                // Only growths that aren't built yet get built.
                if (!growth.isBuilt()) {
                    growth.build(i);
                    // New growths start at the current clock, or at zero right after a resize.
                    growth.startClock = this.resized ? 0.0F : this.elementClock;
                }
            }
            // The current list replaces the old one, which drops growths of removed elements.
            this.elementGrowths.clear();
            this.elementGrowths.addAll(this.currentGrowths);
        }
        // Reset the start clocks while element growth is off.
        if (!elementsOn) {
            for (ElementGrowth growth : this.elementGrowths) {
                growth.startClock = 0.0F;
            }
        }
    }

    private void paintCreepers(@NotNull CanvasPainter painter) {
        paintSide(painter, this.leftCreepers);
        paintSide(painter, this.rightCreepers);
    }

    /**
     * All stems on a side are painted before any decor, so decor is never covered by a later stem.
     */
    private static void paintSide(@NotNull CanvasPainter painter, @NotNull List<Creeper> creepers) {
        for (Creeper creeper : creepers) {
            creeper.paintStem(painter);
        }
        // The decor is painted over the stems.
        for (Creeper creeper : creepers) {
            creeper.paintDecor(painter);
        }
    }

    private void paintElements(@NotNull CanvasPainter painter) {
        for (ElementGrowth growth : this.elementGrowths) {
            growth.paint(painter);
        }
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        // Element growth is drawn in the element layer, while creepers and ground are drawn in the
        // front layer.
        this.elementCanvas.draw(graphics);
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        this.creeperCanvas.draw(graphics);
        // The ground is drawn after the creepers, so it lies over them where they overlap.
        this.groundCanvas.draw(graphics);
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        // All three canvases give up their textures when the screen closes.
        this.creeperCanvas.releaseTextures();
        this.elementCanvas.releaseTextures();
        this.groundCanvas.releaseTextures();
    }

}
