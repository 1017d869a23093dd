/*
 * Registers the birds overlay under the id "birds", builds default BirdsDecorationOverlay
 * instances and supplies translatable name and description keys. serialize and deserialize are
 * empty, so this builder itself writes and reads no properties.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.birds;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BirdsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<BirdsDecorationOverlay> {

	public BirdsDecorationOverlayBuilder() {
		super("birds");
	}

	@Override
	@NotNull
	public BirdsDecorationOverlay buildDefaultInstance() {
		return new BirdsDecorationOverlay();
	}

	@Override
	protected void deserialize(@NotNull BirdsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
	}

	@Override
	protected void serialize(@NotNull BirdsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
	}

	@Override
	@NotNull
	public Component getDisplayName() {
		return Component.translatable("fancymenu.decoration_overlays.birds");
	}

	@Override
	@Nullable
	public Component getDescription() {
		return Component.translatable("fancymenu.decoration_overlays.birds.desc");
	}

}
