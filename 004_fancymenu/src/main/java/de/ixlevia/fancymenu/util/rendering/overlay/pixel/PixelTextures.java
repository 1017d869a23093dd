/*
 * Creates per-canvas dynamic textures, registers each one with the game's texture manager and
 * keeps them in one static list. The first create call registers a client tick listener. About
 * every two seconds that listener maintains the PixelAtlas and releases textures that went unused
 * for ten runs in a row. GameTexture writes ARGB pixels straight into the native image memory,
 * uploads only the dirty rows, and draws quads through a render type bound to its own GL id. The
 * draw calls set the used flag and the maintenance runs read it, which is how the two paths
 * cooperate.
 */
package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinNativeImage;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_5253;
import net.minecraft.class_757;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Creates and manages the dynamic game textures for {@link PixelCanvas}es.
 * <p>
 * A maintenance run on the client tick maintains the {@link PixelAtlas} and releases textures
 * that were not drawn for a number of runs in a row.
 *
 * @see PixelTexture
 * @see PixelAtlas
 * @see PixelCanvas
 */
public final class PixelTextures {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The factory every {@link PixelCanvas} can be created with.
     */
    public static final PixelTexture.Factory FACTORY = PixelTextures::create;

    /** Time between two maintenance runs. */
    static final long MAINTENANCE_INTERVAL_NANOS = 2L * 1000 * 1000 * 1000;
    /** How many unused maintenance runs a texture survives before it gets released (20 seconds). */
    static final int IDLE_RUNS_BEFORE_RELEASE = 10;

    /**
     * Holds every texture created and not yet dropped by a maintenance run. A texture closed from
     * outside stays here until the next run removes it.
     */
    private static final List<GameTexture> TEXTURES = new ArrayList<>();
    /**
     * Counter appended to each path. Names that sanitize to the same text still get distinct
     * locations: "My Canvas" and "my-canvas" both become my_canvas, then my_canvas_0 and
     * my_canvas_1.
     */
    private static long nextTextureId = 0;
    private static boolean maintenanceRegistered = false;
    /**
     * Time of the last maintenance run. It is set when the listener is registered, so the first
     * run comes about two seconds after the first texture is created.
     */
    private static long lastMaintenanceNanos = 0;

    private PixelTextures() {
    }

    /**
     * Creates a new dynamic texture for a {@link PixelCanvas}.
     *
     * @param name Any name, used in the texture path.
     */
    @NotNull
    public static PixelTexture create(@NotNull String name, int width, int height) {
        if ((width < 1) || (height < 1)) {
            throw new IllegalArgumentException("Pixel textures need a size of at least 1x1, got " + width + "x" + height);
        }
        // Registration happens before anything is tracked, so every tracked texture is covered by
        // maintenance.
        registerMaintenanceIfNeeded();
        // Each character outside a-z, 0-9 and underscore becomes an underscore after lowercasing,
        // so the path stays within the characters a resource location accepts.
        String path = "pixel_overlay/" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_") + "_" + (nextTextureId++);
        class_2960 location = class_2960.method_60655("fancymenu", path);
        class_1043 dynamicTexture = new class_1043(width, height, true);
        // This is the same call upload uses when the whole texture is dirty, so the new image is
        // on the GPU before the first draw.
        dynamicTexture.method_4524();
        // The location is kept so that close can release the texture again by location.
        class_310.method_1551().method_1531().method_4616(location, dynamicTexture);
        GameTexture texture = new GameTexture(location, dynamicTexture, width, height);
        TEXTURES.add(texture);
        return texture;
    }

    /**
     * How many textures are tracked right now.
     */
    public static int getLiveTextureCount() {
        // This count also includes textures closed from outside that the next run has not yet
        // removed.
        return TEXTURES.size();
    }

    // ----- maintenance -----

    private static void registerMaintenanceIfNeeded() {
        if (maintenanceRegistered) return;
        maintenanceRegistered = true;
        lastMaintenanceNanos = System.nanoTime();
        EventHandler.INSTANCE.registerListener(event -> onClientTick(), ClientTickEvent.Post.class);
    }

