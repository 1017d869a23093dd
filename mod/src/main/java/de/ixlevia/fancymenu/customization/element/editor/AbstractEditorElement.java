/*
 * Wraps one element for the layout editor. Drawing is split into passes: render with a RenderPass
 * stores the pass and then dispatches to either the element's own rendering or the border, while
 * children of a container draw both passes in one call. Geometry always comes from the element's
 * absolute position and size. Moving shifts the element's offsets so that its absolute position
 * lands on the requested point, and a move between containers reuses this to keep the element
 * where it is on screen. Context-menu actions work on a stack that is either this element or
 * nothing, and every change saves a history snapshot first.
 */
package de.ixlevia.fancymenu.customization.element.editor;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerLink;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuBuilder;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An element as the layout editor shows and edits it: it renders the element with its selection
 * border, moves it on screen and between containers, deletes it and builds its right-click menu.
 * Its properties are the element's.
 *
 * @param <E> The editor element's own type
 * @param <T> The element type
 */
@SuppressWarnings("unchecked")
public abstract class AbstractEditorElement<E extends AbstractEditorElement<?, ?>, T extends AbstractElement> implements ContextMenuBuilder<E>, PropertyHolder {

    @NotNull
    public final T element;
    @NotNull
    public final LayoutEditorScreen editor;
    @NotNull
    public final EditorElementSettings settings = new EditorElementSettings();
    /** The menu the editor opens on a right click on the element; built by {@link #init}. */
    @NotNull
    public final ContextMenu rightClickMenu = new ContextMenu();
    /** Until when (system time in ms) the element gets marked as not allowed to be moved where it is dragged. */
    public long renderMovingNotAllowedTime = 0L;
    /** The pass of the editor's frame that {@link #render} draws. */
    @NotNull
    protected RenderPass renderPass = RenderPass.ELEMENT;
    protected boolean selected = false;

    public AbstractEditorElement(@NotNull T element, @NotNull LayoutEditorScreen editor) {
        this.element = element;
        this.editor = editor;
    }

    /** Called once after the editor built the editor element; subclasses add their entries to the {@link #rightClickMenu}. */
    public void init() {
    }

    @Override
    @NotNull
    public Map<String, Property<?>> getPropertyMap() {
        // Returns the element's own map, so property edits made through the editor element are
        // edits of the element.
        return this.element.getPropertyMap();
    }

    @Override
    @NotNull
    public E self() {
        // The unchecked cast holds as long as each subclass passes its own type as E.
        return (E) this;
    }

    /** The menu is built for this element alone, so the stack is the element (if the filter lets it through). */
    @Override
    @NotNull
    public StackContext<E> stack(@NotNull ContextMenu.ContextMenuEntry<?> entry, @NotNull Predicate<E> filter) {
        // When the filter rejects this element the stack is empty, and the actions below then do
        // nothing. The entry's first-in-stack flag is passed as the stack's second argument.
        return new StackContext<>(filter.test(this.self()) ? List.of(this.self()) : List.of(), entry.getStackMeta().isFirstInStack());
    }

    @Override
    public void saveSnapshot() {
        this.editor.history.saveSnapshot();
    }


