package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.butterflies;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureDecorationOverlay;

/**
 * Butterflies: a small sprite fleet on the menu. Near butterflies fly around, land on surfaces and
 * rest there for a while; far butterflies drift in the background.
 */
public class ButterfliesDecorationOverlay extends CreatureDecorationOverlay<ButterfliesDecorationOverlay> {
    public ButterfliesDecorationOverlay() {
        // ButterflySwarm::new builds the simulation for a scene. The key is the translation key
        // for the text that describes the amount setting.
        super(ButterflySwarm::new, "fancymenu.decoration_overlays.butterflies.amount.desc", true);
    }
}
