package de.ixlevia.fancymenu.customization.decorationoverlay;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.util.rendering.overlay.CollisionAreaBounds;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPointer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for pixel decoration overlays.<p>
 *
 * Provides a pixel drawing surface for the back, element and front render parts, screen-sized
 * pixel canvases, surface groups and the collision boxes of the screen's elements.
 *
 * @see PixelCanvas
 * @see PixelSurfaces
 */
public abstract class PixelDecorationOverlay<O extends PixelDecorationOverlay<?>> extends AbstractDecorationOverlay<O> {

    /**
     * Tracks the mouse cursor relative to this overlay.
     * Updated every frame automatically.
     *
     * @see PixelPointer
     */
    protected final PixelPointer pointer = new PixelPointer();

    /**
     * Random source available to subclasses.
     */
    protected final PixelRandom random = PixelRandom.create();

    /**
     * One graphics instance serves all three render parts, so its quad count adds up across back,
     * element and front within a frame.
     */
    private final PixelGraphics pixelGraphics = new PixelGraphics();
    private final List<PixelCanvas> screenCanvases = new ArrayList<>();
    private final List<PixelSurfaces<?>> surfaces = new ArrayList<>();
    /**
     * Stays empty until the first screen init or tick, and is always replaced as a whole, never
     * changed in place.
     */
    private @NotNull List<CollisionAreaBounds> elementBoxes = List.of();
    /**
     * Width and height start at 0, so the first frame with a real screen size counts as a size
     * change and resizes all canvases and calls onResize.
     */
    private int width = 0;
    private int height = 0;
    private float time = 0.0F;
    private int lastFrameQuadCount = 0;

    /**
     * Called once every frame with the elapsed time since the previous frame.
     */
    protected abstract void update(float deltaSeconds);

    /**
     * Called every frame while rendering the back part.
     */
    protected void drawBack(@NotNull PixelGraphics graphics) {}

    /**
     * Called every frame while rendering the element part.
     */
    protected void drawElement(@NotNull PixelGraphics graphics) {}

    /**
     * Called every frame while rendering the front part.
     */
    protected void drawFront(@NotNull PixelGraphics graphics) {}

    /**
     * Called when the pointer clicks the overlay. Does nothing by default.
     */
    protected void onClick(float x, float y, boolean primaryButton) {
    }

    /**
     * Creates a pixel canvas that gets resized automatically whenever the screen size changes.
     *
     * @return The canvas
     */
    @NotNull
    protected final PixelCanvas createScreenCanvas(@NotNull String name) {
        PixelCanvas canvas = new PixelCanvas(name);
        // Before the first frame this is 0x0; the canvas gets its real size at the next size
        // change in updateFrame.
        canvas.resize(this.width, this.height);
        this.screenCanvases.add(canvas);
        return canvas;
    }

    /**
     * Creates a {@link PixelSurfaces} group that gets updated every frame with the current
     * element collision boxes and screen size.
     *
     * @param stateFactory Optional factory producing the state object of a surface
     * @return The surface group
     */
    @NotNull
    protected final <S> PixelSurfaces<S> createSurfaces(@Nullable Function<PixelSurfaces.Surface<S>, S> stateFactory) {
        PixelSurfaces<S> surfaces = new PixelSurfaces<>(stateFactory);
        // Filled right away so the group has the current boxes and size before its first frame
        // update.
        surfaces.update(this.elementBoxes, this.width, this.height);
        this.surfaces.add(surfaces);
        return surfaces;
    }

    /**
     * @return The collision boxes of the elements of the current screen
     */
    @NotNull
    protected final List<CollisionAreaBounds> getElementBoxes() {
        return this.elementBoxes;
    }

    /**
     * @return The current screen width
     */
    public final int getWidth() {
        return this.width;
    }

    /**
     * @return The current screen height
     */
    public final int getHeight() {
        return this.height;
    }

    /**
     * @return The time in seconds this overlay has been running
     */
    public final float getTime() {
        return this.time;
    }

    @ApiStatus.Internal
    public int getLastFrameQuadCount() {
        return this.lastFrameQuadCount;
    }

    @Override
    protected final void updateFrame(float deltaSeconds, int mouseX, int mouseY) {
        //Expose the previous frame's quad count before the render parts run and add to it
        this.lastFrameQuadCount = this.pixelGraphics.quadCount();
        // Reset after reading, so the exposed count covers exactly one full frame of all three
        // render parts.
        this.pixelGraphics.resetQuadCount();
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        boolean sizeChanged = (screenWidth != this.width) || (screenHeight != this.height);
        this.width = screenWidth;
        this.height = screenHeight;
        if (sizeChanged) {
            for (PixelCanvas canvas : this.screenCanvases) {
                canvas.resize(screenWidth, screenHeight);
            }
        }
        // Runs every frame, not only on resize, because tick can replace the element boxes at any
        // time.
        for (PixelSurfaces<?> surfaces : this.surfaces) {
            surfaces.update(this.elementBoxes, screenWidth, screenHeight);
        }
        this.pointer.update(mouseX, mouseY, screenWidth, screenHeight);
        // Runs after canvases, surfaces and pointer have the new size, and before update, so
        // update already sees the resized state.
        if (sizeChanged) {
            onResize(screenWidth, screenHeight);
        }
        // Time advances before update, so getTime inside update already includes this frame's
        // delta.
        this.time += deltaSeconds;
        update(deltaSeconds);
    }

    /**
     * Called when the screen size changed, after the screen canvases and surface groups got updated.
     */
    protected void onResize(int width, int height) {
    }

    @Override
    protected final void renderBackPart(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // end() runs even if the draw method throws, so the next part can call begin again.
        try {
            drawBack(this.pixelGraphics.begin(graphics, this.width, this.height));
        } finally {
            this.pixelGraphics.end();
        }
    }

    @Override
    protected final void renderElementPart(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        try {
            drawElement(this.pixelGraphics.begin(graphics, this.width, this.height));
        } finally {
            this.pixelGraphics.end();
        }
    }

    @Override
    protected final void renderFrontPart(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        try {
            drawFront(this.pixelGraphics.begin(graphics, this.width, this.height));
        } finally {
            this.pixelGraphics.end();
        }
    }

    @Override
    protected final void onPointerClicked(double mouseX, double mouseY, int button) {
        onClick((float) mouseX, (float) mouseY, button == 0);
    }

    @Override
    public void onScreenInitializedOrResized(@NotNull Screen screen, @NotNull List<AbstractElement> elements) {
        // Replaces the box list; surface groups pick it up on the next updateFrame.
        this.elementBoxes = collectCollisionBoxes(screen, elements);
    }

    @Override
    public void tick(@NotNull Screen screen, @NotNull List<AbstractElement> elements) {
        this.elementBoxes = collectCollisionBoxes(screen, elements);
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        //Release GPU textures while keeping the canvas objects alive for the next screen
        for (PixelCanvas canvas : this.screenCanvases) {
            // The canvases stay in the list and are still resized on later size changes; only
            // their textures are released.
            canvas.releaseTexture();
        }
    }

}
