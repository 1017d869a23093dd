/*
 * Registers the Sunbeams overlay under the identifier "sunbeams", hands out a freshly constructed
 * overlay as the default instance, and supplies the translated name and description. Its serialize
 * and deserialize hooks do nothing, so they add no data of their own beyond what the overlay
 * instance holds.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SunbeamsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<SunbeamsDecorationOverlay> {

    public SunbeamsDecorationOverlayBuilder() {
        super("sunbeams");
    }

    @NotNull
    @Override
    public SunbeamsDecorationOverlay buildDefaultInstance() {
        return new SunbeamsDecorationOverlay();
    }

    /**
     * Leaves the instance as it is; serialize likewise writes nothing into the container.
     */
    @Override
    protected void deserialize(@NotNull SunbeamsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull SunbeamsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @NotNull
    @Override
    public Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.sunbeams");
    }

    @Nullable
    @Override
    public Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.sunbeams.desc");
    }

}
