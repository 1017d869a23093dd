/*
 * Draws a blurred, shaped panel onto the main color target as a series of GPU render passes. With
 * blur sampling on, render first downsamples the main target through a chain of half-float level
 * textures. It can then run a horizontal and a vertical Gaussian pass at the deepest level, using
 * a scratch texture, and finally composites that level back onto the main target inside the plan's
 * region, with the shape, tints and rotation from CompositeShape. With blur sampling off, a 1x1
 * placeholder is composited instead. Textures and std140 uniform buffers live in static fields:
 * they are created lazily, rebuilt when the main target size changes, reused across calls, and
 * freed by close or by releaseIfIdle after ten idle seconds.
 */
package de.ixlevia.fancymenu.util.rendering;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

final class GuiBlurPasses {

    /**
     * Each render call refreshes lastUseNanos; once this long passes without one, releaseIfIdle
     * frees every GPU resource held here.
     */
    private static final long IDLE_RELEASE_NANOS = TimeUnit.SECONDS.toNanos(10L);
    /**
     * Format of every level, scratch and placeholder texture; the downsample and Gaussian
     * pipelines declare the same format for their color target.
     */
    private static final GpuFormat LEVEL_FORMAT = GpuFormat.RGBA16_FLOAT;
    private static final String PASS_INFO_UNIFORM = "BlurPassInfo";
    private static final String COMPOSITE_INFO_UNIFORM = "BlurCompositeInfo";
    private static final String IN_SAMPLER = "InSampler";
    private static final String BLUR_SAMPLER = "BlurSampler";
    /**
     * Two std140 vec4 values: output and input size, then direction, sigma and tap count.
     */
    private static final int PASS_INFO_SIZE = 32;
    /**
     * Eight std140 vec4 values, as packed by writeCompositeInfo.
     */
    private static final int COMPOSITE_INFO_SIZE = 128;
    private static final Supplier<String> DOWNSAMPLE_LABEL = () -> "FancyMenu GUI blur downsample";
    private static final Supplier<String> HORIZONTAL_LABEL = () -> "FancyMenu GUI blur horizontal";
    private static final Supplier<String> VERTICAL_LABEL = () -> "FancyMenu GUI blur vertical";
    private static final Supplier<String> COMPOSITE_LABEL = () -> "FancyMenu GUI blur composite";
    private static final Supplier<String> PASS_INFO_BUFFER_LABEL = () -> "FancyMenu GUI blur pass info";
    private static final Supplier<String> COMPOSITE_INFO_BUFFER_LABEL = () -> "FancyMenu GUI blur composite info";
    private static final Vector4f CLEAR_COLOR = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * These uniform names must match the names passed to setUniform in renderLevelPass, or the
     * passes would leave the shader inputs unbound.
     */
    private static final BindGroupLayout PASS_BIND_GROUP_LAYOUT = BindGroupLayout.builder()
            .withUniform(IN_SAMPLER, UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform(PASS_INFO_UNIFORM, UniformType.UNIFORM_BUFFER)
            .build();
    private static final BindGroupLayout COMPOSITE_BIND_GROUP_LAYOUT = BindGroupLayout.builder()
            .withUniform(BLUR_SAMPLER, UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform(COMPOSITE_INFO_UNIFORM, UniformType.UNIFORM_BUFFER)
            .build();
    /**
     * Shared base for the downsample and Gaussian pipelines, so both use the screenquad vertex
     * shader and the pass bind group, and write into LEVEL_FORMAT textures.
     */
    private static final RenderPipeline.Snippet LEVEL_PIPELINE_SNIPPET = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withColorTargetState(new ColorTargetState(Optional.empty(), LEVEL_FORMAT, 15))
            .withVertexShader("core/screenquad")
            .withBindGroupLayout(PASS_BIND_GROUP_LAYOUT)
            .buildSnippet();
    private static final RenderPipeline DOWNSAMPLE_PIPELINE = RenderPipeline.builder(LEVEL_PIPELINE_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/fancymenu_blur_downsample"))
            .withFragmentShader("post/fancymenu_blur_downsample")
            .build();
    private static final RenderPipeline GAUSSIAN_PIPELINE = RenderPipeline.builder(LEVEL_PIPELINE_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/fancymenu_blur_gaussian"))
            .withFragmentShader("post/fancymenu_blur_gaussian")
            .withShaderDefine("FANCYMENU_BLUR_MAX_TAPS", 24)
            .build();
    /**
     * Writes directly onto the main target. Color blends as premultiplied source over destination
     * (ONE, ONE_MINUS_SRC_ALPHA), while the alpha factors ZERO and ONE keep the main target's
     * alpha as it was.
     */
    private static final RenderPipeline COMPOSITE_PIPELINE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/fancymenu_blur_composite"))
            .withVertexShader("core/screenquad")
            .withFragmentShader("post/fancymenu_blur_composite")
            .withColorTargetState(new ColorTargetState(
                    Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ZERO, BlendFactor.ONE)),
                    GpuFormat.RGBA8_UNORM,
                    7))
            .withBindGroupLayout(COMPOSITE_BIND_GROUP_LAYOUT)
            .build();

    /**
     * Indexed by blur level. The downsample loop fills indices 1 through the kernel level, so
     * kernel levels must stay at or below 8; a scratch entry exists only for levels that were the
     * deepest one requested.
     */
    private static final TextureTarget[] LEVEL_TARGETS = new TextureTarget[9];
    private static final TextureTarget[] SCRATCH_TARGETS = new TextureTarget[9];
    /**
     * One pass info buffer per level, written only when that level's texture is created, because
     * its sizes depend only on the main target size and the level.
     */
    private static final GpuBuffer[] DOWNSAMPLE_INFO_BUFFERS = new GpuBuffer[9];
    /**
     * Pass info for the two Gaussian passes, rewritten by updateGaussianInfo only when its cache
     * key no longer matches.
     */
    private static GpuBuffer horizontalInfoBuffer;
    private static GpuBuffer verticalInfoBuffer;
    private static GpuBuffer compositeInfoBuffer;
    /**
     * 1x1 transparent texture that is bound as the blur input when render runs without blur
     * sampling.
     */
    private static TextureTarget placeholderTarget;
    /**
     * Main target size the current level textures were built for; closeLevels sets it to zero so
     * that the next ensureLevels rebuilds.
     */
    private static int levelsTargetWidth;
    private static int levelsTargetHeight;
    /**
     * Cache key for the Gaussian info buffers; a level of -1 means nothing has been written yet or
     * the levels were dropped.
     */
    private static int gaussianLevel = -1;
    private static float gaussianSigma = -1.0f;
    private static int gaussianTaps = -1;
    /**
     * System.nanoTime of the last render; 0 marks everything as already released, which keeps
     * releaseIfIdle from closing again.
     */
    private static long lastUseNanos;

    private GuiBlurPasses() {
    }

    /**
     * Downsample pass i samples level i-1, or the main view when i is 1, and writes level i. For a
     * kernel level of 3 the chain is main to 1, 1 to 2, 2 to 3, and then the Gaussian passes read
     * and write level 3. Each pass is limited to the plan's region for that step.
     */
    static void render(@NotNull RenderTarget mainTarget, @NotNull GuiBlurPlan plan, boolean sampleBlur, @NotNull CompositeShape shape) {
        GpuTextureView mainView = mainTarget.getColorTextureView();
        // Without a color view there is nothing to sample or draw into, so nothing is recorded and
        // lastUseNanos is left unchanged.
        if (mainView == null) {
            return;
        }

        // Stamped before any allocation, so releaseIfIdle measures idle time from this call.
        lastUseNanos = System.nanoTime();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GuiBlurKernel.Kernel kernel = plan.kernel();
        GpuTextureView blurView;
        if (sampleBlur) {
            int level = kernel.level();
            // Must run before updateGaussianInfo and the passes: it builds the textures and
            // downsample buffers the loop indexes, and on a size change it resets gaussianLevel,
            // so updateGaussianInfo rewrites its buffers with the new sizes.
            ensureLevels(mainTarget.width, mainTarget.height, level);
            updateGaussianInfo(plan);

            GpuTextureView source = mainView;
            for (int i = 1; i <= level; i++) {
                GpuTextureView output = LEVEL_TARGETS[i].getColorTextureView();
                renderLevelPass(encoder, DOWNSAMPLE_LABEL, DOWNSAMPLE_PIPELINE, output, source, sampler, DOWNSAMPLE_INFO_BUFFERS[i], plan.downsample(i));
                source = output;
            }

            blurView = LEVEL_TARGETS[level].getColorTextureView();
            // With zero taps the downsampled level is the final blur. Otherwise the horizontal
            // pass writes the level into scratch and the vertical pass writes it back, so either
            // way the result ends up in LEVEL_TARGETS[level].
            if (kernel.taps() > 0) {
                GpuTextureView scratchView = SCRATCH_TARGETS[level].getColorTextureView();
                renderLevelPass(encoder, HORIZONTAL_LABEL, GAUSSIAN_PIPELINE, scratchView, blurView, sampler, horizontalInfoBuffer, plan.horizontal());
                renderLevelPass(encoder, VERTICAL_LABEL, GAUSSIAN_PIPELINE, blurView, scratchView, sampler, verticalInfoBuffer, plan.vertical());
            }
        } else {
            // The composite still runs against the placeholder; writeCompositeInfo sets the blur
            // flag to 0 and the blur size to 1x1 to match it.
            blurView = getPlaceholderView();
        }

        // Rewritten on every call, because the shape and the target size can differ from one call
        // to the next.
        writeCompositeInfo(plan, sampleBlur, mainTarget.width, mainTarget.height, shape);
        GuiBlurPlan.Region region = plan.composite();
        try (RenderPass renderPass = encoder.createRenderPass(
                COMPOSITE_LABEL,
                mainView,
                Optional.empty(),
                null,
                OptionalDouble.empty(),
                toRenderArea(region)
        )) {
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(COMPOSITE_PIPELINE));
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform(COMPOSITE_INFO_UNIFORM, compositeInfoBuffer);
            renderPass.setUniform(BLUR_SAMPLER, blurView, sampler);
            // The scissor matches the render area, so the draw changes only pixels inside the
            // composite region.
            renderPass.enableScissor(region.x(), region.y(), region.width(), region.height());
            // Three vertices and one instance with no vertex buffer bound, so the screenquad
            // vertex shader has to produce the positions itself.
            renderPass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Does nothing until something has been rendered since the last close, and because close sets
     * lastUseNanos back to 0, repeated calls after a release do nothing either.
     */
    static void releaseIfIdle() {
        if (lastUseNanos != 0L && System.nanoTime() - lastUseNanos > IDLE_RELEASE_NANOS) {
            close();
        }
    }

    /**
     * Frees level, scratch and placeholder textures and all info buffers, so the next render
     * recreates what it needs lazily. The Gaussian sigma and taps stay set, but the null buffers
     * still force updateGaussianInfo to rewrite.
     */
    static void close() {
        closeLevels();
        closeTarget(placeholderTarget);
        placeholderTarget = null;
        horizontalInfoBuffer = closeBuffer(horizontalInfoBuffer);
        verticalInfoBuffer = closeBuffer(verticalInfoBuffer);
        compositeInfoBuffer = closeBuffer(compositeInfoBuffer);
        lastUseNanos = 0L;
    }

    /**
     * Records one pass that samples input through the sampler and writes output, limited by render
     * area and scissor to region. An empty region records nothing, which leaves the output's
     * earlier contents in place.
     */
    private static void renderLevelPass(
            @NotNull CommandEncoder encoder,
            @NotNull Supplier<String> label,
            @NotNull RenderPipeline pipeline,
            @NotNull GpuTextureView output,
            @NotNull GpuTextureView input,
            @NotNull GpuSampler sampler,
            @NotNull GpuBuffer passInfo,
            @NotNull GuiBlurPlan.Region region
    ) {
        if (region.isEmpty()) {
            return;
        }
        try (RenderPass renderPass = encoder.createRenderPass(
                label,
                output,
                Optional.empty(),
                null,
                OptionalDouble.empty(),
                toRenderArea(region)
        )) {
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform(PASS_INFO_UNIFORM, passInfo);
            renderPass.setUniform(IN_SAMPLER, input, sampler);
            renderPass.enableScissor(region.x(), region.y(), region.width(), region.height());
            renderPass.draw(3, 1, 0, 0);
        }
    }

    @NotNull
    private static RenderPass.RenderArea toRenderArea(@NotNull GuiBlurPlan.Region region) {
        return new RenderPass.RenderArea(region.x(), region.y(), region.width(), region.height());
    }

    private static void ensureLevels(int targetWidth, int targetHeight, int level) {
        if (targetWidth != levelsTargetWidth || targetHeight != levelsTargetHeight) {
            closeLevels();
            levelsTargetWidth = targetWidth;
            levelsTargetHeight = targetHeight;
        }

        // Existing textures are kept, so raising the level only adds deeper ones, and lowering it
        // leaves deeper ones allocated until the next size change or close.
        for (int i = 1; i <= level; i++) {
            if (LEVEL_TARGETS[i] == null) {
                int width = GuiBlurPlan.levelSize(targetWidth, i);
                int height = GuiBlurPlan.levelSize(targetHeight, i);
                LEVEL_TARGETS[i] = createLevelTarget("FancyMenu GUI blur level " + i, width, height);
                // Level 1 reads the full main target and deeper levels read the previous level's
                // size; direction, sigma and taps are zero for downsample passes.
                int sourceWidth = i == 1 ? targetWidth : GuiBlurPlan.levelSize(targetWidth, i - 1);
                int sourceHeight = i == 1 ? targetHeight : GuiBlurPlan.levelSize(targetHeight, i - 1);
                DOWNSAMPLE_INFO_BUFFERS[i] = writePassInfo(DOWNSAMPLE_INFO_BUFFERS[i], width, height, sourceWidth, sourceHeight, 0f, 0f, 0f, 0);
            }
        }

        // Only the deepest level needs a scratch texture, since the Gaussian passes ping-pong
        // there.
        if (SCRATCH_TARGETS[level] == null) {
            SCRATCH_TARGETS[level] = createLevelTarget(
                    "FancyMenu GUI blur scratch " + level,
                    GuiBlurPlan.levelSize(targetWidth, level),
                    GuiBlurPlan.levelSize(targetHeight, level)
            );
        }
    }

    @NotNull
    private static TextureTarget createLevelTarget(@NotNull String label, int width, int height) {
        TextureTarget target = new TextureTarget(label, width, height, LEVEL_FORMAT, null);
        // Cleared to transparent black on creation, so texels that no pass has written yet read as
        // zero.
        if (target.getColorTexture() != null) {
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(target.getColorTexture(), CLEAR_COLOR);
        }
        return target;
    }

    private static void updateGaussianInfo(@NotNull GuiBlurPlan plan) {
        GuiBlurKernel.Kernel kernel = plan.kernel();
        int level = kernel.level();
        // Nothing is written when no Gaussian passes will run, or when level, sigma and taps equal
        // the last write and both buffers still exist.
        if (kernel.taps() <= 0
                || (level == gaussianLevel
                && kernel.sigma() == gaussianSigma
                && kernel.taps() == gaussianTaps
                && horizontalInfoBuffer != null
                && verticalInfoBuffer != null)) {
            return;
        }

        // Both passes read and write textures of the deepest level's size, so input and output
        // sizes are equal; only the direction differs, (1,0) for horizontal and (0,1) for
        // vertical.
        int width = plan.levelWidth(level);
        int height = plan.levelHeight(level);
        horizontalInfoBuffer = writePassInfo(horizontalInfoBuffer, width, height, width, height, 1f, 0f, kernel.sigma(), kernel.taps());
        verticalInfoBuffer = writePassInfo(verticalInfoBuffer, width, height, width, height, 0f, 1f, kernel.sigma(), kernel.taps());
        gaussianLevel = level;
        gaussianSigma = kernel.sigma();
        gaussianTaps = kernel.taps();
    }

    @NotNull
    private static GpuBuffer writePassInfo(
            @Nullable GpuBuffer buffer,
            int outputWidth,
            int outputHeight,
            int inputWidth,
            int inputHeight,
            float directionX,
            float directionY,
            float sigma,
            int taps
    ) {
        // The bytes live on the LWJGL memory stack and are valid only inside this block, so the
        // upload has to happen before the stack is popped.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The tap count is stored as a float in the last component.
            ByteBuffer data = Std140Builder.onStack(stack, PASS_INFO_SIZE)
                    .putVec4(outputWidth, outputHeight, inputWidth, inputHeight)
                    .putVec4(directionX, directionY, sigma, taps)
                    .get();
            return writeUniformBuffer(buffer, PASS_INFO_BUFFER_LABEL, data);
        }
    }

    private static void writeCompositeInfo(@NotNull GuiBlurPlan plan, boolean sampleBlur, int targetWidth, int targetHeight, @NotNull CompositeShape shape) {
        GuiBlurKernel.Kernel kernel = plan.kernel();
        int level = kernel.level();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, COMPOSITE_INFO_SIZE)
                    .putVec4(shape.x(), shape.y(), shape.width(), shape.height())
                    .putVec4(shape.bottomLeftRadius(), shape.bottomRightRadius(), shape.topRightRadius(), shape.topLeftRadius())
                    .putVec4(shape.rotation().m00(), shape.rotation().m01(), shape.rotation().m10(), shape.rotation().m11())
                    .putVec4(shape.tint().red(), shape.tint().green(), shape.tint().blue(), shape.tint().alpha())
                    .putVec4(shape.headerTint().red(), shape.headerTint().green(), shape.headerTint().blue(), shape.headerTint().alpha())
                    .putVec4(shape.shapeType(), shape.roundness(), shape.headerHeight(), shape.opacity())
                    .putVec4(
                            sampleBlur ? plan.levelWidth(level) : 1f,
                            sampleBlur ? plan.levelHeight(level) : 1f,
                            kernel.levelScale(),
                            kernel.strength()
                    )
                    .putVec4(targetWidth, targetHeight, sampleBlur ? 1f : 0f, 0f)
                    .get();
            compositeInfoBuffer = writeUniformBuffer(compositeInfoBuffer, COMPOSITE_INFO_BUFFER_LABEL, data);
        }
    }

