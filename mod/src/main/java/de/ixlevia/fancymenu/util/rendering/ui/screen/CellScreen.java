/*
 * Cell types that a cell screen lays out as rows of a scroll area. Each CellScrollEntry wraps one
 * RenderCell. updateCell sizes the cell from the area's inner width and then sizes the row from
 * the cell's height. In each frame renderEntry moves the cell to the row's current place and draws
 * it, and the cell then draws its child widgets over itself. CELL_MARGIN and CELL_PADDING are
 * shared by the sizing and the placing, so the two stay in step. updateCell needs the entry's area
 * to be set, since updateSize reads the area's inner width.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen;

import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.TooltipHandler;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.UIIconButton;
import de.ixlevia.fancymenu.util.rendering.ui.widget.editbox.ExtendedEditBox;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The cells of the cell screens (see {@code PiPCellWindowBody}): rows of a scroll area, each a
 * label, a text input, a widget, a spacer or drawn by its own code, with the widgets it holds.
 */
public class CellScreen {

    /** The space left and right of a cell in its row. */
    public static final int CELL_MARGIN = 20;
    /**
     * Space above and below a cell in its row: a row is the cell's height plus twice this, so a
     * cell 20 high sits in a row 24 high.
     */
    private static final int CELL_PADDING = 2;

    /**
     * A cell: drawn by {@link #renderCell}, then its child widgets are drawn over it.
     */
    public abstract static class RenderCell {

        /**
         * The row sets x and y again in each frame before drawing, so values set anywhere else are
         * overwritten.
         */
        protected int x;
        protected int y;
        /**
         * Set by updateSize when the row is updated; it stays 0 until then.
         */
        protected int width;
        /**
         * Default height; subclasses set their own in the constructor, and the row reads it when
         * it is made and again in updateCell.
         */
        protected int height = 20;
        @NotNull
        protected final List<GuiEventListener> children = new ArrayList<>();
        /**
         * When false, updateCell takes away the row's hover background.
         */
        protected boolean selectable = true;

        public abstract void renderCell(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial);

        /** Sizes the cell for its row: by default as wide as the area's inside without the margins. */
        protected void updateSize(@NotNull CellScrollEntry scrollEntry) {
            // Example: an inner width of 300 gives a cell 260 wide, which with x at the row's x +
            // 20 leaves 20 free on each side.
            this.setWidth((int) (scrollEntry.parent.getInnerWidth() - CELL_MARGIN * 2));
        }

        public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // The cell is drawn first so its widgets lie on top; subclasses also place their
            // widgets here, just before they are drawn.
            this.renderCell(graphics, mouseX, mouseY, partial);
            // Loops over a copy, so a child that changes the list while drawing doesn't break the
            // loop.
            for (GuiEventListener child : new ArrayList<>(this.children)) {
                // Children that can't be drawn still get input, but they are skipped here.
                if (child instanceof Renderable renderable) renderable.extractRenderState(graphics, mouseX, mouseY, partial);
            }
        }

        /** The widgets of the cell; they get the input of the cell screen. */
        @NotNull
        public List<GuiEventListener> children() {
            return this.children;
        }

        /** A selectable cell shows when it is hovered. */
        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        /** The text the cell is found by; cell screens have no search, so it is not kept. */
        public void setSearchStringSupplier(@Nullable Supplier<String> searchStringSupplier) {
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

    }

    /**
     * The row of a scroll area that holds a cell.
     */
    public static class CellScrollEntry extends ScrollAreaEntry {

        @NotNull
        public final RenderCell cell;

        public CellScrollEntry(@NotNull ScrollArea parent, @NotNull RenderCell cell) {
            // The area sets the row width; the height is taken from the cell's height now, so a
            // later change to the cell shows only after updateCell.
            super(parent, 0, cell.getHeight() + CELL_PADDING * 2);
            this.cell = cell;
            this.setPlayClickSound(false);
        }

        /** Sizes the cell and the row around it. */
        public void updateCell() {
            // The cell is sized first, because the row's height comes from the cell's height after
            // sizing.
            this.cell.updateSize(this);
            this.height = this.cell.getHeight() + CELL_PADDING * 2;
            // The hover colour is only ever removed here and never given back.
            if (!this.cell.selectable) this.setBackgroundColorHover(null);
        }

