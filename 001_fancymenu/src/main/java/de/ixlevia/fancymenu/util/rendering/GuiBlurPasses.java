/*
 * Blurs a region of the screen render target and composites it back through a shaped, tinted mask.
 * A caller first runs captureScissor, which records the GL scissor state and clips the plan's
 * region; then render downsamples the screen through the level targets, runs the two gaussian
 * passes and draws the composite into the screen. The level targets, scratch targets, shaders and
 * captured scissor box are static state shared by every call. releaseIfIdle frees the targets
 * after ten seconds without a render, and close frees the targets and the shaders.
 */
package de.ixlevia.fancymenu.util.rendering;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import de.ixlevia.fancymenu.util.MinecraftResourceReloadObserver;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

// Shader-based GUI blur: downsamples the screen target through a chain of level targets, blurs the
// last level with a separable gaussian (horizontal then vertical pass) and composites the result
// back into the screen target. Level targets are released after a period without use.
final class GuiBlurPasses {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Ten seconds without a render call; releaseIfIdle compares against this.
     */
    private static final long IDLE_RELEASE_NANOS = TimeUnit.SECONDS.toNanos(10L);
    private static final String DOWNSAMPLE_SHADER_NAME = "fancymenu_blur_downsample";
    private static final String GAUSSIAN_SHADER_NAME = "fancymenu_blur_gaussian";
    private static final String COMPOSITE_SHADER_NAME = "fancymenu_blur_composite";
    private static final String IN_SAMPLER = "InSampler";
    private static final String BLUR_SAMPLER = "BlurSampler";

    /**
     * The suppliers read the static fields when invoked, so they always yield the shader loaded at
     * that moment, including one reloaded after clearShaders.
     */
    private static final Supplier<ShaderInstance> DOWNSAMPLE_SHADER = () -> GuiBlurPasses.downsampleShader;
    private static final Supplier<ShaderInstance> GAUSSIAN_SHADER = () -> GuiBlurPasses.gaussianShader;
    private static final Supplier<ShaderInstance> COMPOSITE_SHADER = () -> GuiBlurPasses.compositeShader;

    /**
     * Slot n holds the target for downsample level n; slot 0 is never filled by ensureLevels.
     * SCRATCH_TARGETS fills only the slot of the level in use, as the gaussian pass's
     * intermediate.
     */
    private static final LevelTarget[] LEVEL_TARGETS = new LevelTarget[9];
    private static final LevelTarget[] SCRATCH_TARGETS = new LevelTarget[9];
    /**
     * Holds x, y, width and height as GL reports them for GL_SCISSOR_BOX; render reads it to
     * restore the box, so it must come from the captureScissor call of the same draw.
     */
    private static final int[] SCISSOR_BOX = new int[4];

    private static ShaderInstance downsampleShader;
    private static ShaderInstance gaussianShader;
    private static ShaderInstance compositeShader;

    /**
     * Set after a load error and left set until clearShaders runs, so a broken shader is not
     * reloaded on every frame.
     */
    private static boolean shadersFailed;
    private static boolean reloadListenerRegistered;
    private static boolean scissorActive;
    private static int levelsTargetWidth;
    private static int levelsTargetHeight;
    /**
     * Zero means no render since the last release, so releaseIfIdle has nothing to free.
     */
    private static long lastUseNanos;

    private GuiBlurPasses() {
    }

