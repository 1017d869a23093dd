/*
 * Passes BuddyWalk's constructor, null and true to the shared creature overlay, which holds all of
 * this overlay's behavior.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.buddy;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureDecorationOverlay;

/**
 * Buddy: one small creature that walks along the element tops and the floor, idles now and then and hops over to
 * another spot.
 */
public class BuddyDecorationOverlay extends CreatureDecorationOverlay<BuddyDecorationOverlay> {

    public BuddyDecorationOverlay() {
        super(BuddyWalk::new, null, true);
    }

}
