/*
 * Holds three preset ways to split the decoration overlay parts between a background pass and a
 * foreground pass. A renderer calls getParts with the current pass to get the parts to draw in it.
 * getName and getLocalizationKey give the name and a text key built from it.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Each constant puts every part in exactly one pass, so no part is drawn twice or skipped.
 */
public enum DecorationOverlayLayers {

    /**
     * BACK is drawn in the background pass, and ELEMENT and FRONT wait for the foreground pass.
     */
    BACKGROUND_AND_FOREGROUND(
            "background_and_foreground",
            List.of(
                    DecorationOverlayPart.BACK
            ),
            List.of(
                    DecorationOverlayPart.ELEMENT,
                    DecorationOverlayPart.FRONT
            )
    ),
    /**
     * All three parts are drawn in the background pass, and the empty foreground list makes the
     * foreground pass draw nothing.
     */
    ONLY_BACKGROUND(
            "only_background",
            List.of(
                    DecorationOverlayPart.BACK,
                    DecorationOverlayPart.ELEMENT,
                    DecorationOverlayPart.FRONT
            ),
            List.of()
    ),
    /**
     * The background list is empty, so the background pass draws nothing here.
     */
    ONLY_FOREGROUND(
            "only_foreground",
            List.of(),
            List.of(
                    DecorationOverlayPart.BACK,
                    DecorationOverlayPart.ELEMENT,
                    DecorationOverlayPart.FRONT
            )
    );

    /**
     * Points to the same constant as BACKGROUND_AND_FOREGROUND, so comparing with == against
     * either name matches.
     */
    public static final DecorationOverlayLayers DEFAULT = BACKGROUND_AND_FOREGROUND;

    /**
     * This lower-case identifier also ends the localization key.
     */
    @NotNull
    private final String name;
    /**
     * List.of lists are unmodifiable, so callers of getParts cannot change a constant's split.
     */
    @NotNull
    private final List<DecorationOverlayPart> backgroundParts;
    @NotNull
    private final List<DecorationOverlayPart> foregroundParts;

    DecorationOverlayLayers(@NotNull String name, @NotNull List<DecorationOverlayPart> backgroundParts,
                            @NotNull List<DecorationOverlayPart> foregroundParts) {
        this.name = name;
        this.backgroundParts = backgroundParts;
        this.foregroundParts = foregroundParts;
    }

    /**
     * Any pass other than BACKGROUND gets the foreground list.
     */
    @NotNull
    public List<DecorationOverlayPart> getParts(@NotNull DecorationOverlayPass pass) {
        return (pass == DecorationOverlayPass.BACKGROUND) ? this.backgroundParts : this.foregroundParts;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    /**
     * For example, ONLY_BACKGROUND gives "fancymenu.decoration_overlay.layers.only_background".
     */
    @NotNull
    public String getLocalizationKey() {
        return "fancymenu.decoration_overlay.layers." + this.name;
    }

}
