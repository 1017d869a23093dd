/*
 * Exposes the bat colony as a creature overlay, passing its constructor, the amount description
 * key and a flag.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bats;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureDecorationOverlay;

public class BatsDecorationOverlay extends CreatureDecorationOverlay<BatsDecorationOverlay> {

    public BatsDecorationOverlay() {
        super(BatColony::new, "fancymenu.decoration_overlays.bats.amount.desc", true);
    }

}
