/*
 * Registers the clouds overlay with the base builder under the key "clouds", creates new overlay
 * instances and supplies their translated name and description. The overlay keeps no properties,
 * so both property hooks are empty.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.clouds;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CloudsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<CloudsDecorationOverlay> {

	public CloudsDecorationOverlayBuilder() {
		super("clouds");
	}

	@Override
	@NotNull
	public CloudsDecorationOverlay buildDefaultInstance() {
		// The new overlay holds no clouds (cloudCount is 0) until its onResize builds the seeded
		// layout for the actual size.
		return new CloudsDecorationOverlay();
	}

	// the clouds overlay has no settings, so there is nothing to read or write
	@Override
	protected void deserialize(@NotNull CloudsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
	}

	@Override
	protected void serialize(@NotNull CloudsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
	}

	@Override
	@NotNull
	public Component getDisplayName() {
		return Component.translatable("fancymenu.decoration_overlays.clouds");
	}

	/**
	 * Nullable by the base signature, but this builder always returns a description key.
	 */
	@Override
	@Nullable
	public Component getDescription() {
		return Component.translatable("fancymenu.decoration_overlays.clouds.desc");
	}

}
