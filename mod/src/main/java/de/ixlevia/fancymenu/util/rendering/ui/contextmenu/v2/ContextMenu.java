/*
 * A nested context menu that draws itself and handles clicks as a single GUI listener. Entries sit
 * in a list whose order is their top-to-bottom order. Visibility, activity, labels and tooltips
 * are asked from suppliers each time they are needed, so sizes and positions are recomputed on
 * every call. A menu has at most one open sub menu, opened beside the entry that leads to it, and
 * that sub menu keeps a link back to the menu that opened it; rendering and clicks are passed down
 * this chain.
 */
package de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2;

import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.TooltipHandler;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A context menu: a column of entries (clickable, sub menu, separator) opened at a point. Sub
 * menus open next to their entry while it is hovered or clicked.
 */
public class ContextMenu implements Renderable, GuiEventListener, FancyMenuUiComponent {

    /**
     * Layout sizes in GUI units; every clickable and sub menu entry is ENTRY_HEIGHT tall.
     */
    private static final float ENTRY_HEIGHT = 20.0F;
    private static final float SEPARATOR_HEIGHT = 9.0F;
    private static final float ICON_SIZE = 10.0F;
    private static final float PADDING = 6.0F;
    /**
     * A menu is never narrower than this, whatever its entries need.
     */
    private static final float MIN_WIDTH = 80.0F;

    @NotNull
    protected final List<ContextMenuEntry<?>> entries = new ArrayList<>();
    protected boolean open = false;
    protected float x;
    protected float y;
    /**
     * Set when this menu is opened as a sub menu and not cleared when it closes. Null marks the
     * root, and only the root closes itself on an outside click.
     */
    @Nullable
    protected ContextMenu parentMenu;
    /**
     * The only sub menu open below this one, or null.
     */
    @Nullable
    protected SubMenuContextMenuEntry openSubMenuEntry;
    /**
     * The mouse position from the last render, used by isUserNavigatingInMenu. A sub menu gets a
     * copy when it is opened, so it has a position before its own first render.
     */
    protected int lastMouseX;
    protected int lastMouseY;

    @NotNull
    public ClickableContextMenuEntry<?> addClickableEntry(@NotNull String identifier, @NotNull Component label, @NotNull ClickAction clickAction) {
        return this.addEntry(new ClickableContextMenuEntry<>(identifier, this, label, clickAction));
    }

    @NotNull
    public SubMenuContextMenuEntry addSubMenuEntry(@NotNull String identifier, @NotNull Component label, @NotNull ContextMenu subMenu) {
        return this.addEntry(new SubMenuContextMenuEntry(identifier, this, label, subMenu));
    }

    @NotNull
    public SeparatorContextMenuEntry addSeparatorEntry(@NotNull String identifier) {
        return this.addEntry(new SeparatorContextMenuEntry(identifier, this));
    }

    @NotNull
    public <T extends ContextMenuEntry<?>> T addEntry(@NotNull T entry) {
        // The entry is moved under this menu even if it was built with another parent, so its
        // suppliers receive this menu.
        entry.parent = this;
        this.entries.add(entry);
        return entry;
    }

    @NotNull
    public <T extends ContextMenuEntry<?>> T addEntryAt(int index, @NotNull T entry) {
        entry.parent = this;
        // Out-of-range indexes are clamped: -3 inserts the entry first, and 99 in a menu of four
        // entries appends it.
        this.entries.add(Math.max(0, Math.min(index, this.entries.size())), entry);
        return entry;
    }

    /** Removes all entries and closes the menu. */
    public ContextMenu clearEntries() {
        this.closeMenu();
        this.entries.clear();
        return this;
    }

    /** Removes all entries; an open menu stays open. */
    public ContextMenu clearEntriesKeepOpen() {
        // Only the sub menu is closed; the open flag and the position stay as they are.
        this.closeSubMenu();
        this.entries.clear();
        return this;
    }

    @Nullable
    public ContextMenuEntry<?> getEntry(String identifier) {
        for (ContextMenuEntry<?> entry : this.entries) {
            // When identifiers repeat, the first match wins; because identifiers are compared with
            // equals, a null argument finds nothing.
            if (Objects.equals(entry.identifier, identifier)) return entry;
        }
        return null;
    }