        @Override
        public void renderEntry(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // Positions are set in each frame because the row moves when the area scrolls.
            this.cell.x = (int) this.x + CELL_MARGIN;
            this.cell.y = (int) this.y + CELL_PADDING;
            this.cell.render(graphics, mouseX, mouseY, partial);
        }

        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
        }

    }

    /**
     * An empty row of a scroll area, only taking up space; it takes no clicks (its owner sets its
     * look).
     */
    public static class SpacerScrollAreaEntry extends ScrollAreaEntry {

        public SpacerScrollAreaEntry(@NotNull ScrollArea parent, float height) {
            super(parent, 0, height);
            // Not clickable, so clicks on the gap select nothing.
            this.setClickable(false);
        }

        @Override
        public void renderEntry(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        }

        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
        }

    }

    /**
     * An empty cell, only taking up space.
     */
    public static class SpacerCell extends RenderCell {

        public SpacerCell(int height) {
            this.height = height;
            this.selectable = false;
        }

        @Override
        public void renderCell(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        }

    }

    /**
     * A line of text.
     */
    public static class LabelCell extends RenderCell {

        @NotNull
        protected final Component text;

        public LabelCell(@NotNull Component text) {
            this.text = text;
            // One line of normal UI text, rounded up to whole pixels: a text height of 9.5 gives
            // 10.
            this.height = (int) Math.ceil(UIBase.getUITextHeight(UIBase.getUITextSizeNormal()));
            this.selectable = false;
        }

        @Override
        public void renderCell(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // Drawn at the cell's top left corner in the theme's text colour.
            UIBase.renderText(graphics, this.text, this.x, this.y, UIBase.getUITheme().ui_interface_generic_text_color.getColorInt());
        }

    }

    /**
     * A widget as wide as the cell (or as wide as it is).
     */
    public static class WidgetCell extends RenderCell {

        @NotNull
        public final AbstractWidget widget;
        protected final boolean fullWidth;

        public WidgetCell(@NotNull AbstractWidget widget, boolean fullWidth) {
            this.widget = widget;
            this.fullWidth = fullWidth;
            // The height is taken from the widget once; later changes to the widget's height don't
            // resize the cell.
            this.height = widget.getHeight();
            this.selectable = false;
            // Being a child is what gets the widget drawn and gives it input; renderCell only
            // places it.
            this.children.add(widget);
        }

        @Override
        public void renderCell(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // Set before the children loop in render, so the widget is drawn at the current place.
            this.widget.setX(this.x);
            this.widget.setY(this.y);
            // Otherwise the widget keeps its own width and sits at the left edge of the cell.
            if (this.fullWidth) this.widget.setWidth(this.width);
        }

    }

    /**
     * A text input; it can have a button that opens the text in the text editor.
     */
    public static class TextInputCell extends RenderCell {

        private static final int EDITOR_BUTTON_WIDTH = 20;

        @NotNull
        public final ExtendedEditBox editBox;
        @Nullable
        protected final UIIconButton editorButton;
        @Nullable
        protected final CharacterFilter characterFilter;
        /**
         * Handed to the text editor each time it opens.
         */
        protected boolean editorMultiLineMode = false;
        @Nullable
        protected Supplier<UITooltip> tooltipSupplier;

        public TextInputCell(@Nullable CharacterFilter characterFilter, boolean allowEditor) {
            this.characterFilter = characterFilter;
            // Height 18 leaves a pixel free above and below inside the cell's 20; renderCell sets
            // the width and place in each frame.
            this.editBox = new ExtendedEditBox(Minecraft.getInstance().font, 0, 0, 20, 18, Component.empty());
            this.editBox.setMaxLength(100000);
            // The same filter also goes to the text editor opened from this cell.
            this.editBox.setCharacterFilter(characterFilter);
            UIBase.applyDefaultWidgetSkinTo(this.editBox, UIBase.shouldBlur());
            this.children.add(this.editBox);
            if (allowEditor) {
                this.editorButton = new UIIconButton(0, 0, EDITOR_BUTTON_WIDTH, 20, MaterialIcons.EDIT_NOTE, button -> this.openEditor());
                UIBase.applyDefaultWidgetSkinTo(this.editorButton, UIBase.shouldBlur());
                this.children.add(this.editorButton);
            } else {
                this.editorButton = null;
            }
            this.selectable = false;
        }

        /** Opens the text in the text editor; Done writes it back. */
        protected void openEditor() {
            // The editor gets the same filter; null from Cancel or from closing the window leaves
            // the cell's text as it is.
            TextEditorWindowBody editor = new TextEditorWindowBody(Component.translatable("fancymenu.editor.text_editor"), this.characterFilter, text -> {
                if (text != null) this.setText(text);
            });
            // Set before setText, because setText strips line breaks when multi-line mode is off.
            editor.setMultilineMode(this.editorMultiLineMode);
            editor.setText(this.getText());
            Dialogs.openGeneric(editor, editor.getTitle(), MaterialIcons.EDIT_NOTE, TextEditorWindowBody.PIP_WINDOW_WIDTH, TextEditorWindowBody.PIP_WINDOW_HEIGHT);
        }

        @Override
        public void renderCell(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // Example with the button: a width of 200 gives a box area of 176, an edit box 174
            // wide at x + 1, and the button at x + 180, ending at x + 200.
            int boxWidth = (this.editorButton != null) ? this.width - EDITOR_BUTTON_WIDTH - 4 : this.width;
            this.editBox.setX(this.x + 1);
            this.editBox.setY(this.y + 1);
            this.editBox.setWidth(boxWidth - 2);
            if (this.editorButton != null) {
                this.editorButton.setX(this.x + boxWidth + 4);
                this.editorButton.setY(this.y);
            }
            // The supplier is asked in every frame the box is hovered, and the tooltip is shown
            // for that frame only.
            if ((this.tooltipSupplier != null) && this.editBox.isHovered()) {
                UITooltip tooltip = this.tooltipSupplier.get();
                if (tooltip != null) TooltipHandler.INSTANCE.addRenderTickTooltip(tooltip, () -> true);
            }
        }

        public TextInputCell setText(@NotNull String text) {
            this.editBox.setValue(text);
            return this;
        }

        @NotNull
        public String getText() {
            return this.editBox.getValue();
        }

        /** The listener gets the text after each edit. */
        public TextInputCell setEditListener(@Nullable Consumer<String> listener) {
            this.editBox.setResponder(listener);
            return this;
        }

        public TextInputCell setTooltip(@Nullable Supplier<UITooltip> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        /** The text editor opened from the cell takes line breaks. */
        public TextInputCell setEditorMultiLineMode(boolean multiLine) {
            this.editorMultiLineMode = multiLine;
            return this;
        }

    }

}
