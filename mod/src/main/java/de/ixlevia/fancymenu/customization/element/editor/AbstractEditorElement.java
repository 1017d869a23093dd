package de.ixlevia.fancymenu.customization.element.editor;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerLink;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * An element as the layout editor shows and edits it: it renders the element with its selection
 * border, moves it on screen and between containers and deletes it.
 *
 * @param <E> The editor element's own type
 * @param <T> The element type
 */
public abstract class AbstractEditorElement<E extends AbstractEditorElement<?, ?>, T extends AbstractElement> {

    @NotNull
    public final T element;
    @NotNull
    public final LayoutEditorScreen editor;
    @NotNull
    public final EditorElementSettings settings = new EditorElementSettings();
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

    /** Called once after the editor built the editor element. */
    public void init() {
    }

    /** Renders the given pass of the editor's frame. */
    public void render(@NotNull RenderPass pass, @NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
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
        this.render(RenderPass.ELEMENT, graphics, mouseX, mouseY, partial);
        this.render(RenderPass.OVERLAY, graphics, mouseX, mouseY, partial);
    }

    protected void renderBorder(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean notAllowed = this.renderMovingNotAllowedTime > System.currentTimeMillis();
        if (!notAllowed && !this.selected && !this.isMouseOver(mouseX, mouseY)) return;
        DrawableColor color = notAllowed ? UIBase.getUITheme().error_color : UIBase.getUITheme().layout_editor_element_border_color_selected;
        UIBase.renderBorder(graphics, this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), 1, color.getColor(), true, true, true, true);
    }

    /** The listeners that get the editor's mouse input before the editor itself, topmost element first. */
    @NotNull
    public List<GuiEventListener> getEditorInputListeners() {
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
        return this.selected && (this.editor.getSelectedElements().size() > 1);
    }

    /** Moves the element's top-left corner to the screen point, by shifting its offsets (positions are linear in them). */
    public void moveToScreenPosition(int x, int y) {
        int moveX = x - this.getX();
        int moveY = y - this.getY();
        Integer advancedX = this.element.advancedX.get();
        Integer advancedY = this.element.advancedY.get();
        if (advancedX != null) this.element.advancedX.set(advancedX + moveX);
        else this.element.posOffsetX += moveX;
        if (advancedY != null) this.element.advancedY.set(advancedY + moveY);
        else this.element.posOffsetY += moveY;
    }

    /** Gives the element the screen box in a container that places its children freely. */
    public void placeFreelyInContainer(int x, int y, int width, int height) {
        this.element.baseWidth = width;
        this.element.baseHeight = height;
        this.moveToScreenPosition(x, y);
    }

    /** Puts the element into the container (or out of every container for null), where it keeps its place on screen. */
    public void moveToContainer(@Nullable ElementContainer container) {
        int x = this.getX();
        int y = this.getY();
        this.element.parentContainerIdentifier = (container != null) ? container.getContainerElement().getInstanceIdentifier() : null;
        this.element.setContainerLink((container != null) ? new ElementContainerLink(container) : null);
        this.moveToScreenPosition(x, y);
    }

    /** Removes the element from the editor. */
    public void deleteElement() {
        this.selected = false;
        this.editor.normalEditorElements.remove(this);
        this.element.onDestroyElement();
    }

    /** The passes of the editor's frame: the elements first, then what is drawn over them (borders, grabbers). */
    public enum RenderPass {
        ELEMENT,
        OVERLAY
    }

    /** What the editor offers for the element. */
    public static class EditorElementSettings {

        private boolean parallaxAllowed = true;

        public boolean isParallaxAllowed() {
            return this.parallaxAllowed;
        }

        public void setParallaxAllowed(boolean parallaxAllowed) {
            this.parallaxAllowed = parallaxAllowed;
        }

    }

}
