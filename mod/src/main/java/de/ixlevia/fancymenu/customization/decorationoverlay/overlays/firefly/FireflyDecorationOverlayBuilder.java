/*
 * Supplies the layout system with firefly decoration overlays. It passes its id to the base
 * builder, hands out a fresh overlay with default settings, and gives the name and description
 * shown in the UI as translatable texts. Its serialize and deserialize bodies are empty, so they
 * write nothing into the property container and read nothing back.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.firefly;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "fireflies".
 */
public class FireflyDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<FireflyDecorationOverlay> {

    public FireflyDecorationOverlayBuilder() {
        super("fireflies");
    }

    @Override
    public @NotNull FireflyDecorationOverlay buildDefaultInstance() {
        // Each call makes a new overlay, so no two callers share one.
        return new FireflyDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull FireflyDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull FireflyDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.fireflies");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.fireflies.desc");
    }

}
