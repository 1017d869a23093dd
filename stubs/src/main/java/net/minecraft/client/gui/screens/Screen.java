/*
 * Stand-in for the game's screen: a title, a GUI size, the widgets it holds, input passed on to
 * them and a frame that lets every renderable fill in its render state.
 */
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public abstract class Screen implements GuiEventListener, Renderable {

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = this.minecraft.font;
        this.width = width;
        this.height = height;
        this.clearWidgets();
        this.init();
    }

    protected void init() {
    }

    public void resize(int width, int height) {
        this.init(width, height);
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractBackground(graphics, mouseX, mouseY, partialTick);
        // No tooltip or subtitles are drawn here, unlike the game's screen, which adds them after
        // the screen's own content.
        this.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** The screen's background, below everything else (none by default). */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(this.renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Files dropped on the window while this screen is open. */
    public void onFilesDrop(List<Path> files) {
    }

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        this.renderables.add(widget);
        return this.addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        this.children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        this.children.remove(listener);
        if (listener instanceof Renderable renderable) {
            this.renderables.remove(renderable);
        }
        if (this.focused == listener) {
            this.focused = null;
        }
    }

    protected void clearWidgets() {
        this.children.clear();
        this.renderables.clear();
        this.focused = null;
    }

    @Nullable
    public GuiEventListener getFocused() {
        return this.focused;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) {
            this.focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        this.focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Every child is offered the click here, wherever the mouse is, unlike the game's screen,
        // which offers it only to the child under the mouse.
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseClicked(event, doubleClick)) {
                this.setFocused(child);
                if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                    this.setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        this.setDragging(false);
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseReleased(event)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return (this.focused != null) && this.dragging && this.focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            child.mouseMoved(mouseX, mouseY);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        // Tab and the arrow keys move no focus here, unlike the game's screen, which uses them to
        // navigate between widgets.
        return (this.focused != null) && this.focused.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return (this.focused != null) && this.focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return (this.focused != null) && this.focused.charTyped(event);
    }

}