    private static void onClientTick() {
        long now = System.nanoTime();
        // A tick 1.5 s after the last run returns here. A tick at 2.1 s runs and restarts the
        // clock from that moment, so the spacing between runs follows tick timing rather than a
        // fixed schedule.
        if ((now - lastMaintenanceNanos) < MAINTENANCE_INTERVAL_NANOS) return;
        lastMaintenanceNanos = now;
        PixelAtlas.get().maintain();
        releaseIdleTextures();
    }

    private static void releaseIdleTextures() {
        // The loop walks backwards so that remove(i) only shifts entries it has already visited.
        for (int i = TEXTURES.size() - 1; i >= 0; i--) {
            GameTexture texture = TEXTURES.get(i);
            if (texture.closed) {
                TEXTURES.remove(i);
                continue;
            }
            // The texture was drawn since the last run, so its flag and idle count reset. New
            // textures start as used, so one that is never drawn is released on the 11th run: the
            // first run only clears the flag, and the next ten count up to 10.
            if (texture.used) {
                texture.used = false;
                texture.idleRuns = 0;
                continue;
            }
            texture.idleRuns++;
            if (texture.idleRuns >= IDLE_RUNS_BEFORE_RELEASE) {
                texture.close();
                TEXTURES.remove(i);
            }
        }
    }

    // ----- implementations -----

    @NotNull
    private static class_1921 createRenderType(int glTexture) {
        // Each texture gets its own render type, so getBuffer in draw returns a buffer whose setup
        // binds exactly this GL id. The setup lambda runs before these vertices are drawn and the
        // clear lambda runs after.
        return new class_1921("fancymenu_pixel_overlay", class_290.field_1575, class_293.class_5596.field_27382, 256, false, false,
                () -> {
                    RenderSystem.setShader(class_757::method_34543);
                    RenderSystem.setShaderTexture(0, glTexture);
                    RenderSystem.enableBlend();
                    // Color uses normal alpha blending. Alpha uses ONE for the source, so a
                    // translucent pixel adds to the destination's coverage instead of scaling it
                    // down.
                    RenderSystem.blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
                    // 515 is GL_LEQUAL
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthFunc(515);
                },
                () -> {
                    // These steps undo the setup, leaving blend and the depth test disabled and
                    // the blend function at its default for whatever draws next.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthFunc(515);
                }) {};
    }

    private static final class GameTexture implements PixelTexture {

        private final class_2960 location;
        private final class_1043 texture;
        private final class_1921 renderType;
        private final int width;
        private final int height;
        private boolean closed = false;
        /** Set by draw calls, cleared by the maintenance runs. */
        private boolean used = true;
        /**
         * Counts consecutive maintenance runs without a draw; it is reset whenever used was set.
         */
        private int idleRuns = 0;

