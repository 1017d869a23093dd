/*
 * Draws drifting fog as a stack of layer states, one per entry of FogLayer.LAYERS, each painting
 * into its own canvas. Each update visits the layers starting at a rotating index, and once one
 * layer's update returns true the layers after it in that tick get mayPaintAll as false. With the
 * pointer option on, the pointer position is passed so layers can clear fog around it. Resizes go
 * to every layer, and closing the screen releases each canvas texture.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fog;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FogDecorationOverlay extends PixelDecorationOverlay<FogDecorationOverlay> {

	/**
	 * Saved under clear_around_pointer and on by default.
	 */
	public final Property<Boolean> clearAroundPointer = putProperty(Property.booleanProperty("clear_around_pointer", true,
			"fancymenu.decoration_overlays.fog.clear_around_pointer"));

	private final FogLayerState[] layers = new FogLayerState[FogLayer.LAYERS.length];
	private int firstLayer = 0;

	public FogDecorationOverlay() {
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new FogLayerState(FogLayer.LAYERS[i], i);
		}
	}

	@Override
	protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
		clearAroundPointer.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.HIGHLIGHT_MOUSE_CURSOR).setTooltipSupplier((menu1, entry1) -> UITooltip.of(Component
				.translatable("fancymenu.decoration_overlays.fog.clear_around_pointer.desc")));
	}

	@Override
	protected void onResize(int width, int height) {
		for (FogLayerState layer : layers) {
			layer.resize(width, height);
		}
	}

	@Override
	protected void update(float deltaSeconds) {
		// A null property value counts as on; when not clearing, NaN coordinates are passed to
		// every layer.
		boolean clearing = clearAroundPointer.tryGetNonNullElse(true) && pointer.isInside();
		float clearX = clearing ? pointer.x() : Float.NaN;
		float clearY = clearing ? pointer.y() : Float.NaN;
		float time = getTime();

		boolean mayPaintAll = true;
		int count = layers.length;
		for (int n = 0; n < count; n++) {
			FogLayerState layer = layers[(firstLayer + n) % count];
			if (layer.update(time, clearX, clearY, mayPaintAll)) {
				mayPaintAll = false;
			}
		}
		// Rotates the starting layer each tick: with three layers the order goes 0,1,2, then
		// 1,2,0, then 2,0,1.
		firstLayer = (firstLayer + 1) % count;
	}

	@Override
	protected void drawFront(@NotNull PixelGraphics graphics) {
		// Drawing uses plain array order whatever the update rotation, each canvas at x 0 and its
		// layer's top.
		for (FogLayerState layer : layers) {
			graphics.canvas(layer.canvas, 0, layer.top());
		}
	}

	@Override
	public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
		super.onCloseScreen(closedScreen, newScreen);
		// Runs after the parent's close handling, releasing each layer canvas's texture.
		for (FogLayerState layer : layers) {
			layer.canvas.releaseTexture();
		}
	}

}
