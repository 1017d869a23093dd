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
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Creates and manages the dedicated vanilla textures behind pixel overlay surfaces.<br>
 * <br>
 * The renderer calls {@link #flush()} after all pixel overlays of a frame were drawn.<br>
 * <br>
 * Every two seconds, the {@link PixelAtlas} gets maintained and dedicated textures that were closed or not drawn for a
 * few checks in a row are released.<br>
 * <br>
 * <b>Not thread-safe; always called from the client/render thread!</b>
 */
public final class PixelTextures {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Factory that creates pixel overlay surfaces as textures managed by this class. */
    public static final PixelTexture.Factory FACTORY = PixelTextures::create;

    /** Live game textures, tracked so {@link #getLiveTextureCount()} works and idle or closed ones can be released. */
    private static final List<GameTexture> TEXTURES = new ArrayList<>();

    private static final QuadBatch BATCH = new QuadBatch();

    /**
     * Never reset, so ids are not reused while the game runs.
     */
    private static long nextTextureId = 0L;
    private static boolean maintenanceRegistered = false;
    private static long lastMaintenanceNanos = 0L;

    private PixelTextures() {
    }

    /**
     * Creates a dedicated texture of the given size and registers it at the texture manager.
     *
     * @param name Only shows up in the managed texture ids, makes debugging easier.
     * @throws IllegalArgumentException If width or height is smaller than 1.
     */
    @SuppressWarnings("resource")
    @NotNull
    public static PixelTexture create(@NotNull String name, int width, int height) {
        if ((width < 1) || (height < 1)) {
            throw new IllegalArgumentException("Pixel textures need a size of at least 1x1, got " + width + "x" + height);
        }
        registerMaintenanceIfNeeded();
        // The name is lowercased and every other character becomes '_'. The counter keeps ids
        // unique for equal names, e.g. "My Overlay!" gives "my_overlay__0".
        String path = "pixel_overlay/" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_") + "_" + (nextTextureId++);
        class_2960 location = new class_2960("fancymenu", path);
        class_1043 texture = new class_1043(width, height, true);
        // The same call upload() uses for a whole-texture upload, done once for the fresh image.
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(location, texture);
        GameTexture gameTexture = new GameTexture(location, texture, width, height);
        TEXTURES.add(gameTexture);
        return gameTexture;
    }

    /** Number of dedicated textures currently tracked by this manager. */
    public static int getLiveTextureCount() {
        return TEXTURES.size();
    }

    /** One solid fill, through the shared {@link QuadBatch}. */
    static void fill(@NotNull class_332 graphics, int x, int y, int width, int height, int argb) {
        // Converts width and height into the opposite corner.
        BATCH.fill(graphics.method_51448().method_23760().method_23761(), x, y, x + width, y + height, argb);
    }

    /** Draws everything queued in the shared batch. */
    static void flush() {
        BATCH.flush();
    }

    private static void registerMaintenanceIfNeeded() {
        if (maintenanceRegistered) {
            return;
        }
        // The flag is set first, so the listener is registered only once for the whole lifetime of
        // the class.
        maintenanceRegistered = true;
        lastMaintenanceNanos = System.nanoTime();
        EventHandler.INSTANCE.registerListener(event -> onClientTick(), ClientTickEvent.Post.class);
    }

    /** Runs the periodic maintenance of the atlas and the dedicated textures. */
    private static void onClientTick() {
        long now = System.nanoTime();
        // Compares a difference of nanoTime values, which stays correct if the counter wraps.
        if ((now - lastMaintenanceNanos) < PixelTextures.MAINTENANCE_INTERVAL_NANOS) {
            return;
        }
        lastMaintenanceNanos = now;
        PixelAtlas.get().maintain();
        releaseIdleTextures();
    }

    /**
     * Releases dedicated textures that were not drawn for {@link #IDLE_RUNS_BEFORE_RELEASE} maintenance runs in a row
     * and drops closed ones from the registry.
     */
    private static void releaseIdleTextures() {
        // Iterates backwards so that remove(i) does not skip the entry after a removed one.
        for (int i = TEXTURES.size() - 1; i >= 0; i--) {
            GameTexture texture = TEXTURES.get(i);
            if (texture.closed) {
                TEXTURES.remove(i);
            } else if (texture.used) {
                texture.used = false;
                texture.idleRuns = 0;
            } else if (++texture.idleRuns >= IDLE_RUNS_BEFORE_RELEASE) {
                texture.close();
                TEXTURES.remove(i);
            }
        }
    }

    /** Two seconds between maintenance runs. */
    static final long MAINTENANCE_INTERVAL_NANOS = 2_000_000_000L;

    /** Maintenance runs in a row without being drawn before a dedicated texture gets released. */
    static final int IDLE_RUNS_BEFORE_RELEASE = 10;

    /** The native image stores pixels as ABGR ints, so red and blue get swapped on the way in. */
    private static int argbToAbgr(int argb) {
        // Keeps alpha and green in place and swaps the red and blue bytes, e.g. 0x80112233 becomes
        // 0x80332211.
        return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    /** A dedicated vanilla texture behind a pixel overlay surface. */
    private static final class GameTexture implements PixelTexture {

        private final class_2960 location;
        private final class_1043 texture;
        private final int width;
        private final int height;
        private boolean closed = false;

        /** Was drawn since the last maintenance run, see {@link #releaseIdleTextures()}. */
        private boolean used = true;

        /** Maintenance runs in a row without being drawn. */
        private int idleRuns = 0;

        private GameTexture(@NotNull class_2960 location, @NotNull class_1043 texture, int width, int height) {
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
        public void write(@NotNull int[] source, int sourceOffset, int sourceStride, int x, int y, int width, int height) {
            // Closed textures silently ignore writes, uploads and draws.
            if (this.closed) {
                return;
            }
            // A zero-sized block passes these checks and writes nothing.
            if ((x < 0) || (y < 0) || (width < 0) || (height < 0) || ((x + width) > this.width) || ((y + height) > this.height)) {
                throw new IllegalArgumentException("Block " + x + "," + y + " " + width + "x" + height + " is outside of the " + this.width + "x" + this.height + " texture");
            }
            // The last row only needs width entries, not a full stride. With offset 0, stride 10,
            // width 4 and height 3 the array needs 24 entries. The long cast keeps large offsets
            // and strides from overflowing.
            if ((sourceOffset < 0) || ((height > 0) && ((sourceOffset + (long) (height - 1) * sourceStride + width) > source.length))) {
                throw new IllegalArgumentException("The source array is too small for a " + width + "x" + height + " block");
            }
            // Throws if the texture no longer has an image.
            class_1011 image = Objects.requireNonNull(this.texture.method_4525());
            long pointer = ((IMixinNativeImage)(Object) image).get_pixels_FancyMenu();
            for (int row = 0; row < height; row++) {
                int sourceRow = sourceOffset + row * sourceStride;
                // Four bytes per pixel, hence the shift by 2. The row index is widened to long
                // before multiplying so large textures cannot overflow int.
                long memoryRow = pointer + (((long)(y + row) * this.width + x) << 2);
                for (int column = 0; column < width; column++) {
                    MemoryUtil.memPutInt(memoryRow + ((long) column << 2), argbToAbgr(source[sourceRow + column]));
                }
            }
        }

        @Override
        public void upload(int firstRow, int endRow) {
            if (this.closed) {
                return;
            }
            // The range is clamped to the texture, and an empty or inverted range does nothing.
            firstRow = Math.max(0, firstRow);
            endRow = Math.min(this.height, endRow);
            if (endRow <= firstRow) {
                return;
            }
            if (PixelTextures.BATCH.holds(this)) {
                //Never write into a texture that is still waiting in this frame's batch
                PixelTextures.BATCH.flush();
            }
            // The whole texture goes through a single upload. Otherwise only rows firstRow to
            // endRow - 1, at full width, are sent.
            if ((firstRow == 0) && (endRow == this.height)) {
                this.texture.method_4524();
            } else {
                this.texture.method_23207();
                Objects.requireNonNull(this.texture.method_4525()).method_22619(0, 0, firstRow, 0, firstRow, this.width, endRow - firstRow, false, false, false, false);
            }
        }

        @Override
        public void draw(@NotNull class_332 graphics, int x, int y, int width, int height, int u, int v, int uWidth, int vHeight, boolean flipX, boolean flipY, int color) {
            if (this.closed) {
                return;
            }
            // Marks the texture as drawn so the next maintenance run keeps it.
            this.used = true;
            // Pixel coordinates become 0..1, e.g. u 16 and uWidth 32 on a 64-wide texture give
            // 0.25 to 0.75. Flipping swaps the two ends.
            float u1 = (float) u / this.width;
            float u2 = (float)(u + uWidth) / this.width;
            float v1 = (float) v / this.height;
            float v2 = (float)(v + vHeight) / this.height;
            PixelTextures.BATCH.textured(graphics.method_51448().method_23760().method_23761(), this, x, y, x + width, y + height, flipX ? u2 : u1, flipY ? v2 : v1, flipX ? u1 : u2, flipY ? v1 : v2, color);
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
            if (PixelTextures.BATCH.holds(this)) {
                //Finish draws using this texture before the texture is gone
                PixelTextures.BATCH.flush();
            }
            // Set after the flush so queued draws still reach the texture. A failed release below
            // is only logged, and the texture stays closed.
            this.closed = true;
            try {
                class_310.method_1551().method_1531().method_4615(this.location);
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to release pixel overlay texture: {}", this.location, ex);
            }
        }
    }

    /**
     * Collects consecutive quads of the same kind (and, for textured quads, the same texture and tint) in a shared
     * vertex buffer and draws them with a single call once the kind, texture or tint changes or {@link #flush()} is called.
     */
    private static final class QuadBatch {

        private static final int NONE = 0;
        private static final int FILLED = 1;
        private static final int TEXTURED = 2;

        private static final int INITIAL_CAPACITY = 4096;

        @Nullable
        private class_287 builder = null;

        private int kind = NONE;
        @Nullable
        private GameTexture texture = null;

        /** For {@link #TEXTURED}, always {@code -1} for filled runs. */
        private int tint = -1;

        private void fill(@NotNull Matrix4f pose, float x1, float y1, float x2, float y2, int argb) {
            if (this.kind != FILLED) {
                this.begin(FILLED, null, -1);
            }
            class_287 builder = Objects.requireNonNull(this.builder);
            // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
            int a = (argb >>> 24);
            int r = ((argb >> 16) & 0xFF);
            int g = ((argb >> 8) & 0xFF);
            int b = (argb & 0xFF);
            builder.method_22918(pose, x1, y1, 0.0F).method_1336(r, g, b, a).method_1344();
            builder.method_22918(pose, x1, y2, 0.0F).method_1336(r, g, b, a).method_1344();
            builder.method_22918(pose, x2, y2, 0.0F).method_1336(r, g, b, a).method_1344();
            builder.method_22918(pose, x2, y1, 0.0F).method_1336(r, g, b, a).method_1344();
        }

        private void textured(@NotNull Matrix4f pose, @NotNull GameTexture texture, float x1, float y1, float x2, float y2, float u1, float v1, float u2, float v2, int tint) {
            // A new run starts whenever kind, texture or tint differs from the queued one, and
            // that flushes the previous run.
            if ((this.kind != TEXTURED) || (this.texture != texture) || (this.tint != tint)) {
                this.begin(TEXTURED, texture, tint);
            }
            class_287 builder = Objects.requireNonNull(this.builder);
            builder.method_22918(pose, x1, y1, 0.0F).method_22913(u1, v1).method_1344();
            builder.method_22918(pose, x1, y2, 0.0F).method_22913(u1, v2).method_1344();
            builder.method_22918(pose, x2, y2, 0.0F).method_22913(u2, v2).method_1344();
            builder.method_22918(pose, x2, y1, 0.0F).method_22913(u2, v1).method_1344();
        }

        private boolean holds(@NotNull GameTexture texture) {
            return (this.kind == TEXTURED) && (this.texture == texture);
        }

        private void begin(int kind, @Nullable GameTexture texture, int tint) {
            this.flush();
            // The builder is created on first use and reused for all later runs.
            if (this.builder == null) {
                this.builder = new class_287(INITIAL_CAPACITY);
            }
            // Fills use a position and color format, textured quads a position and texture
            // coordinate format. This matches the vertex calls in fill() and textured().
            this.builder.method_1328(class_293.class_5596.field_27382, (kind == FILLED) ? class_290.field_1576 : class_290.field_1585);
            this.kind = kind;
            this.texture = texture;
            this.tint = tint;
        }

        private void flush() {
            if (this.kind == NONE) {
                return;
            }
            int kind = this.kind;
            GameTexture texture = this.texture;
            int tint = this.tint;
            // The state is cleared before drawing, so the batch is NONE again even if the draw
            // below throws.
            this.kind = NONE;
            this.texture = null;
            class_287.class_7433 data = Objects.requireNonNull(this.builder).method_1326();
            // Only the shader color is saved and restored. Blend is always switched off and reset
            // to the default function afterwards, whatever it was before.
            float[] previousColor = RenderSystem.getShaderColor();
            float previousRed = previousColor[0];
            float previousGreen = previousColor[1];
            float previousBlue = previousColor[2];
            float previousAlpha = previousColor[3];
            try {
                if (kind == FILLED) {
                    RenderSystem.setShader(class_757::method_34540);
                    // Fill colors live in the vertices, so the shader color is set to white to
                    // leave them unchanged.
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                } else {
                    RenderSystem.setShader(class_757::method_34542);
                    RenderSystem.setShaderTexture(0, Objects.requireNonNull(texture).texture.method_4624());
                    // The tint is applied through the shader color, e.g. 0x80FF0000 gives (1, 0,
                    // 0, about 0.5). This is why a tint change has to start a new batch.
                    RenderSystem.setShaderColor(((tint >> 16) & 0xFF) / 255.0F, ((tint >> 8) & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F, (tint >>> 24) / 255.0F);
                }
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
                class_286.method_43433(data);
            } finally {
                RenderSystem.setShaderColor(previousRed, previousGreen, previousBlue, previousAlpha);
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            }
        }
    }
}
