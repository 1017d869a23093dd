/*
 * Registers the fog overlay under the identifier fog, builds fresh instances with no extra setup
 * and supplies the translated name and description shown in the editor. The serialize and
 * deserialize hooks are empty, so this builder writes and reads no fields of its own.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fog;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FogDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<FogDecorationOverlay> {

	public FogDecorationOverlayBuilder() {
		super("fog");
	}

	@Override
	@NotNull
	public FogDecorationOverlay buildDefaultInstance() {
		return new FogDecorationOverlay();
	}

	@Override
	protected void deserialize(@NotNull FogDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
	}

	@Override
	protected void serialize(@NotNull FogDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
	}

	@Override
	@NotNull
	public Component getDisplayName() {
		return Component.translatable("fancymenu.decoration_overlays.fog");
	}

	@Override
	@Nullable
	public Component getDescription() {
		return Component.translatable("fancymenu.decoration_overlays.fog.desc");
	}

}
