/*
 * Base class for overlays driven by one CreatureSimulation. Subclasses pass a factory that builds
 * their simulation, and say whether they have amount and size settings. Every overlay hook
 * forwards to the simulation, and update calls scene.beginFrame before each simulation step. The
 * scene and the simulation are created once in the constructor and live as long as the overlay.
 * random and pointer give other classes in this package, such as the scene, the overlay's
 * inherited state.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPointer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An overlay of creatures (bats, birds, bubbles, ...): one {@link CreatureSimulation} running in a
 * {@link CreatureScene} made of the screen's element surfaces.
 */
public abstract class CreatureDecorationOverlay<O extends CreatureDecorationOverlay<?>> extends PixelDecorationOverlay<O> {

    /**
     * The amount setting, null for creature types without one.
     */
    @Nullable
    public final DecorationOverlayOptions.Amount amount;
    /**
     * The size setting, null for creature types without one.
     */
    @Nullable
    public final DecorationOverlayOptions.Size size;
    @NotNull
    protected final CreatureScene scene;
    @NotNull
    protected final CreatureSimulation simulation;

    /**
     * @param simulationFactory    Creates the simulation for the overlay's scene
     * @param amountDescriptionKey The description of the amount setting, or null for no amount setting
     * @param sized                If the overlay has a size setting
     */
    protected CreatureDecorationOverlay(@NotNull Function<CreatureScene, ? extends CreatureSimulation> simulationFactory, @Nullable String amountDescriptionKey, boolean sized) {
        // Every creature type uses the same key and title key; only the description differs
        // between types.
        this.amount = (amountDescriptionKey != null) ? new DecorationOverlayOptions.Amount(this, "amount", 100, "fancymenu.decoration_overlay.amount", amountDescriptionKey) : null;
        this.size = sized ? new DecorationOverlayOptions.Size(this) : null;
        // createSurfaces runs here, inside the base constructor, so any override runs before the
        // subclass's own fields are initialised.
        this.scene = new CreatureScene(this, this.createSurfaces(null));
        // The simulation is created last, once its scene exists. Like the line above, it runs
        // before any subclass field is set.
        this.simulation = simulationFactory.apply(this.scene);
    }

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        // A setting the type lacks is null and gets no menu entry.
        if (this.amount != null) this.amount.addEntry(menu, this);
        if (this.size != null) this.size.addEntry(menu, this);
    }

    @Override
    protected void update(float deltaSeconds) {
        // beginFrame always runs before the simulation steps, so the simulation sees the scene's
        // state for this frame.
        this.scene.beginFrame();
        this.simulation.update(deltaSeconds);
    }

    @Override
    protected void onClick(float x, float y, boolean primaryButton) {
        // Clicks pass straight to the simulation with the same coordinates.
        this.simulation.onClick(x, y, primaryButton);
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        // Each draw pass maps to the simulation method of the same name, which decides what is
        // drawn in that pass.
        this.simulation.drawBack(graphics);
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        this.simulation.drawElement(graphics);
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        this.simulation.drawFront(graphics);
    }

    @NotNull
    PixelRandom random() {
        // Package access lets the scene hand out the overlay's own random source.
        return this.random;
    }

    @NotNull
    PixelPointer pointer() {
        return this.pointer;
    }

}
