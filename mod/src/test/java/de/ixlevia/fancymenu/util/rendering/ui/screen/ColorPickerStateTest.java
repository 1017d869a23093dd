/*
 * Checks ColorPickerState, which holds an ARGB colour together with a hue that survives edits made
 * through the RGB and alpha channels; each setter reports whether the colour changed. Its static
 * parser turns channel text into 0..255, or -1 when the text is rejected.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ColorPickerStateTest {

    @Test
    void channelEditsKeepHueThroughGreyAndRedAndTellWhetherTheColorChanged() {
        // Alpha 0x80 is 128, over pure red.
        ColorPickerState state = new ColorPickerState(0x80FF0000);
        assertEquals(0x80FF0000, state.getArgb());
        assertFalse(state.setChannel(ColorPickerState.Channel.RED, 300), "clamped to the value it already has");
        assertFalse(state.setHue(1.0F), "hue 1 is the same red");
        // Pure red again through a channel: the hue stays at the slider's end.
        assertTrue(state.setChannel(ColorPickerState.Channel.RED, 200));
        assertEquals(1.0F, state.getHue());
        // Grey loses hue and saturation in HSB: the hue is kept.
        state.setHue(0.5F);
        state.setChannel(ColorPickerState.Channel.RED, 200);
        assertEquals(0xC8C8C8, state.getArgb() & 0xFFFFFF);
        assertEquals(0.5F, state.getHue());
        // Alpha 0.5 rounds to 128, the alpha the color already has.
        assertFalse(state.setAlpha(0.5F));
        assertTrue(state.setAlpha(0.0F));
        assertEquals(0, state.getChannel(ColorPickerState.Channel.ALPHA));
    }

    @Test
    void channelTextIsDigitsOnlyAndCappedAt255() {
        // A digit run too long for an int is capped at 255 instead of failing, and leading zeros
        // parse; empty, signed or mixed text returns -1.
        assertEquals(255, ColorPickerState.parseChannelValue("99999999999999"));
        assertEquals(7, ColorPickerState.parseChannelValue("007"));
        assertEquals(-1, ColorPickerState.parseChannelValue(""));
        assertEquals(-1, ColorPickerState.parseChannelValue("-1"));
        assertEquals(-1, ColorPickerState.parseChannelValue("1a"));
    }

}
