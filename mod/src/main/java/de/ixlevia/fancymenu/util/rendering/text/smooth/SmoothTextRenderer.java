/*
 * Draws and measures text through a SmoothFont, accepting plain strings, Components and
 * FormattedCharSequences. Plain strings go through layoutLegacy; sequences are written into the
 * shared styled-text scratch buffer and laid out from it. The resulting layout's unscaled width
 * and line count are multiplied by the requested size. Drawing resets the shared mesh, fills it
 * with the layout (shadow pass first) or with an icon, then hands each non-empty batch to the GUI
 * render state together with a copied pose and the active scissor. The scratch buffer and the mesh
 * are static and refilled on every call, so one call must finish before the next begins.
 */
package de.ixlevia.fancymenu.util.rendering.text.smooth;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinGuiGraphicsExtractor;
import de.ixlevia.fancymenu.util.rendering.GuiScissorUtil;
import de.ixlevia.fancymenu.util.window.WindowHandler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3x2f;

/** Public rendering entry point that shapes text, flattens it into a layout, then emits mesh batches. */
public final class SmoothTextRenderer {

    private SmoothTextRenderer() {}

    /**
     * Shared zero result returned for empty text or a non-positive size, so these cases allocate
     * nothing.
     */
    private static final TextDimensions EMPTY_DIMENSIONS = new TextDimensions(0.0F, 0.0F);

    /**
     * Reused by every sequence layout and reset before each use, so its contents are only
     * meaningful until the next layout call.
     */
    private static final SmoothStyledText STYLED_SCRATCH = new SmoothStyledText(128);
    /**
     * The single mesh that every draw fills between beginMesh and submitMesh.
     */
    private static final SmoothTextMesh MESH = new SmoothTextMesh();

    /** Drops cached layouts. */
    public static void clearCaches() {
        SmoothFontManager.clearLayoutCaches();
    }

    /**
     * Renders a plain legacy string. Line breaks are honored when multiline rendering is enabled in the options.
     */
    public static TextDimensions renderText(@NotNull GuiGraphicsExtractor graphics, @NotNull SmoothFont font,
                                            @NotNull String text, float x, float y, int color, float size, boolean shadow) {
        if (text.isEmpty() || size <= 0.0F) {
            return EMPTY_DIMENSIONS;
        }
        // The multiline option is read at call time, so changing it affects the next call without
        // clearing anything.
        return render(graphics, font, font.layoutLegacy(text, isMultilineEnabled()), x, y, color, size, shadow);
    }

    public static TextDimensions renderText(@NotNull GuiGraphicsExtractor graphics, @NotNull SmoothFont font,
                                            @NotNull Component text, float x, float y, int color, float size, boolean shadow) {
        // Converts to visual order first, so Components share the sequence path, including its
        // size check.
        return renderText(graphics, font, text.getVisualOrderText(), x, y, color, size, shadow);
    }

    public static TextDimensions renderText(@NotNull GuiGraphicsExtractor graphics, @NotNull SmoothFont font,
                                            @NotNull FormattedCharSequence text, float x, float y, int color, float size, boolean shadow) {
        // Only the EMPTY instance is caught here by identity; other sequences with no characters
        // still go through layout and render.
        if (size <= 0.0F || text == FormattedCharSequence.EMPTY) {
            return EMPTY_DIMENSIONS;
        }
        return render(graphics, font, layout(font, text), x, y, color, size, shadow);
    }

    /** Measures a plain legacy string. */
    public static float getTextWidth(@NotNull SmoothFont font, @NotNull String text, float size) {
        if (text.isEmpty() || size <= 0.0F) {
            return 0.0F;
        }
        // Layout width is in units of one size, so a width of 12.5 at size 8 gives 100.
        return font.layoutLegacy(text, isMultilineEnabled()).width * size;
    }

    public static float getTextWidth(@NotNull SmoothFont font, @NotNull Component text, float size) {
        return getTextWidth(font, text.getVisualOrderText(), size);
    }

    public static float getTextWidth(@NotNull SmoothFont font, @NotNull FormattedCharSequence text, float size) {
        if (size <= 0.0F || text == FormattedCharSequence.EMPTY) {
            return 0.0F;
        }
        return layout(font, text).width * size;
    }

