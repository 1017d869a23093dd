/*
 * Stand-in for the game's text style: colour, the bold, italic, underlined, strikethrough and
 * obfuscated flags and the font (null means not set).
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class Style {

    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    @Nullable private final Integer color;
    @Nullable private final Boolean bold;
    @Nullable private final Boolean italic;
    @Nullable private final Boolean underlined;
    @Nullable private final Boolean strikethrough;
    @Nullable private final Boolean obfuscated;
    @Nullable private final FontDescription font;

    private Style(@Nullable Integer color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.font = font;
    }

    @Nullable
    public TextColor getColor() {
        return (this.color != null) ? TextColor.fromRgb(this.color) : null;
    }

    @Nullable
    public FontDescription getFont() {
        return this.font;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(this.bold);
    }

    public boolean isItalic() {
        return Boolean.TRUE.equals(this.italic);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(this.underlined);
    }

    public boolean isStrikethrough() {
        return Boolean.TRUE.equals(this.strikethrough);
    }

    public boolean isObfuscated() {
        return Boolean.TRUE.equals(this.obfuscated);
    }

    public Style withColor(@Nullable Integer rgb) {
        return new Style(rgb, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withBold(@Nullable Boolean bold) {
        return new Style(this.color, bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withItalic(@Nullable Boolean italic) {
        return new Style(this.color, this.bold, italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withUnderlined(@Nullable Boolean underlined) {
        return new Style(this.color, this.bold, this.italic, underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withStrikethrough(@Nullable Boolean strikethrough) {
        return new Style(this.color, this.bold, this.italic, this.underlined, strikethrough, this.obfuscated, this.font);
    }

    public Style withObfuscated(@Nullable Boolean obfuscated) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, obfuscated, this.font);
    }

    public Style withFont(@Nullable FontDescription font) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, font);
    }

    /** Formatting codes: a colour code sets the colour and clears the flags, reset clears all. */
    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            style = switch (format) {
                case BOLD -> style.withBold(true);
                case ITALIC -> style.withItalic(true);
                case UNDERLINE -> style.withUnderlined(true);
                case STRIKETHROUGH -> style.withStrikethrough(true);
                case OBFUSCATED -> style.withObfuscated(true);
                // Formats after a reset still apply in this stub; the game's applyFormats returns
                // the empty style at once and ignores them.
                case RESET -> EMPTY;
                // A colour code here builds a fresh style that clears bold, italic and the other
                // flags; the game's applyFormats only swaps the colour and keeps the flags, and
                // clears them only in its legacy-format handling.
                default -> new Style(format.getColor(), null, null, null, null, null, style.font);
            };
        }
        return style;
    }

    /** This style over the given one: what this style sets wins. */
    public Style applyTo(Style other) {
        return new Style(this.color != null ? this.color : other.color, this.bold != null ? this.bold : other.bold,
                this.italic != null ? this.italic : other.italic, this.underlined != null ? this.underlined : other.underlined,
                this.strikethrough != null ? this.strikethrough : other.strikethrough, this.obfuscated != null ? this.obfuscated : other.obfuscated,
                this.font != null ? this.font : other.font);
    }

}