    @NotNull
    public List<ContextMenuEntry<?>> getEntries() {
        // Returns a copy, so callers and the loops below are unaffected when a supplier adds or
        // removes entries during iteration.
        return new ArrayList<>(this.entries);
    }

    /** The entries that stay in a menu built for several selected things at once. */
    @NotNull
    protected List<ContextMenuEntry<?>> getStackableEntries() {
        List<ContextMenuEntry<?>> stackable = new ArrayList<>();
        for (ContextMenuEntry<?> entry : this.entries) {
            if (entry.stackable) stackable.add(entry);
        }
        return stackable;
    }

    /**
     * Opens the menu with its top left corner at (x, y). The entry path names sub menu entries to
     * open again, from this menu down.
     */
    public ContextMenu openMenuAt(float x, float y, @Nullable List<String> entryPath) {
        // Any previous sub menu is closed first, so reopening starts from this menu alone.
        this.closeSubMenu();
        this.x = x;
        this.y = y;
        this.open = true;
        // Only the first name is resolved here; the rest of the path goes to the sub menu, which
        // repeats the step. With ["a", "b"], sub menu entry a opens and then its own entry b. A
        // name that is not a sub menu entry ends the path without any error.
        if ((entryPath != null) && !entryPath.isEmpty() && (this.getEntry(entryPath.getFirst()) instanceof SubMenuContextMenuEntry sub)) {
            this.openSubMenu(sub, entryPath.subList(1, entryPath.size()));
        }
        return this;
    }

    public ContextMenu openMenuAt(float x, float y) {
        return this.openMenuAt(x, y, null);
    }

    /** Closes this menu and its open sub menus. */
    public ContextMenu closeMenu() {
        this.closeSubMenu();
        this.open = false;
        return this;
    }

    /** Closes this menu and every menu it was opened from. */
    public ContextMenu closeMenuChain() {
        ContextMenu menu = this;
        while (menu.parentMenu != null) menu = menu.parentMenu;
        menu.closeMenu();
        return this;
    }

    public boolean isOpen() {
        return this.open;
    }

    /** The next open skips the open animation; the menu opens without one anyway. */
    public void supressOpenAnimationForNextOpen() {
    }

    /** If the mouse is over this open menu or one of its open sub menus. */
    public boolean isUserNavigatingInMenu() {
        // Reflects where the cursor was at the last render, not where it is at the time of the
        // call.
        if (!this.open) return false;
        if (this.isMouseOverMenu(this.lastMouseX, this.lastMouseY)) return true;
        return (this.openSubMenuEntry != null) && this.openSubMenuEntry.subMenu.isUserNavigatingInMenu();
    }

    protected void openSubMenu(@NotNull SubMenuContextMenuEntry entry, @Nullable List<String> entryPath) {
        // Reopening the entry that is already open does nothing, so hovering it every frame
        // neither repositions nor resets the sub menu.
        if (this.openSubMenuEntry == entry) return;
        this.closeSubMenu();
        this.openSubMenuEntry = entry;
        entry.subMenu.parentMenu = this;
        entry.subMenu.lastMouseX = this.lastMouseX;
        entry.subMenu.lastMouseY = this.lastMouseY;
        // The sub menu's top left corner goes at this menu's right edge, level with the top of the
        // entry.
        entry.subMenu.openMenuAt(this.x + this.getWidth(), this.getEntryY(entry), entryPath);
    }

    protected void closeSubMenu() {
        if (this.openSubMenuEntry != null) {
            // closeMenu goes through closeSubMenu again, so the whole chain below this menu
            // closes.
            this.openSubMenuEntry.subMenu.closeMenu();
            this.openSubMenuEntry = null;
        }
    }

    @NotNull
    protected List<ContextMenuEntry<?>> getVisibleEntries() {
        List<ContextMenuEntry<?>> visible = new ArrayList<>();
        for (ContextMenuEntry<?> entry : this.getEntries()) {
            if (entry.isVisible()) visible.add(entry);
        }
        return visible;
    }

    public float getWidth() {
        float width = MIN_WIDTH;
        // The width is the largest minimum width among the visible entries, and at least
        // MIN_WIDTH: entries needing 68 and 100 give 100.
        for (ContextMenuEntry<?> entry : this.getVisibleEntries()) {
            width = Math.max(width, entry.getMinWidth());
        }
        return width;
    }