    /**
     * The entry opens a text editor with the current value; a valid result is set on the stack. With
     * a reset option, the entry is a sub menu of the input and a reset (the setter gets null).
     */
    @Override
    @NotNull
    public ContextMenu.ClickableContextMenuEntry<?> addGenericStringInputContextMenuEntryTo(@NotNull ContextMenu addTo, @NotNull String entryIdentifier, @NotNull Predicate<E> selectedObjectsFilter, @NotNull Function<E, String> defaultValueGetter, @NotNull BiConsumer<E, String> targetFieldSetter, @Nullable CharacterFilter inputCharacterFilter, boolean multiLineInput, boolean allowPlaceholders, @NotNull Component label, boolean addResetOption, @Nullable String defaultValue, @Nullable Predicate<String> textValidator, @Nullable Function<String, UITooltip> textValidatorUserFeedback) {
        ContextMenu.ClickAction input = (menu, clicked) -> {
            StackContext<E> stack = this.stack(clicked, selectedObjectsFilter);
            // Returning unless the stack is primary keeps one click on a stacked entry from
            // opening more than one window.
            if (!stack.isPrimary() || stack.isEmpty()) return;
            TextEditorWindowBody body = new TextEditorWindowBody(label, inputCharacterFilter, text -> {
                // A null result, or a text that the validator rejects, changes nothing and saves
                // no snapshot.
                if ((text == null) || ((textValidator != null) && !textValidator.test(text))) return;
                // The snapshot is taken before the setter runs, so the history holds the state
                // from before the edit.
                this.saveSnapshot();
                stack.getObjects().forEach(object -> targetFieldSetter.accept(object, text));
            });
            body.setMultilineMode(multiLineInput);
            body.setPlaceholdersAllowed(allowPlaceholders);
            String current = defaultValueGetter.apply(this.self());
            // A null current value opens the editor empty rather than showing the text null.
            body.setText((current != null) ? current : "");
            Dialogs.openGeneric(body, label, null, TextEditorWindowBody.PIP_WINDOW_WIDTH, TextEditorWindowBody.PIP_WINDOW_HEIGHT);
            // The whole menu chain is closed once the window has been opened.
            menu.closeMenuChain();
        };
        // Without a reset option, the input action is the entry itself. With one, the input moves
        // into a sub menu next to a reset entry.
        if (!addResetOption) return addTo.addClickableEntry(entryIdentifier, label, input);
        ContextMenu subMenu = new ContextMenu();
        subMenu.addClickableEntry("input_value", Component.translatable("fancymenu.common_components.set"), input).setStackable(true);
        subMenu.addClickableEntry("reset_to_default", Component.translatable("fancymenu.common_components.reset"), (menu, clicked) -> {
            StackContext<E> stack = this.stack(clicked, selectedObjectsFilter);
            if (!stack.isPrimary() || stack.isEmpty()) return;
            this.saveSnapshot();
            // Reset passes null to the setter; what null means is up to each setter.
            stack.getObjects().forEach(object -> targetFieldSetter.accept(object, null));
            menu.closeMenuChain();
        }).setStackable(true);
        return addTo.addSubMenuEntry(entryIdentifier, label, subMenu);
    }

    /** Renders the given pass of the editor's frame. */
    public void render(@NotNull RenderPass pass, @NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The pass is stored rather than passed on, because the four-argument render, which
        // subclasses may override, reads it from the field.
        this.renderPass = pass;
        this.render(graphics, mouseX, mouseY, partial);
    }

