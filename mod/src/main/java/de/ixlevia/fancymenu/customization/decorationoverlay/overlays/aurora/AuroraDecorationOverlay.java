/*
 * Draws three fixed aurora curtains, each into its own pixel canvas, with curtain positions
 * defined on a 270-row stage and stretched to the real height. onResize sizes every canvas to just
 * cover the lowest edge any curtain can reach, then flags all curtains for repaint. Each update
 * first rebuilds the palette if a color property changed. It then repaints flagged curtains at
 * once, and otherwise at most the oldest curtain, so render cost is spread over frames. The shared
 * curtainAge array carries the repaint flags between these steps, and drawBack stacks all canvases
 * at the origin.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.aurora;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decoration overlay that draws aurora curtains. The {@link #edgeColor} and {@link #tipColor}
 * properties recolor the curtains; their defaults keep the natural palette.
 *
 * <p>Every curtain renders into its own canvas. Each update repaints at most the oldest curtain,
 * once its age reaches the repaint interval, while curtains flagged for a full repaint are
 * redrawn right away. Changing a color rebuilds the palette and repaints all curtains.</p>
 */
public class AuroraDecorationOverlay extends PixelDecorationOverlay<AuroraDecorationOverlay> {

    /**
     * Reference height of the stage; the vertical scale is the real height divided by this value,
     * so 540 pixels gives 2.0.
     */
    private static final float STAGE_HEIGHT = 270.0f;
    private static final float REPAINT_INTERVAL = 0.05f; // seconds between curtain repaints

    /**
     * Constructor order: base row, amplitude, frequency, speed, ray height, phase, direction,
     * strength.
     */
    private static final AuroraCurtain[] CURTAINS = new AuroraCurtain[] {
            // base at row 56 of the 270 row stage
            new AuroraCurtain(56.0f, 8.0f, 0.015f, -0.13f, 46.0f, 2.1f, -1, 0.80f),
            // base at row 79
            new AuroraCurtain(79.0f, 10.0f, 0.011f, 0.17f, 72.0f, 0.0f, 1, 1.0f),
            // base at row 70
            new AuroraCurtain(70.0f, 7.0f, 0.021f, 0.22f, 40.0f, 4.4f, 1, 0.65f)
    };

    public final Property.ColorProperty edgeColor = this.<Property.ColorProperty>putProperty(
            Property.hexColorProperty(
                    "edge_color",
                    "#58F2A2",
                    true,
                    "fancymenu.decoration_overlays.aurora.edge_color"
            )
    );

    public final Property.ColorProperty tipColor = this.<Property.ColorProperty>putProperty(
            Property.hexColorProperty(
                    "tip_color",
                    "#AA52BC",
                    true,
                    "fancymenu.decoration_overlays.aurora.tip_color"
            )
    );

    private final PixelCanvas[] canvases = new PixelCanvas[CURTAINS.length];
    /** Age in seconds since the last repaint; Float.MAX_VALUE forces a repaint. */
    private final float[] curtainAge = new float[CURTAINS.length];
    /**
     * The palette starts as the shared natural one, and the last hex values start null so the
     * first update always compares against real values.
     */
    private @NotNull AuroraPalette palette = AuroraPalette.NATURAL;
    private @Nullable String lastEdgeHex = null;
    private @Nullable String lastTipHex = null;

    public AuroraDecorationOverlay() {
        for (int i = 0; i < CURTAINS.length; i++) {
            this.canvases[i] = new PixelCanvas("aurora_" + i);
        }
    }

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.edgeColor.buildContextMenuEntryAndAddTo(menu, this)
                .setIcon(MaterialIcons.PALETTE)
                .setTooltipSupplier((subMenu, menuEntry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.aurora.edge_color.desc")));
        this.tipColor.buildContextMenuEntryAndAddTo(menu, this)
                .setIcon(MaterialIcons.GRADIENT)
                .setTooltipSupplier((subMenu, menuEntry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.aurora.tip_color.desc")));
    }

    @Override
    protected void onResize(int stageWidth, int stageHeight) {
        float scaleY = stageHeight / STAGE_HEIGHT;
        float lowestRow = 0.0f;
        for (AuroraCurtain curtain : CURTAINS) lowestRow = Math.max(lowestRow, curtain.lowestStageRow());
        // Example: the lowest stage rows are 67.6, 93.5 and 80.15, so at 540 pixels this gives
        // ceil(187) + 3 = 190 rows. The extra three rows cover the two rows a curtain paints below
        // its edge, and the result never exceeds the stage.
        int canvasHeight = Math.min(stageHeight, (int) Math.ceil(lowestRow * scaleY) + 3);
        for (PixelCanvas canvas : this.canvases) canvas.resize(stageWidth, canvasHeight);
        // Only flags the curtains; the actual painting happens in the next update, once the
        // canvases have their new size.
        repaintAllNow();
    }

    @Override
    protected void update(float deltaSeconds) {
        syncPalette();
        float scaleY = this.getHeight() / STAGE_HEIGHT;
        // curtains flagged with MAX_VALUE are repainted at once; of the rest, only the oldest
        int oldest = -1;
        // Flagged curtains are repainted and left out of the age race, so a full repaint does not
        // also trigger an age-based repaint of the same curtain.
        for (int i = 0; i < CURTAINS.length; i++) {
            if (this.curtainAge[i] == Float.MAX_VALUE) {
                repaint(i, scaleY);
                continue;
            }
            this.curtainAge[i] += deltaSeconds;
            // The comparison is strict, so on equal ages the lower index wins.
            if ((oldest < 0) || (this.curtainAge[i] > this.curtainAge[oldest])) oldest = i;
        }
        // With three curtains repainted one per update, each curtain is refreshed roughly every
        // third interval.
        if ((oldest >= 0) && (this.curtainAge[oldest] >= REPAINT_INTERVAL)) repaint(oldest, scaleY);
    }

    private void repaint(int index, float scaleY) {
        PixelCanvas canvas = this.canvases[index];
        // An empty canvas is skipped without resetting its age, so a flagged curtain stays flagged
        // until the canvas has a size.
        if ((canvas.width() <= 0) || (canvas.height() <= 0)) return;
        CURTAINS[index].render(canvas.pixels(), canvas.width(), canvas.height(), this.getTime(), scaleY, this.palette);
        canvas.markAllDirty();
        this.curtainAge[index] = 0.0f;
    }

    private void repaintAllNow() {
        Arrays.fill(this.curtainAge, Float.MAX_VALUE);
    }

    private void syncPalette() {
        String edgeHex = this.edgeColor.getHex();
        String tipHex = this.tipColor.getHex();
        // Comparing hex strings avoids rebuilding the palette every frame; Objects.equals also
        // handles the initial nulls.
        if (Objects.equals(edgeHex, this.lastEdgeHex) && Objects.equals(tipHex, this.lastTipHex)) return;
        this.lastEdgeHex = edgeHex;
        this.lastTipHex = tipHex;
        AuroraPalette newPalette = AuroraPalette.of(this.edgeColor.getDrawable().getColorInt(), this.tipColor.getDrawable().getColorInt());
        // of returns the shared natural instance for default colors, so switching between equal
        // defaults does not cause a repaint.
        if (newPalette == this.palette) return;
        this.palette = newPalette;
        repaintAllNow();
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics g) {
        // Later curtains are drawn over earlier ones.
        for (PixelCanvas canvas : this.canvases) g.canvas(canvas, 0, 0);
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        // Textures are released on close; the canvases themselves stay allocated for reuse.
        for (PixelCanvas canvas : this.canvases) canvas.releaseTexture();
    }

}
