package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.stringlights;

/**
 * The preset strands, each one running from a start anchor to an end anchor.
 */
public enum StringLightsPosition {

    /** From the left edge's center up to the top center. */
    LEFT_CENTER_TO_TOP_CENTER(0.0f, 0.5f, 0.5f, 0f, 0f, 0f, 0f, 0f, 0.22f, 1.00f, 1.00f),
    /**
     * Mirror of LEFT_CENTER_TO_TOP_CENTER, starting at the right edge.
     */
    RIGHT_CENTER_TO_TOP_CENTER(1.0f, 0.5f, 0.5f, 0f, 0f, 0f, 0f, 0f, 0.22f, 1.00f, 1.00f),
    /** From near a bottom corner up to the top center. */
    BOTTOM_LEFT_TO_TOP_CENTER(0.0f, 0.95f, 0.5f, 0f, 0f, 0f, 0f, 0f, 0.28f, 1.05f, 1.05f),
    /**
     * Mirror of BOTTOM_LEFT_TO_TOP_CENTER.
     */
    BOTTOM_RIGHT_TO_TOP_CENTER(1.0f, 0.95f, 0.5f, 0f, 0f, 0f, 0f, 0f, 0.28f, 1.05f, 1.05f),
    /**
     * Edge-to-edge spans sag less than the strands that climb to the top center.
     */
    TOP_LEFT_TO_TOP_RIGHT(0.0f, 0.07f, 1.0f, 0.07f, 0f, 0f, 0f, 0f, 0.18f, 1.00f, 1.00f),
    BOTTOM_LEFT_TO_BOTTOM_RIGHT(0.0f, 0.85f, 1.0f, 0.85f, 0f, 0f, 0f, 0f, 0.14f, 1.00f, 1.00f),
    /**
     * Loose strands hanging straight down from the top edge, starting
     * slightly above the screen.
     */
    LOOSE_LEFT_TOP(0.1667f, 0.0f, 0.1667f, 0.48f, 0f, -11f, 0f, 0f, 0.0f, 0.85f, 1.20f),
    /**
     * startX equals endX, so the strand is vertical with a sagFactor of 0. The -11 start offset
     * lifts its top above the screen, and the higher windMultiplier lets the free strand sway
     * more.
     */
    LOOSE_RIGHT_TOP(0.8333f, 0.0f, 0.8333f, 0.48f, 0f, -11f, 0f, 0f, 0.0f, 0.85f, 1.20f);

    /**
     * Relative start and end anchors, plus offsets applied to them.
     */
    public final float startX;
    public final float startY;
    public final float endX;
    public final float endY;
    public final float startOffsetX;
    public final float startOffsetY;
    public final float endOffsetX;
    public final float endOffsetY;
    /** How far the string sags between its anchors; 0 = taut span. */
    public final float sagFactor;
    /** Scales the bulb density. */
    public final float densityMultiplier;
    /** Scales the wind sway. */
    public final float windMultiplier;

    /**
     * Constants pass these arguments by position. Swapping two of them swaps their meaning without
     * any compile error.
     */
    StringLightsPosition(float startX, float startY, float endX, float endY,
                         float startOffsetX, float startOffsetY, float endOffsetX, float endOffsetY,
                         float sagFactor, float densityMultiplier, float windMultiplier) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.startOffsetX = startOffsetX;
        this.startOffsetY = startOffsetY;
        this.endOffsetX = endOffsetX;
        this.endOffsetY = endOffsetY;
        this.sagFactor = sagFactor;
        this.densityMultiplier = densityMultiplier;
        this.windMultiplier = windMultiplier;
    }

}
