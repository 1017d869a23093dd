/*
 * Plugs BirdFlock into the creature overlay base, passing its constructor as the simulation
 * factory along with an amount-description key and a true flag.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.birds;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureDecorationOverlay;

public class BirdsDecorationOverlay extends CreatureDecorationOverlay<BirdsDecorationOverlay> {

	public BirdsDecorationOverlay() {
		super(BirdFlock::new, "fancymenu.decoration_overlays.birds.amount.desc", true);
	}

}
