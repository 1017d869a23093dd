/*
 * Holds one window's placement, size and interaction state, and maps between GUI coordinates and
 * the body's coordinates. The handler calls render and the input methods. Each of them converts
 * mouse positions by subtracting the body's top-left corner and dividing by the render scale
 * before passing events to the body. Dragging and resizing start in mouseClicked, follow the mouse
 * in mouseDragged and end in mouseReleased, and a resize re-inits the body at its new size. The
 * body size is stored in body units, and the GUI-pixel sizes are derived from it through the
 * render scale.
 */
package de.ixlevia.fancymenu.util.rendering.ui.pipwindow;

import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.theme.UITheme;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * A picture-in-picture window over the game's screen: a frame with a title bar (icon, title,
 * close button) around a body, a {@link PiPWindowBody} screen. It is moved by dragging the title
 * bar and resized by dragging its bottom right corner.
 */
public class PiPWindow {

    /**
     * Height of the title bar in GUI pixels; the close button is a square of this size at the
     * bar's right end.
     */
    public static final int TITLE_BAR_HEIGHT = 16;
    public static final int BORDER = 1;
    /**
     * Side of the square in the frame's bottom right corner that starts a resize.
     */
    private static final int RESIZE_HANDLE_SIZE = 6;

    @NotNull
    private final Component title;
    @Nullable
    private MaterialIcon icon;
    @Nullable
    private PiPWindowBody screen;
    @Nullable
    private PiPWindow parentWindow;
    @Nullable
    private CloseWindowCheck closeWindowCheck;
    private boolean forceFancyMenuUiScale = false;
    private boolean blockMinecraftScreenInputs = false;
    private boolean forceFocus = false;
    /** The frame's top left corner, in GUI coordinates. */
    private float x;
    private float y;
    /** The body's size in the body's own units (see {@link #getRenderScale()}). */
    private int screenWidth = 200;
    private int screenHeight = 100;
    private int minScreenWidth = 20;
    private int minScreenHeight = 20;
    private boolean dragging = false;
    private boolean resizing = false;
    /**
     * The mouse's offset from the frame's corner at the moment of the grab, so a drag keeps the
     * same point of the title bar under the mouse.
     */
    private double grabX;
    private double grabY;

    public PiPWindow(@NotNull Component title) {
        this.title = title;
    }

    /** The body shown in the window; it is set up at the window's size. */
    public PiPWindow setScreen(@NotNull PiPWindowBody screen) {
        this.screen = screen;
        // Links the body back to this window so the body can close it through the handler.
        screen.setWindow(this);
        return this;
    }

    @Nullable
    public PiPWindowBody getScreen() {
        return this.screen;
    }

    @NotNull
    public Component getTitle() {
        return this.title;
    }

    public PiPWindow setIcon(@Nullable MaterialIcon icon) {
        this.icon = icon;
        return this;
    }

    /** Draws the body at the mod's own UI scale instead of the game's GUI scale. */
    public PiPWindow setForceFancyMenuUiScale(boolean force) {
        this.forceFancyMenuUiScale = force;
        return this;
    }

    /** While open, the game's screen gets no input. */
    public PiPWindow setBlockMinecraftScreenInputs(boolean block) {
        this.blockMinecraftScreenInputs = block;
        return this;
    }

    public boolean isBlockMinecraftScreenInputs() {
        return this.blockMinecraftScreenInputs;
    }

    /** While open, the window keeps the focus: no other window can be used. */
    public PiPWindow setForceFocus(boolean forceFocus) {
        this.forceFocus = forceFocus;
        return this;
    }

    public boolean isForceFocus() {
        return this.forceFocus;
    }

    /** The body's size, in the body's own units. */
    public PiPWindow setSize(int width, int height) {
        // The minimum applies only at this call; a later setMinSize does not grow a size that is
        // already set.
        this.screenWidth = Math.max(this.minScreenWidth, width);
        this.screenHeight = Math.max(this.minScreenHeight, height);
        return this;
    }

