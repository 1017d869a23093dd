/*
 * Bundles common overlay settings as small wrappers that each register one property on the given
 * holder and add a matching context-menu entry with an icon and a tooltip. An overlay creates them
 * as fields, so their properties are registered in field order. It reads them back through
 * getFactor, get and isSimple, which clamp or default stored values.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuBuilder;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Options that many overlays share, each one property registered on the overlay: how much of the effect there is
 * (amount), how big its pixels are (size) and how detailed it is drawn (look).
 */
public final class DecorationOverlayOptions {

    /**
     * Shared prefix of the translation keys; for example, KEY + "size" gives
     * fancymenu.decoration_overlay.size.
     */
    private static final String KEY = "fancymenu.decoration_overlay.";

    private DecorationOverlayOptions() {
    }

    /**
     * The amount in percent (25 to 300, default 100), read as a factor.
     */
    public static final class Amount {

        public final Property.IntegerProperty property;
        private final String descriptionKey;

        public Amount(@NotNull PropertyHolder holder) {
            this(holder, "amount", 100, KEY + "amount", KEY + "amount.desc");
        }

        public Amount(@NotNull PropertyHolder holder, @NotNull String key, int defaultPercent, @NotNull String localizationKey, @NotNull String descriptionKey) {
            // The range and the step of 25 shape the menu input; getFactor still reads a stored
            // value outside 25 to 300 as it is, apart from the floor at zero.
            this.property = holder.putProperty(Property.integerProperty(key, defaultPercent, localizationKey,
                    Property.NumericInputBehavior.builder().rangeInput(25, 300).step(25).build()));
            this.descriptionKey = descriptionKey;
        }

        /**
         * The amount as a factor, 100 percent gives 1.
         */
        public float getFactor() {
            // Negative values count as zero; for example, 150 gives 1.5, 25 gives 0.25 and -10
            // gives 0.
            return Math.max(0, this.property.getInteger()) / 100.0F;
        }

        public <H extends PropertyHolder> void addEntry(@NotNull ContextMenu menu, @NotNull ContextMenuBuilder<H> builder) {
            // The tooltip uses the description key given to the constructor, so an Amount built
            // with its own keys shows its own text.
            this.property.buildContextMenuEntryAndAddTo(menu, builder)
                    .setIcon(MaterialIcons.GRAIN)
                    .setTooltipSupplier((m, entry) -> UITooltip.of(Component.translatable(this.descriptionKey)));
        }

    }

    /**
     * The pixel size stage, 1 to 3 (default 1).
     */
    public static final class Size {

        public final Property.IntegerProperty property;

        public Size(@NotNull PropertyHolder holder) {
            // The property key is always size, so a second Size on the same holder would register
            // under the same key.
            this.property = holder.putProperty(Property.integerProperty("size", 1, KEY + "size",
                    Property.NumericInputBehavior.builder().rangeInput(1, 3).step(1).build()));
        }

        public int get() {
            // Clamps the stored value into 1 to 3; for example, 0 gives 1 and 5 gives 3.
            return Math.max(1, Math.min(3, this.property.getInteger()));
        }

        public <H extends PropertyHolder> void addEntry(@NotNull ContextMenu menu, @NotNull ContextMenuBuilder<H> builder) {
            this.property.buildContextMenuEntryAndAddTo(menu, builder)
                    .setIcon(MaterialIcons.ZOOM_IN)
                    .setTooltipSupplier((m, entry) -> UITooltip.of(Component.translatable(KEY + "size.desc")));
        }

    }

    /**
     * How detailed the overlay is drawn.
     */
    public static final class Look {

        public final Property<DecorationOverlayLook> property;

        public Look(@NotNull PropertyHolder holder, @NotNull DecorationOverlayLook defaultLook) {
            // The key is always look, and the default comes from the overlay that creates it.
            this.property = holder.putProperty(Property.enumProperty("look", defaultLook, KEY + "look", DecorationOverlayLook::getLocalizationKey));
        }

        public boolean isSimple() {
            // A missing value counts as DETAILED, so only a stored SIMPLE turns the simple look
            // on.
            return this.property.tryGetNonNullElse(DecorationOverlayLook.DETAILED) == DecorationOverlayLook.SIMPLE;
        }

        public <H extends PropertyHolder> void addEntry(@NotNull ContextMenu menu, @NotNull ContextMenuBuilder<H> builder) {
            this.property.buildContextMenuEntryAndAddTo(menu, builder)
                    .setIcon(MaterialIcons.TUNE)
                    .setTooltipSupplier((m, entry) -> UITooltip.of(Component.translatable(KEY + "look.desc")));
        }

    }

}
