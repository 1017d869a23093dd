/*
 * Creates pixel overlay textures as game DynamicTextures, registers them with the texture manager
 * under unique fancymenu identifiers, and keeps them in a static list. The first create call hooks
 * a client-tick listener that, at most once per interval, maintains the shared PixelAtlas and then
 * ages the listed textures. Each draw marks a texture as used; a texture that goes
 * IDLE_RUNS_BEFORE_RELEASE maintenance runs without a draw gets closed and dropped. Writes only
 * change the CPU-side native image and reach the GPU after upload; once a texture is closed,
 * write, upload and draw do nothing.
 */
package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.lwjgl.system.MemoryUtil;

/**
 * Creates and cleans up the GPU textures for the pixel overlays.<br>
 * Every few seconds (at the end of a client tick) the shared {@link PixelAtlas}
 * gets maintained, and {@link GameTexture game textures} that nobody drew
 * anything from for a while get released.
 */
public final class PixelTextures {

    /**
     * Two seconds in nanoseconds, compared against the difference of two System.nanoTime readings
     * in onClientTick.
     */
    static final long MAINTENANCE_INTERVAL_NANOS = 2_000_000_000L;

    /**
     * How many maintenance runs (2 seconds each) a texture has to be unused before it gets released
     */
    static final int IDLE_RUNS_BEFORE_RELEASE = 10;

    /**
     * Method reference to create, so callers that only know the Factory interface can still make
     * game textures.
     */
    public static final PixelTexture.Factory FACTORY = PixelTextures::create;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Textures still under maintenance; an entry leaves when it is found closed or gets released
     * for being idle.
     */
    private static final List<GameTexture> TEXTURES = new ArrayList<>();

    /**
     * Appended to every identifier path, so two textures with the same namespace hint still get
     * distinct locations.
     */
    private static long nextTextureId = 0;
    private static boolean maintenanceRegistered = false;
    private static long lastMaintenanceNanos = 0;

    private PixelTextures() {
    }

    @NotNull
    public static PixelTexture create(@NotNull String namespace, int width, int height) {
        if ((width <= 0) || (height <= 0)) {
            throw new IllegalArgumentException("Pixel textures need a size of at least 1x1, got " + width + "x" + height);
        }
        registerMaintenanceIfNeeded();
        // Only lowercase letters, digits and underscores survive, e.g. "My-Overlay" becomes
        // "my_overlay" and the first texture gets the path "pixel_overlay/my_overlay_0".
        String safeNamespace = namespace.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        Identifier location = Identifier.fromNamespaceAndPath("fancymenu", "pixel_overlay/" + safeNamespace + "_" + (nextTextureId++));
        DynamicTexture texture = new DynamicTexture(location::toString, width, height, true);
        // Pushes the blank pixel buffer once, so the GPU side has content before anything gets
        // written or drawn.
        texture.upload();
        Minecraft.getInstance().getTextureManager().register(location, texture);
        GameTexture gameTexture = new GameTexture(location, texture, width, height);
        TEXTURES.add(gameTexture);
        return gameTexture;
    }

    /**
     * @return How many registered textures are alive right now (atlas textures don't count)
     */
    public static int getLiveTextureCount() {
        return TEXTURES.size();
    }

    private static void registerMaintenanceIfNeeded() {
        if (maintenanceRegistered) {
            return;
        }
        maintenanceRegistered = true;
        // Starting the clock here delays the first maintenance run until one full interval after
        // the first texture was created.
        lastMaintenanceNanos = System.nanoTime();
        // The listener ignores the event object and only calls onClientTick.
        EventHandler.INSTANCE.registerListener(event -> onClientTick(), ClientTickEvent.Post.class);
    }

    private static void onClientTick() {
        long now = System.nanoTime();
        if ((now - lastMaintenanceNanos) < MAINTENANCE_INTERVAL_NANOS) {
            return;
        }
        lastMaintenanceNanos = now;
        PixelAtlas.get().maintain();
        //Release unused registered textures
        releaseIdleTextures();
    }

    private static void releaseIdleTextures() {
        // Walks backwards so remove(i) only shifts entries that were already visited.
        for (int i = TEXTURES.size() - 1; i >= 0; i--) {
            GameTexture texture = TEXTURES.get(i);
            if (texture.closed) {
                TEXTURES.remove(i);
            } else if (texture.used) {
                texture.used = false;
                texture.idleRuns = 0;
            } else {
                texture.idleRuns++;
                if (texture.idleRuns >= IDLE_RUNS_BEFORE_RELEASE) {
                    texture.close();
                    TEXTURES.remove(i);
                }
            }
        }
    }

