/*
 * Holds one row's geometry, which the owning ScrollArea writes during layout, together with its
 * selection and hover state. Rendering works out hover, picks a background supplier and then calls
 * the subclass's renderEntry. A click on the row selects it, plays the standard button click sound
 * and calls onClick. setSelected keeps selection exclusive across the parent's entries, and a left
 * click also goes through it.
 */
package de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

/**
 * A row of a {@link ScrollArea}: placed by the area, drawn with a background that shows when it
 * is hovered or selected, and clicked.
 */
public abstract class ScrollAreaEntry {

    /**
     * The button click sound, built once and played on every accepted click unless that is turned
     * off.
     */
    private static final SoundEvent CLICK = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("ui.button.click"));

    @NotNull
    public final ScrollArea parent;
    /**
     * Written by the parent's updateEntries, so values set here are replaced on the next layout.
     */
    public float x;
    public float y;
    public float width;
    public float height;
    protected boolean selected = false;
    protected boolean selectable = true;
    /** If a left click selects the entry. */
    public boolean selectOnClick = true;
    protected boolean clickable = true;
    protected boolean playClickSound = true;
    protected boolean hovered = false;
    @Nullable
    protected Supplier<DrawableColor> backgroundColorNormal;
    @Nullable
    protected Supplier<DrawableColor> backgroundColorHover;

    public ScrollAreaEntry(@NotNull ScrollArea parent, float width, float height) {
        this.parent = parent;
        this.width = width;
        this.height = height;
        // Only the hover colour has a default. With no normal colour set, an idle unselected row
        // draws no background.
        this.backgroundColorHover = () -> UIBase.getUITheme().ui_interface_area_entry_selected_color;
    }

    /** Draws the entry; the mouse only counts as over it while it is over the area's inside. */
    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Hover also needs the mouse inside the parent's border, so a part of the row clipped out
        // of view does not light up.
        this.hovered = this.parent.isMouseOverInnerArea(mouseX, mouseY) && this.isMouseOver(mouseX, mouseY);
        // A selected row keeps the hover look even when the mouse is elsewhere. Hovering over a
        // non-clickable row shows the normal colour.
        Supplier<DrawableColor> background = ((this.hovered && this.clickable) || this.selected) ? this.backgroundColorHover : this.backgroundColorNormal;
        // Either supplier may be null or yield null. In that case no background is drawn, but
        // renderEntry still runs.
        if ((background != null) && (background.get() != null)) {
            UIBase.fillF(graphics, this.x, this.y, this.x + this.width, this.y + this.height, background.get().getColorInt());
        }
        this.renderEntry(graphics, mouseX, mouseY, partial);
    }

    public abstract void renderEntry(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial);

    public abstract void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button);

    /** A click on the entry selects it (left button) and runs {@link #onClick}. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Uses the same inside test as render, so only the visible part of a row is clickable.
        if (!this.clickable || !this.parent.isMouseOverInnerArea(mouseX, mouseY) || !this.isMouseOver(mouseX, mouseY)) return false;
        // Only the left button selects. Other buttons still play the sound and reach onClick.
        if ((button == 0) && this.selectable && this.selectOnClick) this.setSelected(true);
        if (this.playClickSound) Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(CLICK, 1.0F));
        this.onClick(this, mouseX, mouseY, button);
        return true;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return UIBase.isXYInArea(mouseX, mouseY, this.x, this.y, this.width, this.height);
    }

    /** Selecting an entry unselects the other entries of its area. */
    public void setSelected(boolean selected) {
        // Turning selection off is always allowed. Turning it on is ignored for an unselectable
        // entry.
        if (selected && !this.selectable) return;
        if (selected) {
            // Walks a copy of the parent's list. It writes the field directly rather than calling
            // setSelected on the others.
            for (ScrollAreaEntry entry : this.parent.getEntries()) {
                if (entry != this) entry.selected = false;
            }
        }
        this.selected = selected;
    }

    public boolean isHovered() {
        return this.hovered;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setPlayClickSound(boolean playClickSound) {
        this.playClickSound = playClickSound;
    }

    public void setBackgroundColorNormal(@Nullable Supplier<DrawableColor> color) {
        this.backgroundColorNormal = color;
    }

    @Nullable
    public Supplier<DrawableColor> getBackgroundColorNormal() {
        return this.backgroundColorNormal;
    }

    public void setBackgroundColorHover(@Nullable Supplier<DrawableColor> color) {
        this.backgroundColorHover = color;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

}
