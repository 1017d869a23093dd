package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.smooth.SmoothFont;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;

import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Measurement and drawing of markdown text in the font currently in use, either the vanilla
 * Minecraft font or the UI system font. Shadows exist only in vanilla rendering.
 */
final class MarkdownTextFont {

    private final MarkdownRenderer renderer;
    private @Nullable MarkdownFontMetrics metrics = null;

    /**
     * Applied on every coverage check. The field is neither private nor final, so the lookup can
     * be replaced.
     */
    @NotNull Function<Identifier, MarkdownFontCoverage> fontCoverage = MarkdownFontCoverage::of;

    MarkdownTextFont(@NotNull MarkdownRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * @return Whether this font renders with the vanilla Minecraft font rather than the UI system
     *         font. Inline-code fonts only apply then.
     */
    boolean isMinecraftFont() {
        // Vanilla applies when UI font rendering is off, or when it is on but the UI is set to use
        // the Minecraft font.
        return !this.renderer.uiFontRenderingEnabled || UIBase.shouldUseMinecraftFontForUIRendering();
    }

    /**
     * @return The font used for inline code spans, or {@code null} if none is set or the Minecraft
     *         font is not in use.
     */
    @Nullable Identifier getCodeFont() {
        Identifier font = this.renderer.style.codeFont.get();
        return (font != null) && this.isMinecraftFont() ? font : null;
    }

    /**
     * @return The given style with the inline-code font applied, or unchanged if there is none.
     */
    @NotNull Style withCodeFont(@NotNull Style style) {
        Identifier font = this.getCodeFont();
        return (font != null) ? style.withFont(new FontDescription.Resource(font)) : style;
    }

    /**
     * @return Whether the inline-code font can render the given code point. Inline code without a
     *         code font always counts as covered, leaving everything to the main font.
     */
    boolean codeFontHas(int codePoint) {
        Identifier codeFont = this.getCodeFont();
        return (codeFont == null) || this.fontCoverage.apply(codeFont).has(codePoint);
    }

    /**
     * @return A render component for the given segment. If the segment uses the inline-code font,
     *         runs of glyphs that font cannot render are given the default font instead.
     */
    @NotNull Component component(@NotNull Style style, @NotNull String text, boolean separateTrailingSpace) {
        Identifier codeFont = this.getCodeFont();
        // Only segments whose style carries exactly the code font are split; other segments, and
        // all segments when no code font applies, take the plain path below.
        if ((codeFont != null) && hasFont(style, codeFont)) {
            MarkdownFontCoverage coverage = this.fontCoverage.apply(codeFont);
            if (coverage.hasAll(text)) {
                return MarkdownTextFragment.createRenderComponent(style, text, separateTrailingSpace);
            }
            // Children carry only the font, so the rest of the formatting is inherited from the
            // parent built on the next line.
            Style fontStyle = Style.EMPTY.withFont(style.getFont());
            // The parent drops the font, so runs styled with Style.EMPTY fall back to the default
            // font while keeping the segment's other formatting.
            MutableComponent component = Component.literal("").setStyle(style.withFont(null));
            int runStart = 0;
            boolean runHasGlyphs = false;
            // Steps by code point so a surrogate pair is never split across two runs.
            for (int index = 0; index < text.length(); ) {
                int codePoint = text.codePointAt(index);
                boolean hasGlyph = coverage.has(codePoint);
                // The index > runStart check stops an empty run from being emitted on the first
                // code point. For example, "aéb" with only 'é' uncovered yields "a" (code font),
                // "é" (default font) and "b" (code font).
                if ((index > runStart) && (hasGlyph != runHasGlyphs)) {
                    component.append(Component.literal(text.substring(runStart, index)).setStyle(runHasGlyphs ? fontStyle : Style.EMPTY));
                    runStart = index;
                }
                runHasGlyphs = hasGlyph;
                index += Character.charCount(codePoint);
            }
            // The last run is never flushed inside the loop, so it is always appended here.
            component.append(Component.literal(text.substring(runStart)).setStyle(runHasGlyphs ? fontStyle : Style.EMPTY));
            if (separateTrailingSpace) {
                // The trailing-space part is appended once, after all runs, rather than being
                // attached to the last run's text.
                component.append(MarkdownTextFragment.createRenderComponent(Style.EMPTY, "", true));
            }
            return component;
        }
        return MarkdownTextFragment.createRenderComponent(style, text, separateTrailingSpace);
    }

    private static boolean hasFont(@NotNull Style style, @NotNull Identifier font) {
        return (style.getFont() instanceof FontDescription.Resource resource) && resource.id().equals(font);
    }

    float width(@NotNull Component text) {
        // UI widths are measured at the normal UI text size. Vanilla widths are whole pixels
        // widened to float.
        if (this.renderer.uiFontRenderingEnabled) {
            return UIBase.getUITextWidth(text, UIBase.getUITextSizeNormal());
        }
        return this.renderer.font.width(text);
    }

    float width(@NotNull String text) {
        if (this.renderer.uiFontRenderingEnabled) {
            return UIBase.getUITextWidth(text, UIBase.getUITextSizeNormal());
        }
        return this.renderer.font.width(text);
    }

    /**
     * @return The height of one text line. With full line height enabled for the UI font, this is at
     *         least the font's ascent plus y offset plus descent.
     */
    float lineHeight() {
        if (this.renderer.uiFontRenderingEnabled) {
            float height = UIBase.getUITextHeight(UIBase.getUITextSizeNormal());
            // The ascent-based minimum only applies when the smooth UI font really renders, not
            // when it falls back to the Minecraft font.
            if (this.renderer.style.fullLineHeight.get() && !UIBase.shouldUseMinecraftFontForUIRendering()) {
                SmoothFont uiFont = UIBase.getUIFont();
                float size = UIBase.getUITextSizeNormal();
                height = Math.max(height, uiFont.getAscent(size) + uiFont.getYOffset(size) + uiFont.getDescent(size));
            }
            return height;
        }
        return this.renderer.font.lineHeight;
    }

    /**
     * @return The font metrics, computed on demand and reused until {@link #forgetMetrics()} is called.
     */
    @NotNull MarkdownFontMetrics metrics() {
        if (this.metrics == null) {
            this.metrics = MarkdownFontMetrics.of(this.renderer);
        }
        return this.metrics;
    }

    /**
     * Drops the cached font metrics.
     */
    void forgetMetrics() {
        this.metrics = null;
    }

    boolean hasShadow() {
        return this.renderer.style.textShadow.get() && !this.renderer.uiFontRenderingEnabled;
    }

    void draw(@NotNull GuiGraphicsExtractor graphics, @NotNull Component text, float x, float y, int color, boolean shadow) {
        if (this.renderer.uiFontRenderingEnabled) {
            UIBase.renderText(graphics, text, x, y, color, UIBase.getUITextSizeNormal());
        } else {
            // Vanilla drawing truncates x and y to whole pixels. The shadow flag is used only on
            // this path.
            graphics.text(this.renderer.font, text, (int) x, (int) y, color, shadow);
        }
    }

}