    public PiPWindow setMinSize(int width, int height) {
        // Floored at 1, so setSize can never give the body a zero or negative size.
        this.minScreenWidth = Math.max(1, width);
        this.minScreenHeight = Math.max(1, height);
        return this;
    }

    /**
     * The window keeps the windows it was opened from as parents; closing a parent leaves its
     * children open.
     */
    @Nullable
    public PiPWindow getParentWindow() {
        return this.parentWindow;
    }

    void setParentWindow(@Nullable PiPWindow parentWindow) {
        this.parentWindow = parentWindow;
    }

    /**
     * Asked before the window is closed from outside its body (close button, handler); null
     * closes it without asking.
     */
    public PiPWindow setCloseWindowCheck(@Nullable CloseWindowCheck closeWindowCheck) {
        this.closeWindowCheck = closeWindowCheck;
        return this;
    }

    @Nullable
    CloseWindowCheck getCloseWindowCheck() {
        return this.closeWindowCheck;
    }

    /**
     * How many GUI pixels one unit of the body takes: 1, or with the mod's UI scale forced, the
     * mod's UI scale (1) over the game's GUI scale.
     */
    public double getRenderScale() {
        // For example, at GUI scale 3 with the mod scale forced, the scale is 1/3, so 300 body
        // units take 100 GUI pixels and incoming mouse offsets are multiplied by 3.
        return this.forceFancyMenuUiScale ? (1.0 / Minecraft.getInstance().getWindow().getGuiScale()) : 1.0;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The body's width in GUI pixels: the smallest that holds the body's width in its own units. */
    public int getBodyWidth() {
        return PiPWindowBodySizing.bodySizeForScreenSize(this.screenWidth, this.getRenderScale());
    }

    public int getBodyHeight() {
        return PiPWindowBodySizing.bodySizeForScreenSize(this.screenHeight, this.getRenderScale());
    }

    public float getBodyX() {
        // The body is inset by the border on the left; at the top the title bar takes the border's
        // place.
        return this.x + BORDER;
    }

    public float getBodyY() {
        return this.y + TITLE_BAR_HEIGHT;
    }

    /** The whole frame's width and height in GUI pixels. */
    public float getWidth() {
        return this.getBodyWidth() + BORDER * 2;
    }

    public float getHeight() {
        // The title bar sits above the body and a border only below it, while the width has a
        // border on both sides.
        return TITLE_BAR_HEIGHT + this.getBodyHeight() + BORDER;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return UIBase.isXYInArea(mouseX, mouseY, this.x, this.y, this.getWidth(), this.getHeight());
    }

    private boolean isMouseOverCloseButton(double mouseX, double mouseY) {
        return UIBase.isXYInArea(mouseX, mouseY, this.x + this.getWidth() - TITLE_BAR_HEIGHT, this.y, TITLE_BAR_HEIGHT, TITLE_BAR_HEIGHT);
    }

    private boolean isMouseOverResizeHandle(double mouseX, double mouseY) {
        // The handle lies inside the frame's corner and overlaps the border and the body's last
        // pixels.
        return UIBase.isXYInArea(mouseX, mouseY, this.x + this.getWidth() - RESIZE_HANDLE_SIZE, this.y + this.getHeight() - RESIZE_HANDLE_SIZE, RESIZE_HANDLE_SIZE, RESIZE_HANDLE_SIZE);
    }

    /** Sets the body up (again) at the window's size. */
    void initScreen() {
        if (this.screen == null) return;
        double scale = this.getRenderScale();
        // The window's size in GUI pixels is converted back to body units for the body's width and
        // height.
        this.screen.init(PiPWindowBodySizing.screenSize(this.getBodyWidth(), scale), PiPWindowBodySizing.screenSize(this.getBodyHeight(), scale));
    }

    private double toBodyX(double mouseX) {
        // Example: with the body's corner at x 101 and a scale of 0.5, a mouse at x 151 becomes
        // 100 in body units.
        return (mouseX - this.getBodyX()) / this.getRenderScale();
    }

    private double toBodyY(double mouseY) {
        return (mouseY - this.getBodyY()) / this.getRenderScale();
    }

    @NotNull
    private MouseButtonEvent toBody(@NotNull MouseButtonEvent event) {
        // Only the position changes; the button info is passed on as it is.
        return new MouseButtonEvent(this.toBodyX(event.x()), this.toBodyY(event.y()), event.buttonInfo());
    }

    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial, boolean focused) {
        UITheme theme = UIBase.getUITheme();
        float width = this.getWidth();
        float height = this.getHeight();
        UIBase.fillF(graphics, this.x, this.y, this.x + width, this.y + height, theme.ui_interface_background_color.getColorInt());
        // The focused window's title bar uses the second area colour, so it stands apart from the
        // others.
        UIBase.fillF(graphics, this.x, this.y, this.x + width, this.y + TITLE_BAR_HEIGHT, (focused ? theme.ui_interface_area_background_color_type_2 : theme.ui_interface_area_background_color_type_1).getColorInt());
        float textX = this.x + 4;
        // Centres the normal text height in the 16 px title bar.
        float textY = this.y + (TITLE_BAR_HEIGHT - UIBase.getUITextHeight(UIBase.getUITextSizeNormal())) / 2.0F;
        int textColor = theme.ui_interface_generic_text_color.getColorInt();
        if (this.icon != null) {
            // The icon is a 10 px square 3 px below the top, and the title then starts 14 px
            // further right.
            this.icon.render(graphics, textX, this.y + 3, TITLE_BAR_HEIGHT - 6, TITLE_BAR_HEIGHT - 6, textColor);
            textX += TITLE_BAR_HEIGHT - 2;
        }
        UIBase.renderText(graphics, this.title, textX, textY, textColor, UIBase.getUITextSizeNormal());
        if (this.isMouseOverCloseButton(mouseX, mouseY)) {
            // The hover highlight is drawn before the x, so the x stays visible on top of it.
            UIBase.fillF(graphics, this.x + width - TITLE_BAR_HEIGHT, this.y, this.x + width, this.y + TITLE_BAR_HEIGHT, theme.error_color.getColorInt());
        }
        UIBase.renderText(graphics, Component.literal("x"), this.x + width - TITLE_BAR_HEIGHT + 5, textY, textColor, UIBase.getUITextSizeNormal());
        UIBase.renderBorder(graphics, this.x, this.y, this.x + width, this.y + height, BORDER, theme.ui_interface_area_border_color.getColor(), true, true, true, true);
        if (this.screen == null) return;
        // The body draws in its own units, moved to the body's corner and clipped to it.
        double scale = this.getRenderScale();
        // The clip uses integer GUI coordinates: the truncated body corner plus the body's size in
        // pixels.
        graphics.enableScissor((int) this.getBodyX(), (int) this.getBodyY(), (int) this.getBodyX() + this.getBodyWidth(), (int) this.getBodyY() + this.getBodyHeight());
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(this.getBodyX(), this.getBodyY());
        // Scaling after the translation makes body units map to GUI pixels at the render scale,
        // starting from the body's corner.
        pose.scale((float) scale, (float) scale);
        // A window that is neither focused nor under the mouse gets a far-away mouse position, so
        // its widgets show no hover.
        int bodyMouseX = (focused || this.isMouseOver(mouseX, mouseY)) ? (int) this.toBodyX(mouseX) : -100000;
        int bodyMouseY = (focused || this.isMouseOver(mouseX, mouseY)) ? (int) this.toBodyY(mouseY) : -100000;
        this.screen.extractRenderState(graphics, bodyMouseX, bodyMouseY, partial);
        pose.popMatrix();
        graphics.disableScissor();
    }

