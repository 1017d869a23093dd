/*
 * Draws animated string lights as a pixel overlay: a wire is laid out from the settings, swayed by
 * wind and painted into its own screen canvas, and baubles and bulbs are drawn over it every
 * frame. update keeps one LightString, lays it out again only when a key built from the settings
 * changes, advances its wind time and repaints the wire canvas when rasterizing reports a change.
 * drawBack copies that canvas, and drawFront reads the rasterized points to place baubles and
 * bulbs, each bulb lit at the level its program gives for the current time.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.stringlights;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayLook;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * String lights: a wire hanging between two points of the screen that sways in the wind, with bulbs that light
 * up after a program (steady, twinkling, chasing, ...). In the christmas colours the wire is a garland with baubles.
 */
public class StringLightsDecorationOverlay extends PixelDecorationOverlay<StringLightsDecorationOverlay> {

    /**
     * Prefix of every localization key here; position labels append the lowercase enum name, so
     * TOP_LEFT_TO_TOP_RIGHT maps to the key ending position.top_left_to_top_right.
     */
    private static final String KEY = "fancymenu.decoration_overlays.string_lights.";
    private static final float WIND_STRENGTH = 1.0F;

    public final Property<StringLightsPosition> position = this.putProperty(Property.enumProperty("string_lights_position", StringLightsPosition.TOP_LEFT_TO_TOP_RIGHT, KEY + "position",
            value -> KEY + "position." + value.name().toLowerCase(Locale.ROOT)));
    public final Property<StringLightsProgram> program = this.putProperty(Property.enumProperty("string_lights_program", StringLightsProgram.ON, KEY + "program", StringLightsProgram::getLocalizationKey));
    public final Property.ColorProperty color = this.putProperty(Property.hexColorProperty("string_lights_color", "#FFD27A", true, KEY + "color"));
    public final Property.BooleanProperty christmas = this.putProperty(Property.booleanProperty("string_lights_christmas", false, KEY + "christmas"));
    public final DecorationOverlayOptions.Size size = new DecorationOverlayOptions.Size(this);
    public final DecorationOverlayOptions.Look look = new DecorationOverlayOptions.Look(this, DecorationOverlayLook.DETAILED);

