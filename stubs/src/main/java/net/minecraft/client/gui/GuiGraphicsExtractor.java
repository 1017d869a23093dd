/*
 * Stand-in for the game's GUI render state collector that screens fill in each frame: it knows
 * the GUI size, keeps the pose stack and the scissor stack, and collects the submitted elements
 * in its GuiRenderState. Nothing is drawn; fills, texts and blits are taken without being kept.
 */
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final ScissorStack scissorStack = new ScissorStack();
    /**
     * Nothing in this class adds to this state, so it stays as created; in the game, fills, texts
     * and blits each submit an element to it.
     */
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private int color = -1;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return this.width;
    }

    public int guiHeight() {
        return this.height;
    }

    /**
     * A textured quad at (x, y) of width x height, sampling the region (u, v, uWidth, vHeight) of the
     * textureWidth x textureHeight texture, tinted with the ARGB color (taken, not drawn).
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }

    /** The tint (red, green, blue, alpha from 0 to 1) that textured draws take from here on. */
    public void setColor(float red, float green, float blue, float alpha) {
        this.color = (Math.round(alpha * 255.0F) << 24) | (Math.round(red * 255.0F) << 16) | (Math.round(green * 255.0F) << 8) | Math.round(blue * 255.0F);
    }

    /** The ARGB tint set by setColor, opaque white by default. */
    public int getColor() {
        return this.color;
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    /** A filled rectangle from (minX, minY) to (maxX, maxY) in the current pose. */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** A text line at (x, y) in the current pose. */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    /** The elements submitted in this frame. */
    public GuiRenderState getRenderState() {
        return this.guiRenderState;
    }

    /**
     * Clips what follows to the rectangle inside the current clip; a rectangle the pose turns is
     * clipped to the box around its corners.
     */
    public void enableScissor(int left, int top, int right, int bottom) {
        this.scissorStack.push(new ScreenRectangle(left, top, right - left, bottom - top).transformMaxBounds(this.pose));
    }

    public void disableScissor() {
        this.scissorStack.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        return this.scissorStack.containsPoint(x, y);
    }

    /** The nested clip rectangles; each pushed one is cut down to the one below it. */
    public static class ScissorStack {

        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle push(ScreenRectangle rectangle) {
            ScreenRectangle parent = this.stack.peekLast();
            ScreenRectangle pushed = rectangle;
            if (parent != null) {
                ScreenRectangle intersection = rectangle.intersection(parent);
                pushed = (intersection != null) ? intersection : ScreenRectangle.empty();
            }
            this.stack.addLast(pushed);
            return pushed;
        }

        @Nullable
        public ScreenRectangle pop() {
            if (this.stack.isEmpty()) {
                throw new IllegalStateException("Scissor stack underflow");
            }
            this.stack.removeLast();
            return this.stack.peekLast();
        }

        @Nullable
        public ScreenRectangle peek() {
            return this.stack.peekLast();
        }

        public boolean containsPoint(int x, int y) {
            return this.stack.isEmpty() || this.stack.peekLast().containsPoint(x, y);
        }

    }

}