    public float getHeight() {
        float height = 0;
        for (ContextMenuEntry<?> entry : this.getVisibleEntries()) {
            height += entry.getHeight();
        }
        return height;
    }

    protected float getEntryY(@NotNull ContextMenuEntry<?> target) {
        float entryY = this.y;
        for (ContextMenuEntry<?> entry : this.getVisibleEntries()) {
            // If the target is not visible, the loop runs to the end and the menu's bottom edge is
            // returned.
            if (entry == target) break;
            entryY += entry.getHeight();
        }
        return entryY;
    }

    protected boolean isMouseOverMenu(double mouseX, double mouseY) {
        return this.open && UIBase.isXYInArea(mouseX, mouseY, this.x, this.y, this.getWidth(), this.getHeight());
    }

    @Nullable
    protected ContextMenuEntry<?> getEntryAt(double mouseX, double mouseY) {
        // Outside the menu's rectangle there is no entry; inside it, entries are stacked down from
        // y by their heights.
        if (!this.isMouseOverMenu(mouseX, mouseY)) return null;
        float entryY = this.y;
        for (ContextMenuEntry<?> entry : this.getVisibleEntries()) {
            if ((mouseY >= entryY) && (mouseY < entryY + entry.getHeight())) return entry;
            entryY += entry.getHeight();
        }
        return null;
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        if (!this.open) return;
        // Stored first, so isUserNavigatingInMenu and any sub menu opened this frame see the
        // current position.
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;
        // A hovered sub menu entry opens its menu; hovering another entry of this menu closes it.
        ContextMenuEntry<?> hovered = this.getEntryAt(mouseX, mouseY);
        // An inactive sub menu entry is treated like any other entry and closes the open sub menu.
        // With the mouse outside this menu, hovered is null and the sub menu stays open, so the
        // cursor can move into it.
        if ((hovered instanceof SubMenuContextMenuEntry sub) && sub.isActive()) {
            this.openSubMenu(sub, null);
        } else if ((hovered != null) && (this.openSubMenuEntry != null)) {
            this.closeSubMenu();
        }
        float width = this.getWidth();
        float height = this.getHeight();
        float radius = UIBase.getInterfaceCornerRoundingRadius();
        UIBase.renderRoundedRect(graphics, this.x, this.y, width, height, radius, radius, radius, radius, UIBase.getUITheme().ui_interface_area_background_color_type_1.getColorInt());
        float entryY = this.y;
        for (ContextMenuEntry<?> entry : this.getVisibleEntries()) {
            entry.render(graphics, this.x, entryY, width, (entry == hovered) || ((entry == this.openSubMenuEntry)));
            entryY += entry.getHeight();
        }
        // The border is drawn after the entries, so the hover highlights stay beneath it.
        UIBase.renderRoundedBorder(graphics, this.x, this.y, this.x + width, this.y + height, 1.0F, radius, radius, radius, radius, UIBase.getUITheme().ui_interface_area_border_color.getColorInt());
        if (hovered != null) {
            UITooltip tooltip = hovered.getTooltip();
            // The tooltip is registered for this render tick only, with a supplier that always
            // returns true.
            if (tooltip != null) TooltipHandler.INSTANCE.addRenderTickTooltip(tooltip, () -> true);
        }
        if (this.openSubMenuEntry != null) {
            // The sub menu is drawn last, so it lies on top of this menu where the two meet.
            this.openSubMenuEntry.subMenu.extractRenderState(graphics, mouseX, mouseY, partial);
        }
    }

