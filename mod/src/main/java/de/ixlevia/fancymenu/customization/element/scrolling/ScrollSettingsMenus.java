/*
 * Static helpers that turn the properties of a ScrollSettings into context menu entries. Each
 * helper asks the property to build its own entry against the given builder, marks it stackable
 * and attaches an icon and, for some entries, a tooltip. The scroll direction entry goes straight
 * onto addTo, while the scrolling, auto scroll and scroll bar helpers each create a fresh submenu
 * and hang it under addTo. Tooltip keys mix the element's description key base with a few fixed
 * shared keys. Dependent entries are gated by isActive suppliers that read userScrolling or
 * autoScroll each time they are asked, so they follow the toggles as they change.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuBuilder;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Context menu entries for the scroll behavior properties of {@link ScrollSettings}.
 */
public final class ScrollSettingsMenus {

    /** The shared parent key base for the generic {@code .desc} localization entries. */
    private static final String SHARED_KEY_BASE = "fancymenu.elements.scroll_area";

    /**
     * Private, so the class is never instantiated and only its static helpers are used.
     */
    private ScrollSettingsMenus() {
    }

    /**
     * The scroll direction entry, with a description tooltip based on the settings' description key base.
     */
    public static <H extends PropertyHolder> void addScrollDirectionEntry(@NotNull ContextMenu addTo,
                                                                          @NotNull ContextMenuBuilder<H> builder,
                                                                          @NotNull ScrollSettings settings) {
        // The tooltip key is built from the element's own base. With base
        // "fancymenu.elements.scroll_area" it becomes
        // "fancymenu.elements.scroll_area.scroll_direction.desc", and splitLocalizedLines turns
        // that text into tooltip lines.
        settings.scrollDirection.buildContextMenuEntryAndAddTo(addTo, builder)
                .setStackable(true)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(
                        settings.getDescriptionKeyBase() + ".scroll_direction.desc")))
                .setIcon(MaterialIcons.SWAP_VERT);
    }

    /**
     * Builds the "scrolling" submenu. The userScrolling toggle comes first, then a separator.
     * Speed, drag and keyboard entries are active only while userScrolling is true. Smooth
     * scrolling and snap mode are never gated.
     */
    public static <H extends PropertyHolder> void addScrollingMenu(@NotNull ContextMenu addTo,
                                                                                @NotNull ContextMenuBuilder<H> builder,
                                                                                @NotNull ScrollSettings settings) {

        // Read once and captured by the tooltip lambdas below. This is sufficient because the
        // field it comes from is final.
        String descBase = settings.getDescriptionKeyBase();
        ContextMenu scrollingMenu = new ContextMenu();
        // The submenu is created empty and attached first. Entries added to scrollingMenu
        // afterwards show up inside it.
        ContextMenu.SubMenuContextMenuEntry scrollingSubEntry = addTo.addSubMenuEntry("scrolling", Component.translatable("fancymenu.elements.scroll_area.scrolling"), scrollingMenu).setStackable(true);
        scrollingSubEntry.setIcon(MaterialIcons.MOUSE);

        settings.userScrolling.buildContextMenuEntryAndAddTo(scrollingMenu, builder).setStackable(true)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(descBase + ".scrolling.user.desc")))
                .setIcon(MaterialIcons.TOUCH_APP);
        // Separates the master toggle from the options it controls.
        scrollingMenu.addSeparatorEntry("separator_after_user_scrolling").setStackable(true);

        // The tooltip uses a fixed shared key rather than descBase, so every element shows the
        // same speed description.
        settings.scrollSpeed.buildContextMenuEntryAndAddTo(scrollingMenu, builder).setStackable(true)
                .addIsActiveSupplier((menu, entry) -> settings.userScrolling.getBoolean())
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines("fancymenu.elements.scroll_area.scroll_speed.desc")))
                .setIcon(MaterialIcons.SPEED);

        // Not gated by userScrolling and has no tooltip, so it stays editable even when user
        // scrolling is off.
        settings.smoothScrolling.buildContextMenuEntryAndAddTo(scrollingMenu, builder).setStackable(true)
                .setIcon(MaterialIcons.ANIMATION);

        // Greyed out while userScrolling is false; the supplier re-reads the boolean on every
        // check.
        settings.dragScrolling.buildContextMenuEntryAndAddTo(scrollingMenu, builder).setStackable(true)
                .addIsActiveSupplier((menu, entry) -> settings.userScrolling.getBoolean())
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(descBase + ".scrolling.drag.desc")))
                .setIcon(MaterialIcons.PAN_TOOL);

        settings.keyboardScrolling.buildContextMenuEntryAndAddTo(scrollingMenu, builder).setStackable(true)
                .addIsActiveSupplier((menu, entry) -> settings.userScrolling.getBoolean())
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(descBase + ".scrolling.keyboard.desc")))
                .setIcon(MaterialIcons.KEYBOARD);

        // Stays active regardless of userScrolling. A value picked here still passes the
        // property's processor, so an unsupported mode ends up as the next supported one.
        settings.snapMode.buildContextMenuEntryAndAddTo(scrollingMenu, builder).setStackable(true)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(descBase + ".scrolling.snap.desc")))
                .setIcon(MaterialIcons.VIEW_CAROUSEL);

        // Visually splits the input options above from the start and reset options below.
        scrollingMenu.addSeparatorEntry("separator_before_start_position").setStackable(true);
        settings.startPosition.buildContextMenuEntryAndAddTo(scrollingMenu, builder).setStackable(true)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(descBase + ".scrolling.start_position.desc")))
                .setIcon(MaterialIcons.START);

        settings.resetScrollOnOpen.buildContextMenuEntryAndAddTo(scrollingMenu, builder).setStackable(true)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(descBase + ".scrolling.reset_on_open.desc")))
                .setIcon(MaterialIcons.RESTART_ALT);

    }

    /**
     * Builds the "auto_scroll" submenu. The autoScroll toggle itself is always active, while
     * speed, loop and pause-on-hover are active only while autoScroll is true.
     */
    public static <H extends PropertyHolder> void addAutoScrollMenu(@NotNull ContextMenu addTo,
                                                                    @NotNull ContextMenuBuilder<H> builder,
                                                                    @NotNull ScrollSettings settings) {
        ContextMenu autoScrollMenu = new ContextMenu();
        ContextMenu.SubMenuContextMenuEntry autoScrollSubEntry = addTo.addSubMenuEntry("auto_scroll", Component.translatable("fancymenu.elements.scroll_area.auto_scroll"), autoScrollMenu).setStackable(true);
        // The description sits on the submenu entry rather than on the toggle, so it shows before
        // the submenu is opened.
        autoScrollSubEntry.setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(settings.getDescriptionKeyBase() + ".auto_scroll.desc")));
        autoScrollSubEntry.setIcon(MaterialIcons.PLAY_ARROW);

        settings.autoScroll.buildContextMenuEntryAndAddTo(autoScrollMenu, builder).setStackable(true)
                .setIcon(MaterialIcons.PLAY_ARROW);

        // This entry and the two below share the same gate, re-evaluated on each check.
        settings.autoScrollSpeed.buildContextMenuEntryAndAddTo(autoScrollMenu, builder).setStackable(true)
                .addIsActiveSupplier((menu, entry) -> settings.autoScroll.getBoolean())
                .setIcon(MaterialIcons.SPEED);

        settings.autoScrollLoop.buildContextMenuEntryAndAddTo(autoScrollMenu, builder).setStackable(true)
                .addIsActiveSupplier((menu, entry) -> settings.autoScroll.getBoolean())
                .setIcon(MaterialIcons.REPEAT);

        settings.autoScrollPauseOnHover.buildContextMenuEntryAndAddTo(autoScrollMenu, builder).setStackable(true)
                .addIsActiveSupplier((menu, entry) -> settings.autoScroll.getBoolean())
                .setIcon(MaterialIcons.MOUSE);
    }

    /**
     * Unlike the other helpers, this one returns its submenu so the caller can keep adding entries
     * to it.
     */
    @NotNull
    public static <H extends PropertyHolder> ContextMenu addScrollBarsMenu(@NotNull ContextMenu addTo,
                                                                           @NotNull ContextMenuBuilder<H> builder,
                                                                           @NotNull ScrollSettings settings) {
        ContextMenu scrollBarsMenu = new ContextMenu();
        addTo.addSubMenuEntry("scroll_bars", Component.translatable("fancymenu.elements.scroll_area.scroll_bars"), scrollBarsMenu).setStackable(true)
                .setIcon(MaterialIcons.SWIPE_VERTICAL);

        // Uses a fixed shared description key, so it does not vary with the element's description
        // key base.
        settings.scrollBarVisibility.buildContextMenuEntryAndAddTo(scrollBarsMenu, builder).setStackable(true)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines("fancymenu.elements.scroll_area.scroll_bars.visibility.desc")))
                .setIcon(MaterialIcons.VISIBILITY);

        settings.scrollBarThickness.buildContextMenuEntryAndAddTo(scrollBarsMenu, builder).setStackable(true)
                .setIcon(MaterialIcons.LINE_WEIGHT);

        settings.verticalScrollBarLeft.buildContextMenuEntryAndAddTo(scrollBarsMenu, builder).setStackable(true)
                .setIcon(MaterialIcons.ALIGN_HORIZONTAL_LEFT);

        settings.horizontalScrollBarTop.buildContextMenuEntryAndAddTo(scrollBarsMenu, builder).setStackable(true)
                .setIcon(MaterialIcons.ALIGN_VERTICAL_TOP);

        // Added last, so whatever the caller appends to the returned menu appears below this
        // separator.
        scrollBarsMenu.addSeparatorEntry("separator_before_grabber_looks").setStackable(true);

        return scrollBarsMenu;
    }

}
