/*
 * Registers the buddy overlay type under the id "buddy": the registry gets fresh overlays from
 * buildDefaultInstance and shows the type by its translated name and description. Its serialize
 * and deserialize hooks are empty, so saving and loading depend only on the properties the overlay
 * registers itself.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.buddy;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "buddy".
 */
public class BuddyDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<BuddyDecorationOverlay> {

    public BuddyDecorationOverlayBuilder() {
        super("buddy");
    }

    @Override
    public @NotNull BuddyDecorationOverlay buildDefaultInstance() {
        // Every call creates a separate overlay instance with its default settings.
        return new BuddyDecorationOverlay();
    }

    /**
     * Nothing beyond the registered properties is read here.
     */
    @Override
    protected void deserialize(@NotNull BuddyDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Nothing beyond the registered properties is written here.
     */
    @Override
    protected void serialize(@NotNull BuddyDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        // Both texts are translation keys, so they are looked up in the client's language when
        // shown rather than stored as literal text.
        return Component.translatable("fancymenu.decoration_overlays.buddy");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.buddy.desc");
    }

}