        private GameTexture(@NotNull class_2960 location, @NotNull class_1043 texture, int width, int height) {
            this.location = location;
            this.texture = texture;
            // The GL id is read once here, so the render type keeps binding this id for the whole
            // life of the object.
            this.renderType = PixelTextures.createRenderType(texture.method_4624());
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
        public void write(@NotNull int[] source, int sourceOffset, int sourceStride, int x, int y, int width, int height) {
            // Writes to a closed texture are ignored silently instead of touching freed image
            // memory.
            if (this.closed) return;
            // On a 16x16 texture, x=10 with width 8 reaches 18 and throws before any memory is
            // written.
            if ((x < 0) || (y < 0) || (width < 0) || (height < 0) || ((x + width) > this.width) || ((y + height) > this.height)) {
                throw new IllegalArgumentException("Block " + x + "," + y + " " + width + "x" + height + " is outside of the " + this.width + "x" + this.height + " texture");
            }
            // For offset 0, stride 20, width 16 and height 3, the last row ends at 0 + 2*20 + 16 =
            // 56, so source needs at least 56 ints. The long math keeps a large stride times
            // height from wrapping around.
            if ((sourceOffset < 0) || ((height > 0) && ((((long) sourceOffset) + (((long) (height - 1)) * sourceStride) + width) > source.length))) {
                throw new IllegalArgumentException("The source array is too small for a " + width + "x" + height + " block");
            }
            class_1011 image = Objects.requireNonNull(this.texture.method_4525());
            // This is the raw address of the native pixel buffer. Writes go straight to CPU memory
            // and reach the GPU only when upload is called.
            long pointer = ((IMixinNativeImage) (Object) image).get_pixels_FancyMenu();
            for (int row = 0; row < height; row++) {
                int start = sourceOffset + row * sourceStride;
                // Four bytes per pixel, row-major by texture width. For width 16, the pixel at
                // (2,3) starts at (3*16 + 2) * 4 = 200 bytes past pointer.
                long address = pointer + ((((long) (y + row) * this.width) + x) << 2);
                for (int column = 0; column < width; column++) {
                    // Converts ARGB to the ABGR layout of the native image
                    MemoryUtil.memPutInt(address + (((long) column) << 2), class_5253.class_8045.method_60675(source[start + column]));
                }
            }
        }

        @Override
        public void upload(int dirtyTop, int dirtyBottom) {
            if (this.closed) return;
            // Clamping to the texture keeps oversized ranges usable. For height 32, a range of
            // -3..40 becomes 0..32, which then takes the full upload path below. An empty or
            // inverted range returns early.
            dirtyTop = Math.max(0, dirtyTop);
            dirtyBottom = Math.min(this.height, dirtyBottom);
            if (dirtyBottom <= dirtyTop) return;
            if ((dirtyTop == 0) && (dirtyBottom == this.height)) {
                this.texture.method_4524();
                return;
            }
            // Only the dirty rows get uploaded, not the whole texture
            this.texture.method_23207();
            // Source and target both begin at row dirtyTop and span the full width. A dirty range
            // of 4..10 sends six rows to y 4.
            Objects.requireNonNull(this.texture.method_4525()).method_4312(0, 0, dirtyTop, 0, dirtyTop, this.width, (dirtyBottom - dirtyTop), false, false);
        }

        @Override
        public void draw(@NotNull class_332 graphics, int x, int y, int width, int height, int u, int v, int regionWidth, int regionHeight, boolean flipX, boolean flipY, int color) {
            if (this.closed) return;
            // Marks the texture as drawn so the next maintenance run resets its idle count.
            this.used = true;
            // Pixel coordinates become 0..1 fractions: on a 64-wide texture, u=16 with regionWidth
            // 16 gives 0.25 to 0.5.
            float u0 = ((float) u) / this.width;
            float u1 = ((float) (u + regionWidth)) / this.width;
            float v0 = ((float) v) / this.height;
            float v1 = ((float) (v + regionHeight)) / this.height;
            // Flipping swaps the texture coordinates of the flipped axis
            if (flipX) {
                float swap = u0;
                u0 = u1;
                u1 = swap;
            }
            if (flipY) {
                float swap = v0;
                v0 = v1;
                v1 = swap;
            }
            Matrix4f pose = graphics.method_51448().method_23760().method_23761();
            float x0 = x;
            float y0 = y;
            float x1 = x + width;
            float y1 = y + height;
            class_4588 vertex = graphics.method_51450().getBuffer(this.renderType);
            // The corners are emitted in the order top-left, bottom-left, bottom-right, top-right,
            // each transformed by the current pose and tinted with color.
            vertex.method_22918(pose, x0, y0, 0).method_22913(u0, v0).method_39415(color);
            vertex.method_22918(pose, x0, y1, 0).method_22913(u0, v1).method_39415(color);
            vertex.method_22918(pose, x1, y1, 0).method_22913(u1, v1).method_39415(color);
            vertex.method_22918(pose, x1, y0, 0).method_22913(u1, v0).method_39415(color);
        }

        @Override
        public boolean isClosed() {
            return this.closed;
        }

        @Override
        public void close() {
            // Only the first close releases the location. If that release throws, the error is
            // only logged; closed is already true, so close is not retried and the next
            // maintenance run drops the entry.
            if (this.closed) return;
            this.closed = true;
            try {
                class_310.method_1551().method_1531().method_4615(this.location);
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to release pixel overlay texture: {}", this.location, ex);
            }
        }

    }

}
