/*
 * Registers the browser overlay type. It builds plain BrowserDecorationOverlay instances and adds
 * nothing to saving or loading, so the URL and the base settings are stored only as registered
 * properties.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.browser;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "browser".
 */
public class BrowserDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<BrowserDecorationOverlay> {

    public BrowserDecorationOverlayBuilder() {
        // Written as overlay_type into every saved browser overlay, so saved overlays only load
        // while this stays the same.
        super("browser");
    }

    @Override
    public @NotNull BrowserDecorationOverlay buildDefaultInstance() {
        // Each call gives a new instance with its own random instance identifier.
        return new BrowserDecorationOverlay();
    }

    /**
     * Nothing beyond the registered properties is read here.
     */
    @Override
    protected void deserialize(@NotNull BrowserDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Nothing beyond the registered properties is written here.
     */
    @Override
    protected void serialize(@NotNull BrowserDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.browser");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.browser.desc");
    }

}