    /**
     * A click in the menu (or an open sub menu) runs the clicked entry and is consumed; a click
     * outside closes the menu and is not.
     */
    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick) {
        if (!this.open) return false;
        // The open sub menu is asked first; if it consumed the click, this menu does nothing more.
        if ((this.openSubMenuEntry != null) && this.openSubMenuEntry.subMenu.mouseClicked(event, doubleClick)) return true;
        ContextMenuEntry<?> entry = this.getEntryAt(event.x(), event.y());
        if (entry == null) {
            // Only the root closes itself, and with it the whole chain. A sub menu returns false,
            // so the menu that opened it can still check the click.
            if (this.parentMenu == null) this.closeMenu();
            return false;
        }
        if (entry.isActive()) {
            // The sub menu check must come before the clickable one. A sub menu entry is also a
            // clickable entry, and without this order it would run its empty action.
            if (entry instanceof SubMenuContextMenuEntry sub) {
                this.openSubMenu(sub, null);
            } else if (entry instanceof ClickableContextMenuEntry<?> clickable) {
                clickable.clickAction.onClick(this, clickable);
            }
        }
        // Clicks on inactive entries, separators included, are still consumed.
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (this.isMouseOverMenu(mouseX, mouseY)) return true;
        // Recurses down the open chain, so the whole stack of open menus counts as this listener's
        // area.
        return (this.openSubMenuEntry != null) && this.openSubMenuEntry.subMenu.isMouseOver(mouseX, mouseY);
    }

    /**
     * Focus is not tracked; the menu never holds focus.
     */
    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    /**
     * A value an entry asks for when it is drawn or used.
     */
    @FunctionalInterface
    public interface Supplier<T> {
        /**
         * Receives the entry's current parent menu and the entry itself.
         */
        T get(ContextMenu menu, ContextMenuEntry<?> entry);
    }

    @FunctionalInterface
    public interface ClickAction {
        void onClick(ContextMenu menu, ContextMenuEntry<?> entry);
    }

    /**
     * Runs for each selected thing when an entry of a menu built for several of them is used.
     */
    @FunctionalInterface
    public interface StackApplier {
        void apply(ContextMenuEntry<?> entry, @Nullable Object value);
    }

    /**
     * Where an entry stands in a stack of menus built for several selected things. An entry of a
     * menu built for one thing is the first (and only) one of its stack.
     */
    public static class StackMeta {

        /**
         * Always true here: every entry counts as the head of its stack.
         */
        public boolean isFirstInStack() {
            return true;
        }

    }

    /**
     * An entry of a context menu.
     */
    @SuppressWarnings("unchecked")
    public abstract static class ContextMenuEntry<T extends ContextMenuEntry<T>> {

        @NotNull
        protected final String identifier;
        @NotNull
        protected ContextMenu parent;
        /**
         * Only stackable entries are kept by getStackableEntries.
         */
        protected boolean stackable = false;
        @Nullable
        protected Supplier<UITooltip> tooltipSupplier;
        /**
         * Every supplier must return Boolean.TRUE for the entry to be usable; an empty list means
         * the entry is always active.
         */
        @NotNull
        protected final List<Supplier<Boolean>> activeSuppliers = new ArrayList<>();
        @NotNull
        protected final List<Supplier<Boolean>> visibleSuppliers = new ArrayList<>();
        @NotNull
        protected StackMeta stackMeta = new StackMeta();

        protected ContextMenuEntry(@NotNull String identifier, @NotNull ContextMenu parent) {
            this.identifier = identifier;
            this.parent = parent;
        }

        public T setStackable(boolean stackable) {
            this.stackable = stackable;
            // An unchecked cast to the self type T, which lets the setters chain on subclasses; it
            // holds as long as each subclass passes itself as T.
            return (T) this;
        }

        /** Where the entry stands in a stack of menus built for several selected things. */
        @NotNull
        public StackMeta getStackMeta() {
            return this.stackMeta;
        }

        public T setTooltipSupplier(@Nullable Supplier<UITooltip> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return (T) this;
        }

        @Nullable
        public UITooltip getTooltip() {
            return (this.tooltipSupplier != null) ? this.tooltipSupplier.get(this.parent, this) : null;
        }

        /** Replaces the conditions the entry is usable under. */
        public T setIsActiveSupplier(@Nullable Supplier<Boolean> activeSupplier) {
            this.activeSuppliers.clear();
            // Passing null clears every condition and leaves the entry always active.
            return (activeSupplier != null) ? this.addIsActiveSupplier(activeSupplier) : (T) this;
        }

        /** Adds a condition the entry is usable under (all must hold). */
        public T addIsActiveSupplier(@NotNull Supplier<Boolean> activeSupplier) {
            this.activeSuppliers.add(activeSupplier);
            return (T) this;
        }

        /** Adds a condition the entry is shown under (all must hold). */
        public T addIsVisibleSupplier(@NotNull Supplier<Boolean> visibleSupplier) {
            this.visibleSuppliers.add(visibleSupplier);
            return (T) this;
        }

        public boolean isActive() {
            for (Supplier<Boolean> supplier : this.activeSuppliers) {
                // A supplier returning null or false fails the check, and the first failure stops
                // the loop, so later suppliers are not asked.
                if (!Boolean.TRUE.equals(supplier.get(this.parent, this))) return false;
            }
            return true;
        }

        public boolean isVisible() {
            for (Supplier<Boolean> supplier : this.visibleSuppliers) {
                // The same rule applies to visibility; a hidden entry is skipped in size,
                // position, hit testing and drawing.
                if (!Boolean.TRUE.equals(supplier.get(this.parent, this))) return false;
            }
            return true;
        }

        public abstract float getHeight();

        public abstract float getMinWidth();

        protected abstract void render(@NotNull GuiGraphicsExtractor graphics, float x, float y, float width, boolean hovered);

    }

    /**
     * An entry with a label (and an icon and a shortcut text) that runs its action when clicked.
     */
    @SuppressWarnings("unchecked")
    public static class ClickableContextMenuEntry<T extends ClickableContextMenuEntry<T>> extends ContextMenuEntry<T> {

        @NotNull
        protected Component label;
        @NotNull
        protected final ClickAction clickAction;
        @Nullable
        protected Supplier<Component> labelSupplier;
        @Nullable
        protected Supplier<Component> shortcutTextSupplier;
        @Nullable
        protected MaterialIcon icon;
        @Nullable
        protected StackApplier stackApplier;

        public ClickableContextMenuEntry(@NotNull String identifier, @NotNull ContextMenu parent, @NotNull Component label, @NotNull ClickAction clickAction) {
            super(identifier, parent);
            this.label = label;
            this.clickAction = clickAction;
        }

        @NotNull
        public Component getLabel() {
            if (this.labelSupplier != null) {
                // A null from the supplier falls back to the fixed label.
                Component supplied = this.labelSupplier.get(this.parent, this);
                if (supplied != null) return supplied;
            }
            return this.label;
        }

        public T setLabelSupplier(@Nullable Supplier<Component> labelSupplier) {
            this.labelSupplier = labelSupplier;
            return (T) this;
        }

        public T setShortcutTextSupplier(@Nullable Supplier<Component> shortcutTextSupplier) {
            this.shortcutTextSupplier = shortcutTextSupplier;
            return (T) this;
        }

        @Nullable
        public Component getShortcutText() {
            return (this.shortcutTextSupplier != null) ? this.shortcutTextSupplier.get(this.parent, this) : null;
        }

        public T setIcon(@Nullable MaterialIcon icon) {
            this.icon = icon;
            return (T) this;
        }

        public T setStackApplier(@Nullable StackApplier stackApplier) {
            this.stackApplier = stackApplier;
            return (T) this;
        }

        @Nullable
        public StackApplier getStackApplier() {
            return this.stackApplier;
        }

        @Override
        public float getHeight() {
            return ENTRY_HEIGHT;
        }

        @Override
        public float getMinWidth() {
            // Padding, icon slot, padding, label, padding: a label 40 wide needs 6 + 10 + 6 + 40 +
            // 6 = 68, so MIN_WIDTH of 80 still wins. The icon slot is reserved even when there is
            // no icon, so labels line up.
            float width = PADDING + ICON_SIZE + PADDING + UIBase.getUITextWidth(this.getLabel(), UIBase.getUITextSizeNormal()) + PADDING;
            Component shortcut = this.getShortcutText();
            // A shortcut adds its width at the small size plus two paddings: a shortcut 20 wide
            // turns the 68 above into 100.
            if (shortcut != null) width += UIBase.getUITextWidth(shortcut, UIBase.getUITextSizeSmall()) + PADDING * 2;
            return width;
        }

        @Override
        protected void render(@NotNull GuiGraphicsExtractor graphics, float x, float y, float width, boolean hovered) {
            boolean active = this.isActive();
            // Inactive entries get no highlight even when hovered. The fill is inset by one unit
            // on each side so it stays inside the menu's one-unit border.
            if (hovered && active) {
                UIBase.fillF(graphics, x + 1, y, x + width - 1, y + ENTRY_HEIGHT, UIBase.getUITheme().ui_interface_area_entry_selected_color.getColorInt());
            }
            int textColor = active ? UIBase.getUITheme().ui_interface_widget_label_color_normal.getColorInt() : UIBase.getUITheme().ui_interface_widget_label_color_inactive.getColorInt();
            if (this.icon != null) {
                // Centred vertically: (20 − 10) / 2 puts the icon 5 units below the top of the
                // entry.
                this.icon.render(graphics, x + PADDING, y + (ENTRY_HEIGHT - ICON_SIZE) / 2.0F, ICON_SIZE, ICON_SIZE, textColor);
            }
            // The text is centred on its line height, so its position follows the font's metrics
            // rather than a fixed offset.
            float textY = y + (ENTRY_HEIGHT - UIBase.getUITextHeight(UIBase.getUITextSizeNormal())) / 2.0F;
            UIBase.renderText(graphics, this.getLabel(), x + PADDING + ICON_SIZE + PADDING, textY, textColor, UIBase.getUITextSizeNormal());
            Component shortcut = this.getShortcutText();
            if (shortcut != null) {
                float shortcutWidth = UIBase.getUITextWidth(shortcut, UIBase.getUITextSizeSmall());
                float shortcutY = y + (ENTRY_HEIGHT - UIBase.getUITextHeight(UIBase.getUITextSizeSmall())) / 2.0F;
                // Right-aligned against the padding, and always drawn in the inactive label
                // colour.
                UIBase.renderText(graphics, shortcut, x + width - PADDING - shortcutWidth, shortcutY, UIBase.getUITheme().ui_interface_widget_label_color_inactive.getColorInt(), UIBase.getUITextSizeSmall());
            }
        }

    }

    /**
     * An entry that opens another context menu next to it.
     */
    public static class SubMenuContextMenuEntry extends ClickableContextMenuEntry<SubMenuContextMenuEntry> {

        @NotNull
        protected final ContextMenu subMenu;

        public SubMenuContextMenuEntry(@NotNull String identifier, @NotNull ContextMenu parent, @NotNull Component label, @NotNull ContextMenu subMenu) {
            // The action is empty because mouseClicked opens the sub menu instead of calling it.
            super(identifier, parent, label, (menu, entry) -> {});
            this.subMenu = subMenu;
        }

        @NotNull
        public ContextMenu getSubContextMenu() {
            return this.subMenu;
        }

        @Override
        public float getMinWidth() {
            // Room for the arrow that marks a sub menu.
            return super.getMinWidth() + PADDING * 2;
        }

        @Override
        protected void render(@NotNull GuiGraphicsExtractor graphics, float x, float y, float width, boolean hovered) {
            super.render(graphics, x, y, width, hovered);
            int color = UIBase.getUITheme().ui_interface_widget_label_color_normal.getColorInt();
            // The '>' arrow is right-aligned and uses the normal label colour, even when the entry
            // is inactive.
            UIBase.renderText(graphics, Component.literal(">"), x + width - PADDING - UIBase.getUITextWidth(">", UIBase.getUITextSizeNormal()), y + (ENTRY_HEIGHT - UIBase.getUITextHeight(UIBase.getUITextSizeNormal())) / 2.0F, color, UIBase.getUITextSizeNormal());
        }

    }

    /**
     * A line between groups of entries.
     */
    public static class SeparatorContextMenuEntry extends ContextMenuEntry<SeparatorContextMenuEntry> {

        public SeparatorContextMenuEntry(@NotNull String identifier, @NotNull ContextMenu parent) {
            super(identifier, parent);
            // A permanent false condition keeps separators from being highlighted or clicked;
            // calling setIsActiveSupplier would remove it.
            this.addIsActiveSupplier((menu, entry) -> false);
        }

        @Override
        public float getHeight() {
            return SEPARATOR_HEIGHT;
        }

        @Override
        public float getMinWidth() {
            // Zero, so a separator never makes the menu wider.
            return 0;
        }

        @Override
        protected void render(@NotNull GuiGraphicsExtractor graphics, float x, float y, float width, boolean hovered) {
            // A one-unit line centred in the 9-unit height: (9 − 1) / 2 = 4 units below the top.
            float lineY = y + (SEPARATOR_HEIGHT - 1.0F) / 2.0F;
            UIBase.fillF(graphics, x + PADDING, lineY, x + width - PADDING, lineY + 1.0F, UIBase.getUITheme().ui_interface_area_border_color.getColorInt());
        }

    }

}