    /** A click on the title bar grabs the window, on its corner resizes it, on its body goes to the body. */
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick) {
        // Clicks outside the frame are left to the handler, and every click on the frame returns
        // true, even when the body ignores it.
        if (!this.isMouseOver(event.x(), event.y())) return false;
        if (event.button() == 0) {
            // The close button lies in the title bar, so it is checked before the title-bar grab;
            // closing goes through the handler's close check.
            if (this.isMouseOverCloseButton(event.x(), event.y())) {
                PiPWindowHandler.INSTANCE.closeWindow(this);
                return true;
            }
            // Because the frame check already passed, a point above the body is on the title bar.
            if (event.y() < this.getBodyY()) {
                this.dragging = true;
                this.grabX = event.x() - this.x;
                this.grabY = event.y() - this.y;
                return true;
            }
            // The handle overlaps the body, so a left click there resizes the window instead of
            // reaching the body.
            if (this.isMouseOverResizeHandle(event.x(), event.y())) {
                this.resizing = true;
                return true;
            }
        }
        // Right and middle clicks, and left clicks on the body outside the handle, reach the body
        // in body coordinates.
        if (this.screen != null) this.screen.mouseClicked(this.toBody(event), doubleClick);
        return true;
    }

    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        // The body never saw the press that started a move or resize, so the release that ends it
        // is kept from the body.
        boolean wasMoving = this.dragging || this.resizing;
        this.dragging = false;
        this.resizing = false;
        if (wasMoving) return true;
        return (this.screen != null) && this.screen.mouseReleased(this.toBody(event));
    }

    public boolean mouseDragged(@NotNull MouseButtonEvent event, double dragX, double dragY) {
        if (this.dragging) {
            this.setPosition((float) (event.x() - this.grabX), (float) (event.y() - this.grabY));
            return true;
        }
        if (this.resizing) {
            double scale = this.getRenderScale();
            // The new size is the distance from the body's corner to the mouse, at least 1 px,
            // converted to body units; setSize then enforces the minimum, and the body is
            // re-initialised at that size.
            int newWidth = PiPWindowBodySizing.screenSize((int) Math.max(1, event.x() - this.getBodyX()), scale);
            int newHeight = PiPWindowBodySizing.screenSize((int) Math.max(1, event.y() - this.getBodyY()), scale);
            this.setSize(newWidth, newHeight);
            this.initScreen();
            return true;
        }
        double scale = this.getRenderScale();
        // The drag deltas are divided by the scale to turn GUI pixels into body units, as the
        // position is.
        return (this.screen != null) && this.screen.mouseDragged(this.toBody(event), dragX / scale, dragY / scale);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return (this.screen != null) && this.screen.mouseScrolled(this.toBodyX(mouseX), this.toBodyY(mouseY), scrollX, scrollY);
    }

    public void mouseMoved(double mouseX, double mouseY) {
        if (this.screen != null) this.screen.mouseMoved(this.toBodyX(mouseX), this.toBodyY(mouseY));
    }

    public boolean keyPressed(@NotNull KeyEvent event) {
        // Key and character events carry no position, so they pass through unchanged.
        return (this.screen != null) && this.screen.keyPressed(event);
    }

    public boolean keyReleased(@NotNull KeyEvent event) {
        return (this.screen != null) && this.screen.keyReleased(event);
    }

    public boolean charTyped(@NotNull CharacterEvent event) {
        return (this.screen != null) && this.screen.charTyped(event);
    }

    /**
     * Asked before a window is closed from outside its body: the check answers through the
     * decision, now or later (e.g. after a dialog); true closes the window.
     */
    @FunctionalInterface
    public interface CloseWindowCheck {
        /**
         * The window stays open until decision.supply is called, and supply(false) leaves it open.
         */
        void check(@NotNull PiPWindow window, @NotNull CloseDecision decision);
    }

    @FunctionalInterface
    public interface CloseDecision {
        void supply(boolean close);
    }

}