    @SuppressWarnings("resource")
    static boolean captureScissor(@NotNull GuiBlurPlan.Region clip) {
        // Also stored for render, which uses it to choose between restoring the captured box and
        // the other branch at the end.
        scissorActive = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (!scissorActive) {
            return !clip.isEmpty();
        }
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, SCISSOR_BOX);
        // GL gives the box as origin plus size, so it is turned into corners: a box of (10, 20,
        // 100, 50) intersects the clip with (10, 20, 110, 70).
        clip.intersect(SCISSOR_BOX[0], SCISSOR_BOX[1], SCISSOR_BOX[0] + SCISSOR_BOX[2], SCISSOR_BOX[1] + SCISSOR_BOX[3]);
        return !clip.isEmpty();
    }

    static void render(@NotNull RenderTarget screen, @NotNull GuiBlurPlan plan, boolean blurActive,
                       @NotNull CompositeShape shape) {
        if (!ensureShaders()) {
            return;
        }
        // Marks the targets as in use even when blurActive is false and no target is touched.
        lastUseNanos = System.nanoTime();
        GuiBlurKernel.Kernel kernel = plan.kernel();
        RenderSystem.m_69465_();
        RenderSystem.m_69458_(false);
        RenderSystem.m_69444_(true, true, true, true);
        RenderSystem.m_69461_();
        int blurredTexture = 0;
        if (blurActive) {
            // Requires a level from 1 to 8 when blur is active: the arrays have nine slots and
            // only slots 1 and up are created.
            int level = kernel.level();
            ensureLevels(screen.f_83915_, screen.f_83916_, level);
            // The screen's filter is changed only for the downsample reads and put back before the
            // composite.
            int previousFilter = screen.f_83922_;
            screen.m_83936_(9729);
            int sourceTexture = screen.m_83975_();
            int sourceWidth = screen.f_83915_;
            int sourceHeight = screen.f_83916_;
            // Each pass reads the previous pass's texture, starting from the full-size screen, so
            // level n is built from level n minus 1.
            for (int n = 1; n <= level; n++) {
                LevelTarget target = LEVEL_TARGETS[n];
                downsampleShader.m_173356_("BlurSizes")
                        .m_5805_(target.width, target.height, sourceWidth, sourceHeight);
                renderLevelPass(DOWNSAMPLE_SHADER, downsampleShader, target, sourceTexture, plan.downsample(n));
                sourceTexture = target.textureId;
                sourceWidth = target.width;
                sourceHeight = target.height;
            }
            screen.m_83936_(previousFilter);
            LevelTarget lodTarget = LEVEL_TARGETS[level];
            // With no taps the downsampled level is composited without a gaussian pass.
            if (kernel.taps() > 0) {
                LevelTarget scratchTarget = SCRATCH_TARGETS[level];
                gaussianShader.m_173356_("BlurSizes").m_5805_(lodTarget.width, lodTarget.height,
                        lodTarget.width, lodTarget.height);
                gaussianShader.m_173356_("BlurKernel").m_5805_(1.0F, 0.0F, kernel.sigma(), kernel.taps());
                // Horizontal pass reads the level into the scratch target; the vertical pass reads
                // scratch back into the level, so the level target ends up holding the final blur.
                renderLevelPass(GAUSSIAN_SHADER, gaussianShader, scratchTarget, lodTarget.textureId, plan.horizontal());
                gaussianShader.m_173356_("BlurKernel").m_5805_(0.0F, 1.0F, kernel.sigma(), kernel.taps());
                renderLevelPass(GAUSSIAN_SHADER, gaussianShader, lodTarget, scratchTarget.textureId, plan.vertical());
            }
            blurredTexture = lodTarget.textureId;
        }
        screen.m_83947_(true);
        RenderSystem.m_69478_();
        // Colour is added over the destination scaled by one minus source alpha, while destination
        // alpha is kept as is (source factor zero, destination factor one).
        RenderSystem.m_69416_(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        writeCompositeUniforms(plan, blurActive, screen.f_83915_, screen.f_83916_, shape);
        // When blur is inactive this binds texture 0; TargetInfo's third component tells the
        // shader that no blurred input is present.
        compositeShader.m_173350_(BLUR_SAMPLER, blurredTexture);
        GuiBlurPlan.Region composite = plan.composite();
        // Only the plan's composite region of the screen is written.
        RenderSystem.m_69488_(composite.x(), composite.y(), composite.width(), composite.height());
        RenderSystem.m_157427_(COMPOSITE_SHADER);
        drawTargetQuad();
        RenderSystem.m_69453_();
        // Undoes the false passed to the same call before the passes.
        RenderSystem.m_69458_(true);
        if (scissorActive) {
            // Restores the box captured by captureScissor, so the caller's clipping still applies
            // to what it draws next.
            RenderSystem.m_69488_(SCISSOR_BOX[0], SCISSOR_BOX[1], SCISSOR_BOX[2], SCISSOR_BOX[3]);
        } else {
            RenderSystem.m_69471_();
        }
    }

    static void releaseIfIdle() {
        // System.nanoTime differences are compared rather than raw values, which stays correct if
        // the counter wraps. Example: last use at t, call at t plus 11 s, so 11 s is over the 10 s
        // limit and the targets are freed; shaders stay loaded.
        if (lastUseNanos == 0L || System.nanoTime() - lastUseNanos <= IDLE_RELEASE_NANOS) {
            return;
        }
        closeLevels();
        lastUseNanos = 0L;
    }

    static void close() {
        closeLevels();
        clearShaders();
        lastUseNanos = 0L;
    }

    @SuppressWarnings("resource")
    private static void renderLevelPass(@NotNull Supplier<ShaderInstance> shaderSupplier, @NotNull ShaderInstance shader,
                                        @NotNull LevelTarget target, int sampler, @NotNull GuiBlurPlan.Region region) {
        // An empty region skips the pass entirely, leaving the target with whatever it held
        // before.
        if (region.isEmpty()) {
            return;
        }
        target.bindWrite();
        // The sampler is set on the instance before the supplier is installed, so the draw samples
        // this pass's input.
        shader.m_173350_(IN_SAMPLER, sampler);
        RenderSystem.m_69488_(region.x(), region.y(), region.width(), region.height());
        RenderSystem.m_157427_(shaderSupplier);
        drawTargetQuad();
    }

    private static void writeCompositeUniforms(@NotNull GuiBlurPlan plan, boolean blurActive, int targetWidth, int targetHeight,
                                               @NotNull CompositeShape shape) {
        GuiBlurKernel.Kernel kernel = plan.kernel();
        int level = kernel.level();
        compositeShader.m_173356_("Rect").m_5805_(shape.x(), shape.y(), shape.width(), shape.height());
        // The shader receives the radii in a different order from the record's fields:
        // bottom-left, bottom-right, top-right, top-left.
        compositeShader.m_173356_("CornerRadii").m_5805_(shape.bottomLeftRadius(), shape.bottomRightRadius(),
                shape.topRightRadius(), shape.topLeftRadius());
        // The 2x2 rotation is passed row by row: m00, m01, then m10, m11.
        compositeShader.m_173356_("Rotation").m_5805_(shape.rotation().m00(), shape.rotation().m01(),
                shape.rotation().m10(), shape.rotation().m11());
        compositeShader.m_173356_("Tint").m_5805_(shape.tint().red(), shape.tint().green(), shape.tint().blue(),
                shape.tint().alpha());
        compositeShader.m_173356_("HeaderTint").m_5805_(shape.headerTint().red(), shape.headerTint().green(),
                shape.headerTint().blue(), shape.headerTint().alpha());
        compositeShader.m_173356_("ShapeInfo").m_5805_(shape.shapeType(), shape.roundness(), shape.headerHeight(), shape.opacity());
        // Without blur the level size is fixed to 1 by 1, since no level texture is bound.
        compositeShader.m_173356_("SampleInfo").m_5805_(blurActive ? plan.levelWidth(level) : 1.0F,
                blurActive ? plan.levelHeight(level) : 1.0F, kernel.levelScale(), kernel.strength());
        compositeShader.m_173356_("TargetInfo").m_5805_(targetWidth, targetHeight,
                blurActive ? 1.0F : 0.0F, 0.0F);
    }

    @SuppressWarnings("resource")
    private static void drawTargetQuad() {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // Positions only, the same vertex format the shaders are created with in createShader; the
        // quad spans 0 to 1 on both axes.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(0.0, 0.0, 0.0).m_5752_();
        buffer.m_5483_(1.0, 0.0, 0.0).m_5752_();
        buffer.m_5483_(1.0, 1.0, 0.0).m_5752_();
        buffer.m_5483_(0.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void ensureLevels(int width, int height, int level) {
        // A change in screen size frees every level, because each level's size is derived from the
        // screen size; the new size is then recorded.
        if (width != levelsTargetWidth || height != levelsTargetHeight) {
            closeLevels();
            levelsTargetWidth = width;
            levelsTargetHeight = height;
        }
        // Levels are created lazily and kept, so a later call with a lower level reuses the
        // existing ones.
        for (int n = 1; n <= level; n++) {
            if (LEVEL_TARGETS[n] == null) {
                LEVEL_TARGETS[n] = new LevelTarget(GuiBlurPlan.levelSize(width, n), GuiBlurPlan.levelSize(height, n));
            }
        }
        if (SCRATCH_TARGETS[level] == null) {
            SCRATCH_TARGETS[level] = new LevelTarget(GuiBlurPlan.levelSize(width, level), GuiBlurPlan.levelSize(height, level));
        }
    }

    private static void closeLevels() {
        // Walks every slot, including slot 0, in both arrays, and nulls each so ensureLevels
        // recreates them.
        for (int n = 0; n < LEVEL_TARGETS.length; n++) {
            if (LEVEL_TARGETS[n] != null) {
                LEVEL_TARGETS[n].close();
                LEVEL_TARGETS[n] = null;
            }
            if (SCRATCH_TARGETS[n] != null) {
                SCRATCH_TARGETS[n].close();
                SCRATCH_TARGETS[n] = null;
            }
        }
        // Zero never equals a real screen size, so the next ensureLevels records the size again.
        levelsTargetWidth = 0;
        levelsTargetHeight = 0;
    }

    private static boolean ensureShaders() {
        ensureReloadListener();
        if (shadersFailed) {
            return false;
        }
        // createShader keeps any shader already loaded, so after a partial load only the missing
        // ones are created.
        if (downsampleShader == null || gaussianShader == null || compositeShader == null) {
            try {
                downsampleShader = createShader(downsampleShader, DOWNSAMPLE_SHADER_NAME);
                gaussianShader = createShader(gaussianShader, GAUSSIAN_SHADER_NAME);
                compositeShader = createShader(compositeShader, COMPOSITE_SHADER_NAME);
            } catch (Exception ex) {
                // Shaders already created before the error stay loaded until clearShaders closes
                // them.
                shadersFailed = true;
                LOGGER.error("[FANCYMENU] Failed to load GUI blur shaders!", ex);
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("resource")
    private static ShaderInstance createShader(@Nullable ShaderInstance current, @NotNull String shaderName) throws Exception {
        return current != null ? current
                : new ShaderInstance(Minecraft.m_91087_().m_91098_(), shaderName, DefaultVertexFormat.f_85814_);
    }

    private static void ensureReloadListener() {
        if (reloadListenerRegistered) {
            return;
        }
        reloadListenerRegistered = true;
        // Registered once. When a resource reload starts, clearShaders is handed to
        // RenderSystem.m_69879_; it closes the shaders and clears shadersFailed, so the next
        // render loads them again.
        MinecraftResourceReloadObserver.addReloadListener(action -> {
            if (action == MinecraftResourceReloadObserver.ReloadAction.STARTING) {
                RenderSystem.m_69879_(GuiBlurPasses::clearShaders);
            }
        });
    }

    private static void clearShaders() {
        downsampleShader = closeShader(downsampleShader);
        gaussianShader = closeShader(gaussianShader);
        compositeShader = closeShader(compositeShader);
        // Clearing the failure flag lets the next ensureShaders retry loading.
        shadersFailed = false;
    }

    /**
     * Always returns null so callers can close and clear a field in one assignment.
     */
    private static @Nullable ShaderInstance closeShader(@Nullable ShaderInstance shader) {
        if (shader != null) {
            shader.close();
        }
        return null;
    }

    /**
     * Owns one texture and the framebuffer that renders into it; each level and scratch slot holds
     * one of these, sized by GuiBlurPlan.levelSize.
     */
    private static final class LevelTarget {

        private final int width;
        private final int height;
        private final int textureId;
        private final int framebufferId;

        @SuppressWarnings("resource")
        private LevelTarget(int width, int height) {
            this.width = width;
            this.height = height;
            this.textureId = GlStateManager.m_84111_();
            GlStateManager.m_84544_(this.textureId);
            // Linear filtering, clamped to edge
            GlStateManager.m_84331_(3553, 10241, 9729);
            GlStateManager.m_84331_(3553, 10240, 9729);
            GlStateManager.m_84331_(3553, 10242, 33071);
            GlStateManager.m_84331_(3553, 10243, 33071);
            // Half-float RGBA storage
            GlStateManager.m_84209_(3553, 0, 34842, width, height, 0, 6408, 5126, null);
            GlStateManager.m_84544_(0);
            this.framebufferId = GlStateManager.m_84543_();
            GlStateManager.m_84486_(36160, this.framebufferId);
            GlStateManager.m_84173_(36160, 36064, 3553, this.textureId, 0);
            // An incomplete framebuffer is only logged; the target is kept and used anyway.
            int status = GlStateManager.m_84508_(36160);
            if (status != 36053) {
                LOGGER.error("[FANCYMENU] GUI blur level framebuffer is incomplete: {}", status);
            }
            RenderSystem.m_69471_();
            GlStateManager.m_84430_(0, 0, width, height);
            GlStateManager.m_84318_(0.0F, 0.0F, 0.0F, 0.0F);
            GlStateManager.m_84266_(16384, Minecraft.f_91002_);
        }

        @SuppressWarnings("resource")
        private void bindWrite() {
            // Binds this target's framebuffer and passes its full width and height, so each pass
            // draws over the whole target.
            GlStateManager.m_84486_(36160, this.framebufferId);
            GlStateManager.m_84430_(0, 0, this.width, this.height);
        }

        @SuppressWarnings("resource")
        private void close() {
            // Deletes the framebuffer and then the texture; the ids must not be used after this.
            GlStateManager.m_84502_(this.framebufferId);
            GlStateManager.m_84541_(this.textureId);
        }

    }

    /**
     * Geometry, corner radii, rotation, colours and shape settings that writeCompositeUniforms
     * copies into the composite shader's uniforms.
     */
    record CompositeShape(float x, float y, float width, float height,
                          float topLeftRadius, float topRightRadius,
                          float bottomRightRadius, float bottomLeftRadius,
                          @NotNull RenderRotationUtil.Rotation2D rotation,
                          @NotNull DrawableColor.FloatColor tint,
                          @NotNull DrawableColor.FloatColor headerTint,
                          float shapeType, float roundness, float headerHeight, float opacity) {
    }

}
