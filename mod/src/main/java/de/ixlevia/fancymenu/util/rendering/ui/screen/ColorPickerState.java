/*
 * Holds one picker color as hue, saturation, value and alpha floats in 0..1, alongside a packed
 * ARGB int derived from them. Each setter updates those fields, recomputes the ARGB through
 * updateArgb, and returns whether the packed color changed. setChannel edits one 8-bit channel by
 * converting back through HSB. parseChannelValue turns typed digits into a channel value.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

final class ColorPickerState {

    static final int CHANNEL_MAX_VALUE = 255;

    private final float[] hsvBuffer = new float[3];
    private float hue = 0.0f;
    private float saturation = 0.0f;
    private float value = 1.0f;
    private float alpha = 1.0f;
    private int argb = 0xFFFFFFFF;

    ColorPickerState(int argb) {
        this.setArgb(argb);
    }

    void setArgb(int argb) {

        // The hsvBuffer array is reused on every call. Alpha is read with an unsigned shift so
        // that a top byte of 0xFF gives 255.
        Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, this.hsvBuffer);

        this.hue = this.hsvBuffer[0];
        this.saturation = this.hsvBuffer[1];
        this.value = this.hsvBuffer[2];
        this.alpha = ((argb >>> 24) & 0xFF) / (float)CHANNEL_MAX_VALUE;

        this.updateArgb();

    }

    boolean setHue(float hue) {
        this.hue = clamp(hue);
        return this.updateArgb();
    }

    boolean setSaturationAndValue(float saturation, float value) {

        this.saturation = clamp(saturation);
        this.value = clamp(value);

        return this.updateArgb();

    }

    boolean setAlpha(float alpha) {
        this.alpha = clamp(alpha);
        return this.updateArgb();
    }

    boolean setChannel(@NotNull ColorPickerState.Channel channel, int channelValue) {

        channelValue = Math.max(0, Math.min(CHANNEL_MAX_VALUE, channelValue));

        // An unchanged channel returns false before any HSV field is touched, so retyping the same
        // number cannot shift the stored hue.
        if (this.getChannel(channel) == channelValue) {
            return false;
        }

        if (channel == Channel.ALPHA) {
            this.alpha = channelValue / (float)CHANNEL_MAX_VALUE;
            return this.updateArgb();
        }

        int red = (channel == Channel.RED) ? channelValue : this.getChannel(Channel.RED);
        int green = (channel == Channel.GREEN) ? channelValue : this.getChannel(Channel.GREEN);
        int blue = (channel == Channel.BLUE) ? channelValue : this.getChannel(Channel.BLUE);

        Color.RGBtoHSB(red, green, blue, this.hsvBuffer);

        float newHue = this.hsvBuffer[0];
        float newSaturation = this.hsvBuffer[1];
        float newValue = this.hsvBuffer[2];

        // Keep the previous hue/saturation for black and grey colors, where HSB loses them
        if (newValue > 0.0f) {

            // Hue 1.0, which setHue allows, and hue 0.0, which RGBtoHSB returns, both mean red.
            // For example, with hue 1.0 on pure red, setting RED to 200 yields newHue 0.0, and the
            // stored 1.0 is kept.
            boolean sameRedHue = (newHue == 0.0f) && (this.hue == 1.0f);

            // A grey color has zero saturation and therefore no defined hue, so the previous hue
            // survives.
            if ((newSaturation > 0.0f) && !sameRedHue) {
                this.hue = newHue;
            }

            this.saturation = newSaturation;

        }

        // Value is always taken, so black still comes out as black.
        this.value = newValue;

        return this.updateArgb();

    }

    int getChannel(@NotNull ColorPickerState.Channel channel) {

        return switch (channel) {
            case RED -> (this.argb >> 16) & 0xFF;
            case GREEN -> (this.argb >> 8) & 0xFF;
            case BLUE -> this.argb & 0xFF;
            case ALPHA -> (this.argb >>> 24) & 0xFF;
        };

    }

    int getArgb() {
        return this.argb;
    }

    float getHue() {
        return this.hue;
    }

    float getSaturation() {
        return this.saturation;
    }

    float getValue() {
        return this.value;
    }

    float getAlpha() {
        return this.alpha;
    }

    /**
     * Returns -1 for empty text or any non-digit character. The result is capped at 255 after each
     * digit, so "300" gives 255 and long input cannot overflow.
     */
    static int parseChannelValue(@NotNull String text) {

        if (text.isEmpty()) {
            return -1;
        }

        int parsed = 0;

        for (int i = 0; i < text.length(); i++) {

            char c = text.charAt(i);

            if ((c < '0') || (c > '9')) {
                return -1;
            }

            parsed = Math.min(CHANNEL_MAX_VALUE, (parsed * 10) + (c - '0'));

        }

        return parsed;

    }

    private boolean updateArgb() {

        int rgb = Color.HSBtoRGB(this.hue, this.saturation, this.value) & 0x00FFFFFF;
        // Alpha is rounded to 0..255 and placed in the top byte. HSBtoRGB maps hue 1.0 to the same
        // red as 0.0.
        int newArgb = (Math.round(this.alpha * CHANNEL_MAX_VALUE) << 24) | rgb;
        boolean changed = newArgb != this.argb;

        this.argb = newArgb;

        return changed;

    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * The label is a one-letter short name for each channel.
     */
    enum Channel {

        RED("R"),
        GREEN("G"),
        BLUE("B"),
        ALPHA("A");

        @NotNull
        private final String label;

        Channel(@NotNull String label) {
            this.label = label;
        }

        @NotNull
        String getLabel() {
            return this.label;
        }

    }

}