    /**
     * Returns the single-line caret positions of the text, scaled by the given size.
     */
    public static @NotNull float[] getCaretPositions(@NotNull SmoothFont font, @NotNull FormattedCharSequence text, float size) {
        // reset(false) always shapes a single line, whatever the multiline option says, so the
        // carets describe one line.
        SmoothTextLayout layout = font.layout(STYLED_SCRATCH.reset(false).appendSequence(text));
        // The carets are cloned so that scaling them leaves the layout's own array untouched.
        float[] carets = layout.carets.clone();
        for (int i = 0; i < carets.length; i++) {
            carets[i] *= size;
        }
        return carets;
    }

    /** Renders an icon glyph; unknown codepoints are ignored. */
    public static void renderIcon(@NotNull GuiGraphicsExtractor graphics, @NotNull SmoothFont font, int codepoint,
                                  float x, float y, float width, float height, int color) {
        if (width <= 0.0F || height <= 0.0F) {
            return;
        }
        // A null result means the font has no icon for this codepoint, and nothing is drawn.
        SmoothFont.IconGlyph icon = font.iconGlyph(codepoint);
        if (icon == null) {
            return;
        }
        // beginMesh must run before any add call and submitMesh after it, because both work on the
        // shared mesh.
        Matrix3x2f pose = beginMesh(graphics, font);
        MESH.addIcon(icon, x, y, width, height, color);
        submitMesh(graphics, pose);
    }

    private static @NotNull SmoothTextLayout layout(@NotNull SmoothFont font, @NotNull FormattedCharSequence text) {
        return font.layout(STYLED_SCRATCH.reset(isMultilineEnabled()).appendSequence(text));
    }

    private static @NotNull TextDimensions render(@NotNull GuiGraphicsExtractor graphics, @NotNull SmoothFont font,
                                                  @NotNull SmoothTextLayout layout, float x, float y, int color, float size,
                                                  boolean shadow) {
        // A layout with no lines has no size at all.
        if (layout.lineCount == 0) {
            return EMPTY_DIMENSIONS;
        }
        // Height is the line count times the scaled line height, so 3 lines at a line height of 10
        // give 30.
        TextDimensions dimensions = new TextDimensions(layout.width * size, layout.lineCount * font.getLineHeight(size));
        // Text made only of invisible glyphs still reports its size but submits nothing.
        if (layout.glyphCount == 0 && layout.decorationCount == 0) {
            return dimensions;
        }
        Matrix3x2f pose = beginMesh(graphics, font);
        // The shadow pass is added before the main pass, so its quads come before the main quads
        // in the batches.
        if (shadow) {
            MESH.addLayout(layout, x, y, size, color, true);
        }
        MESH.addLayout(layout, x, y, size, color, false);
        submitMesh(graphics, pose);
        return dimensions;
    }

    // Copies the current GUI pose so the submitted batches keep it.
    private static @NotNull Matrix3x2f beginMesh(@NotNull GuiGraphicsExtractor graphics, @NotNull SmoothFont font) {
        // The pose is copied so that later pose changes made by the caller do not alter what was
        // already submitted; its components and the GUI scale configure the mesh.
        Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        MESH.begin(font, pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21,
                (float) WindowHandler.getGuiScale());
        return pose;
    }

    private static void submitMesh(@NotNull GuiGraphicsExtractor graphics, @NotNull Matrix3x2f pose) {
        // The scissor is captured at submit time and stored in each render state.
        ScreenRectangle scissor = GuiScissorUtil.getActiveScissor(graphics);
        GuiRenderState renderState = ((IMixinGuiGraphicsExtractor) graphics).get_guiRenderState_FancyMenu();
        for (int i = 0; i < MESH.batchCount(); i++) {
            SmoothTextMesh.Batch batch = MESH.batchAt(i);
            SmoothGlyphAtlas.Page page = batch.page;
            // Batches with no atlas page or no quads are skipped, since there is nothing to draw
            // with them.
            if (page != null && batch.quadCount > 0) {
                renderState.addGuiElement(new SmoothTextRenderState(pose, batch, page.texture.textureSetup(), scissor));
            }
        }
    }

    private static boolean isMultilineEnabled() {
        // Read on each call rather than cached.
        return FancyMenu.getOptions().smoothFontMultilineRendering.getValue();
    }
}