    /** Renders the element in the {@link RenderPass#ELEMENT} pass, its border in the others. */
    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        if (this.renderPass == RenderPass.ELEMENT) {
            this.element.renderInternal(graphics, mouseX, mouseY, partial);
        } else {
            this.renderBorder(graphics, mouseX, mouseY);
        }
    }

    /** Renders the element with its border at once, as its container renders its children. */
    public void renderInContainer(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // ELEMENT runs before OVERLAY so that the border draws over the element; afterwards the
        // field is left at OVERLAY.
        this.render(RenderPass.ELEMENT, graphics, mouseX, mouseY, partial);
        this.render(RenderPass.OVERLAY, graphics, mouseX, mouseY, partial);
    }

    protected void renderBorder(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Notes that the border shows while a refused move is still being marked, when the element
        // is selected, or when it is under the mouse. A refused move wins and switches to the
        // error color. Example: a time set 500 ms ahead keeps the error border for half a second.
        boolean notAllowed = this.renderMovingNotAllowedTime > System.currentTimeMillis();
        if (!notAllowed && !this.selected && !this.isMouseOver(mouseX, mouseY)) return;
        DrawableColor color = notAllowed ? UIBase.getUITheme().error_color : UIBase.getUITheme().layout_editor_element_border_color_selected;
        // The border follows the element's box, with the right and bottom edges at x + width and y
        // + height, one pixel thick.
        UIBase.renderBorder(graphics, this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), 1, color.getColor(), true, true, true, true);
    }

    /** The listeners that get the editor's mouse input before the editor itself, topmost element first. */
    @NotNull
    public List<GuiEventListener> getEditorInputListeners() {
        // Returns an empty list by default; subclasses with widgets of their own return them here.
        return List.of();
    }

    public int getX() {
        return this.element.getAbsoluteX();
    }

    public int getY() {
        return this.element.getAbsoluteY();
    }

    public int getWidth() {
        return this.element.getAbsoluteWidth();
    }

    public int getHeight() {
        return this.element.getAbsoluteHeight();
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // The left and top edges are inclusive and the right and bottom edges exclusive. Example:
        // at x 10 with width 20, mouse x from 10 up to just below 30 is over the element.
        return (mouseX >= this.getX()) && (mouseX < this.getX() + this.getWidth()) && (mouseY >= this.getY()) && (mouseY < this.getY() + this.getHeight());
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Whether the element is selected together with others. */
    public boolean isMultiSelected() {
        // A lone selected element is not multi-selected; the size of the editor's selection
        // decides.
        return this.selected && (this.editor.getSelectedElements().size() > 1);
    }

    /** Moves the element's top-left corner to the screen point, by shifting its offsets (positions are linear in them) and an arranged child's box (until its container arranges it again). */
    public void moveToScreenPosition(int x, int y) {
        // The move is a delta from the current absolute position. Example: an element at x 40
        // moved to 55 gives moveX 15, so a posOffsetX of 3 becomes 18.
        int moveX = x - this.getX();
        int moveY = y - this.getY();
        ElementContainerLink link = this.element.getContainerLink();
        // An arranged child's box is rewritten in content space at the new point with its size
        // kept, so the child shows there right away.
        if ((link != null) && link.hasManagedBox()) link.setManagedBox(ElementContainerLink.toContentX(link.getContainer(), x), ElementContainerLink.toContentY(link.getContainer(), y), link.getManagedWidth(), link.getManagedHeight());
        // When an advanced position is set, that value is shifted; otherwise the plain offset is.
        Integer advancedX = this.element.advancedX.get();
        Integer advancedY = this.element.advancedY.get();
        if (advancedX != null) this.element.advancedX.set(advancedX + moveX);
        else this.element.posOffsetX += moveX;
        if (advancedY != null) this.element.advancedY.set(advancedY + moveY);
        else this.element.posOffsetY += moveY;
    }

    /** Gives the element the screen box in a container that places its children freely. */
    public void placeFreelyInContainer(int x, int y, int width, int height) {
        // The size is set first and the move comes after, so the move takes its delta from getX
        // and getY as they are after the resize.
        this.element.baseWidth = width;
        this.element.baseHeight = height;
        this.moveToScreenPosition(x, y);
    }

    /** Puts the element into the container (or out of every container for null), where it keeps its place on screen. */
    public void moveToContainer(@Nullable ElementContainer container) {
        // The position is read before the link is replaced, because the change of container can
        // move the absolute position; the move at the end puts the element back there.
        int x = this.getX();
        int y = this.getY();
        this.element.parentContainerIdentifier = (container != null) ? container.getContainerElement().getInstanceIdentifier() : null;
        // A new link has no managed box, so the move below only shifts offsets.
        this.element.setContainerLink((container != null) ? new ElementContainerLink(container) : null);
        this.moveToScreenPosition(x, y);
    }

    /** Removes the element from the editor. */
    public void deleteElement() {
        // Deselecting comes first, then the element leaves the editor's list, and last the element
        // itself is told it is destroyed.
        this.selected = false;
        this.editor.normalEditorElements.remove(this);
        this.element.onDestroyElement();
    }

    /** The passes of the editor's frame: the elements first, then what is drawn over them (borders, grabbers). */
    public enum RenderPass {
        ELEMENT,
        OVERLAY
    }

    /** What the editor offers for the element. The editor here has no parallax, so the setting is not kept. */
    public static class EditorElementSettings {

        public void setParallaxAllowed(boolean parallaxAllowed) {
        }

    }

}