    /**
     * Holds the painted wire between frames; it is repainted only when the raster changes, and
     * drawBack copies it whole.
     */
    private final PixelCanvas wireCanvas = this.createScreenCanvas("string_lights");
    private LightString string = null;
    /** The settings the string was laid out for; a change lays it out anew. */
    private String layoutKey = null;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.position.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.SHUFFLE);
        this.program.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.FLARE);
        this.color.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.PALETTE);
        this.christmas.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.CELEBRATION);
        this.size.addEntry(menu, this);
        this.look.addEntry(menu, this);
    }

    @Override
    protected void update(float dt) {
        int width = this.getWidth();
        int height = this.getHeight();
        int scale = this.size.get();
        StringLightsPosition position = this.position.tryGetNonNullElse(StringLightsPosition.TOP_LEFT_TO_TOP_RIGHT);
        boolean christmas = this.christmas.getBoolean();
        // Every setting that affects the layout goes into one string; a 320x240 screen at scale 2
        // gives a key starting 320x240/2/, followed by the position, the christmas flag and the
        // color hex. Any difference triggers the relayout below.
        String key = width + "x" + height + "/" + scale + "/" + position + "/" + christmas + "/" + this.color.getHex();
        if (!key.equals(this.layoutKey)) {
            this.layoutKey = key;
            // A new LightString is made only when the position changes, so wind time survives a
            // resize or a color change. The old string first erases what it painted, so no stale
            // wire stays on the canvas.
            if ((this.string == null) || (this.string.position != position)) {
                if (this.string != null) this.string.clearPainted(this.wireCanvas);
                this.string = new LightString(position, this.random);
            }
            // The wire is laid out before its bulbs, which take the spacing, scale, a color ramp
            // made from the chosen color and the christmas flag; both lists passed are empty.
            this.string.layout(width, height, scale);
            this.string.layoutBulbs(0, LightString.BULB_SPACING, scale, StringLightsArt.rampOf(this.color.getDrawable().getColorInt()), christmas, List.of(), List.of());
        }
        LightString string = this.string;
        // Wind time advances by frame time times the string's own speed; dt 0.05 at speed 2 moves
        // it by 0.1.
        string.windTime += dt * string.windSpeed;
        // The canvas is cleared and repainted only in updates where raster returns true;
        // anchorBulbs then runs against the new raster.
        if (string.raster(height, WIND_STRENGTH, scale)) {
            string.clearPainted(this.wireCanvas);
            string.paint(this.wireCanvas, this.look.isSimple(), christmas, StringLightsArt.WIRE_DARK, StringLightsArt.WIRE_LIGHT);
            string.anchorBulbs();
        }
    }

    @Override
    protected void onResize(int width, int height) {
        // The canvas got cleared with the resize.
        if (this.string != null) this.string.forgetPainted();
        // Dropping the key forces a full relayout on the next update, even if the new size would
        // produce the same key.
        this.layoutKey = null;
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        graphics.canvas(this.wireCanvas, 0, 0);
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        LightString string = this.string;
        // There is nothing to draw until update has made a string and rastered at least one point.
        if ((string == null) || (string.rasterCount == 0)) return;
        float time = this.getTime();
        boolean simple = this.look.isSimple();
        // The program is resolved once per frame, so every bulb uses the same resolved program; ON
        // is used when none is set.
        StringLightsProgram program = this.program.tryGetNonNullElse(StringLightsProgram.ON).resolve(time);
        for (int b = 0; b < string.baubleCount; b++) {
            int point = string.baublePoint[b];
            int scale = this.size.get();
            // Baubles use the overlay's size scale and are centered so that their top sits one
            // scaled pixel below the wire point. A bauble 6 high at scale 2 is centered 6*2/2+2 =
            // 8 px below the point.
            this.centered(graphics, StringLightsArt.BAUBLE, string.baublePalette[b], string.rasterX[point], string.rasterY[point] + (StringLightsArt.BAUBLE.height() * scale / 2) + scale, scale);
        }
        for (int b = 0; b < string.bulbCount; b++) {
            int scale = string.bulbScale[b];
            // Bulbs use their own scale, and a bulb whose scale is not positive is skipped.
            if (scale <= 0) continue;
            int point = string.bulbPoint[b];
            int level = program.level(b, string.index, time);
            // The program's sag is doubled, scaled and rounded to whole pixels; 0.5 at scale 3
            // drops the bulb 3 px.
            int sag = Math.round(program.sag(b, string.index, time) * 2F * scale);
            StringLightsArt.BulbRamp ramp = string.bulbRamp[b];
            PixelSprite bulb = simple ? StringLightsArt.SIMPLE_BULB : StringLightsArt.BULB;
            int centerX = string.rasterX[point];
            // Centering half a bulb height below the point plus the sag puts the bulb's top
            // exactly at that spot.
            int centerY = string.rasterY[point] + sag + (bulb.height() * scale / 2);
            PixelSprite halo = simple ? StringLightsArt.SIMPLE_HALOS[level] : StringLightsArt.HALOS[level];
            PixelPalette haloPalette = simple ? ramp.simpleHalo[level] : ramp.halo[level];
            // The halo is drawn first so the bulb lands on top of it; a level with no halo sprite
            // or no halo palette draws the bulb alone.
            if ((halo != null) && (haloPalette != null)) this.centered(graphics, halo, haloPalette, centerX, centerY, scale);
            this.centered(graphics, bulb, simple ? ramp.simpleBulb[level] : ramp.bulb[level], centerX, centerY, scale);
        }
    }

    private void centered(@NotNull PixelGraphics graphics, @NotNull PixelSprite sprite, @NotNull PixelPalette palette, int centerX, int centerY, int scale) {
        // Turns a center into the top-left corner: a sprite 5 wide at scale 2 spans 10 px, so
        // center 100 starts it at 95. At scale 1, 5/2 rounds down to 2, so it starts at 98 and
        // leaves two pixels on each side.
        graphics.sprite(sprite, palette, centerX - ((sprite.width() * scale) / 2), centerY - ((sprite.height() * scale) / 2), false, false, scale);
    }

}