    private static final class GameTexture implements PixelTexture {

        private final Identifier location;
        private final DynamicTexture texture;
        private final int width;
        private final int height;
        private boolean closed = false;
        /**
         * Starts as true, so a new texture isn't counted idle before it had a chance to be drawn.
         */
        private boolean used = true;
        private int idleRuns = 0;

        private GameTexture(@NotNull Identifier location, @NotNull DynamicTexture texture, int width, int height) {
            this.location = location;
            this.texture = texture;
            this.width = width;
            this.height = height;
        }

        @Override
        public int width() {
            return this.width;
        }

        @Override
        public int height() {
            return this.height;
        }

        @Override
        public void write(@NotNull int[] src, int srcOffset, int srcStride, int x, int y, int width, int height) {
            if (this.closed) {
                return;
            }
            if ((x < 0) || (y < 0) || (width < 0) || (height < 0) || ((x + width) > this.width) || ((y + height) > this.height)) {
                throw new IllegalArgumentException("Block " + x + "," + y + " " + width + "x" + height + " is outside of the " + this.width + "x" + this.height + " texture");
            }
            // Computed as a long so a big stride can't overflow, e.g. offset 0, stride 16 and a
            // 4x3 block need 0 + 2 * 16 + 4 = 36 entries. A zero height skips the check.
            if ((srcOffset < 0) || ((height > 0) && ((srcOffset + (((long) (height - 1) * srcStride) + width)) > src.length))) {
                throw new IllegalArgumentException("The source array is too small for a " + width + "x" + height + " block");
            }
            NativeImage image = this.texture.getPixels();
            // Pixels are written straight into native memory at 4 bytes each, hence the shifts by
            // 2.
            long pointer = image.getPointer();
            for (int row = 0; row < height; row++) {
                int sourceIndex = srcOffset + (row * srcStride);
                //The native image stores ABGR, so every ARGB pixel gets converted
                long target = pointer + (((((long) (y + row) * this.width) + x) << 2));
                for (int column = 0; column < width; column++) {
                    MemoryUtil.memPutInt(target + ((long) column << 2), ARGB.toABGR(src[sourceIndex + column]));
                }
            }
        }

        @Override
        public void upload(int startY, int endY) {
            if (this.closed) {
                return;
            }
            // Clamps the range to the texture, so a range outside of it or an empty one returns
            // without uploading.
            startY = Math.max(0, startY);
            endY = Math.min(this.height, endY);
            if (endY <= startY) {
                return;
            }
            if ((startY == 0) && (endY == this.height)) {
                this.texture.upload();
            } else {
                //Only push the changed lines to the GPU
                RenderSystem.getDevice().createCommandEncoder().writeToTexture(this.texture.getTexture(), this.texture.getPixels(), 0, 0, 0, startY, this.width, endY - startY, 0, startY);
            }
        }

        /**
         * Mirroring starts the region at its far edge, e.g. regionX 8 with width 4 and flipX
         * samples from u 12 with width -4, back to u 8.
         */
        @Override
        public void draw(@NotNull GuiGraphicsExtractor graphics, int x, int y, int width, int height, int regionX, int regionY, int regionWidth, int regionHeight, boolean flipX, boolean flipY, int color) {
            if (this.closed) {
                return;
            }
            // Keeps releaseIdleTextures from counting this texture as idle at its next run.
            this.used = true;
            //Negative region sizes make the sampler mirror the region
            graphics.blit(RenderPipelines.GUI_TEXTURED, this.location, x, y,
                    flipX ? (regionX + regionWidth) : regionX, flipY ? (regionY + regionHeight) : regionY, width, height,
                    flipX ? -regionWidth : regionWidth, flipY ? -regionHeight : regionHeight, this.width, this.height, color);
        }

        @Override
        public boolean isClosed() {
            return this.closed;
        }

        @Override
        public void close() {
            if (this.closed) {
                return;
            }
            // Set before the release, so even when the release throws, the texture counts as
            // closed and maintenance drops it from the list.
            this.closed = true;
            try {
                Minecraft.getInstance().getTextureManager().release(this.location);
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to release pixel overlay texture: {}", this.location, ex);
            }
        }

    }

}
