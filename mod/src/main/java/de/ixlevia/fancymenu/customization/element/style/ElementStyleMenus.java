/*
 * Static helpers that turn the style properties into context menu entries. Each property builds
 * its own entry through buildContextMenuEntryAndAddTo, using the caller's builder. The panel
 * helper nests its entries in a new submenu labelled with the panel's key base. The grabber and
 * track helpers add their entries straight into the given menu, so the caller decides where those
 * appear. Every entry is marked stackable and given an icon.
 */
package de.ixlevia.fancymenu.customization.element.style;

import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuBuilder;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;

/**
 * Context menu entries for the element styles: the panel background, the scroll bar grabbers and
 * the scroll bar tracks.
 */
public final class ElementStyleMenus {

    /**
     * Never instantiated; the class holds only static helpers.
     */
    private ElementStyleMenus() {
    }

    /** The panel background submenu: colors, border thickness and the distance of the scroll bars. */
    public static <H extends PropertyHolder> void addPanelBackgroundMenu(@NotNull ContextMenu addTo, @NotNull ContextMenuBuilder<H> builder,
                                                                        @NotNull ElementPanelBackground background) {
        ContextMenu backgroundMenu = new ContextMenu();
        // The submenu object is attached first and then filled below through the same reference.
        addTo.addSubMenuEntry("panel_background", Component.translatable(background.getLocalizationKeyBase()), backgroundMenu).setStackable(true)
                .setIcon(MaterialIcons.PALETTE);
        // The four entries follow the order of the panel's properties: fill color, border color,
        // border thickness and bar distance.
        background.backgroundColor.buildContextMenuEntryAndAddTo(backgroundMenu, builder).setStackable(true).setIcon(MaterialIcons.PALETTE);
        background.borderColor.buildContextMenuEntryAndAddTo(backgroundMenu, builder).setStackable(true).setIcon(MaterialIcons.BORDER_OUTER);
        background.borderThickness.buildContextMenuEntryAndAddTo(backgroundMenu, builder).setStackable(true).setIcon(MaterialIcons.LINE_WEIGHT);
        background.scrollBarDistance.buildContextMenuEntryAndAddTo(backgroundMenu, builder).setStackable(true).setIcon(MaterialIcons.SPACE_BAR);
    }

    /** The grabber entries: textures, colors and rounded corners. */
    public static <H extends PropertyHolder> void addScrollGrabberMenus(@NotNull ContextMenu addTo, @NotNull ContextMenuBuilder<H> builder,
                                                                       @NotNull ScrollBarGrabberStyle style) {
        style.pixelTextures.buildContextMenuEntryAndAddTo(addTo, builder).setStackable(true).setIcon(MaterialIcons.TEXTURE);
        // Active only while pixel textures are off. The supplier reads the property on every
        // check, so toggling the texture entry changes this at once.
        style.grabberColor.buildContextMenuEntryAndAddTo(addTo, builder).setStackable(true)
                .addIsActiveSupplier((menu, entry) -> !style.pixelTextures.getBoolean()).setIcon(MaterialIcons.PALETTE);
        // Uses the same condition as the idle color, so both grabber colors turn on and off
        // together.
        style.grabberHoverColor.buildContextMenuEntryAndAddTo(addTo, builder).setStackable(true)
                .addIsActiveSupplier((menu, entry) -> !style.pixelTextures.getBoolean()).setIcon(MaterialIcons.PALETTE);
        style.roundedGrabber.buildContextMenuEntryAndAddTo(addTo, builder).setStackable(true).setIcon(MaterialIcons.ROUNDED_CORNER);
    }

    /** The track color entry. */
    public static <H extends PropertyHolder> void addScrollBarBackgroundMenu(@NotNull ContextMenu addTo, @NotNull ContextMenuBuilder<H> builder,
                                                                            @NotNull ScrollBarTrackBackground background) {
        // The track has a single property, so its entry goes straight into the given menu without
        // a submenu.
        background.trackColor.buildContextMenuEntryAndAddTo(addTo, builder).setStackable(true).setIcon(MaterialIcons.PALETTE);
    }

}
