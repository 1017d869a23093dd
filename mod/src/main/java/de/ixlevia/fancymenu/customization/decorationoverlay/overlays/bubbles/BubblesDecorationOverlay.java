/*
 * Decoration overlay whose behavior comes entirely from the BubbleStreams simulation; it adds no
 * state of its own.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bubbles;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureDecorationOverlay;

public class BubblesDecorationOverlay extends CreatureDecorationOverlay<BubblesDecorationOverlay> {

    public BubblesDecorationOverlay() {
        super(BubbleStreams::new, null, false);
    }

}
