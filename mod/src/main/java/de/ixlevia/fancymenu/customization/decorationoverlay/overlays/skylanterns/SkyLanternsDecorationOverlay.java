package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.skylanterns;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureDecorationOverlay;

/**
 * Kongming (孔明) lantern sky: paper lanterns with candle-flame flicker drift up across the menu.
 */
public class SkyLanternsDecorationOverlay extends CreatureDecorationOverlay<SkyLanternsDecorationOverlay> {

    /**
     * Supplies the lantern simulation factory and the translation key for the amount option's
     * description.
     */
    public SkyLanternsDecorationOverlay() {
        super(LanternSky::new, "fancymenu.decoration_overlays.sky_lanterns.amount.desc", true);
    }

}