    @NotNull
    private static GpuBuffer writeUniformBuffer(@Nullable GpuBuffer buffer, @NotNull Supplier<String> label, @NotNull ByteBuffer data) {
        // A buffer is reused only while it is open and exactly the data's size; otherwise it is
        // closed and replaced by a new buffer created with the data as its contents. Each field
        // always receives data of one size, so after the first call the update path is used.
        if (buffer == null || buffer.isClosed() || buffer.size() != data.remaining()) {
            closeBuffer(buffer);
            return RenderSystem.getDevice().createBuffer(label, 136, data);
        }

        // Updates the existing buffer in place, so the same GpuBuffer that later passes bind stays
        // valid.
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer;
    }

    @NotNull
    private static GpuTextureView getPlaceholderView() {
        // Created once and kept across closeLevels; only close frees it.
        if (placeholderTarget == null) {
            placeholderTarget = createLevelTarget("FancyMenu GUI blur placeholder", 1, 1);
        }
        return placeholderTarget.getColorTextureView();
    }

    private static void closeLevels() {
        // Clears every index, not just the levels last used. Resetting gaussianLevel makes
        // updateGaussianInfo rewrite its buffers for the new level size, even though those buffers
        // stay open.
        for (int i = 0; i < LEVEL_TARGETS.length; i++) {
            closeTarget(LEVEL_TARGETS[i]);
            closeTarget(SCRATCH_TARGETS[i]);
            LEVEL_TARGETS[i] = null;
            SCRATCH_TARGETS[i] = null;
            DOWNSAMPLE_INFO_BUFFERS[i] = closeBuffer(DOWNSAMPLE_INFO_BUFFERS[i]);
        }
        levelsTargetWidth = 0;
        levelsTargetHeight = 0;
        gaussianLevel = -1;
    }

    private static void closeTarget(@Nullable TextureTarget target) {
        if (target != null) {
            target.destroyBuffers();
        }
    }

    @Nullable
    private static GpuBuffer closeBuffer(@Nullable GpuBuffer buffer) {
        if (buffer != null && !buffer.isClosed()) {
            buffer.close();
        }
        return null;
    }

    /**
     * Panel geometry and colors. Every field goes into the composite uniform: colors as RGBA
     * floats, the rotation as its four matrix entries, and shapeType, roundness, headerHeight and
     * opacity together in one vec4.
     */
    record CompositeShape(
            float x,
            float y,
            float width,
            float height,
            float topLeftRadius,
            float topRightRadius,
            float bottomRightRadius,
            float bottomLeftRadius,
            @NotNull RenderRotationUtil.Rotation2D rotation,
            @NotNull DrawableColor.FloatColor tint,
            @NotNull DrawableColor.FloatColor headerTint,
            float shapeType,
            float roundness,
            float headerHeight,
            float opacity
    ) {
    }

}
