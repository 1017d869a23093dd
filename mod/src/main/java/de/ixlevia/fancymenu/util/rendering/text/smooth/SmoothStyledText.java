package de.ixlevia.fancymenu.util.rendering.text.smooth;

import de.ixlevia.fancymenu.util.rendering.text.color.TextColorFormatter;
import de.ixlevia.fancymenu.util.rendering.text.color.TextColorFormatterRegistry;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

import org.jetbrains.annotations.NotNull;

/**
 * The unit the smooth text pipeline renders: codepoints with packed direct styling.
 * Reusable (see {@link #reset(boolean)}) and hashable by content.
 *
 * <p>Both {@link #appendLegacy(String)} and {@link #appendSequence(FormattedCharSequence)} store styled
 * codepoints only; legacy format codes are consumed and not stored as characters.
 *
 * <p><b>Color model:</b> {@link #HAS_COLOR} marks an explicit color, so any RGB value,
 * including 0x000000, can be an override instead of being mistaken for "unset".
 */
final class SmoothStyledText {

    /**
     * Layout of a packed style: bits 0-23 hold RGB, bit 24 marks a set color, and bits 25-29 hold
     * the format flags.
     */
    static final int COLOR_MASK = 0x00FFFFFF;
    static final int HAS_COLOR = 0x01000000;
    static final int BOLD = 0x02000000;
    static final int ITALIC = 0x04000000;
    static final int UNDERLINE = 0x08000000;
    static final int STRIKETHROUGH = 0x10000000;
    static final int OBFUSCATED = 0x20000000;
    static final int FORMAT_FLAGS = BOLD | ITALIC | UNDERLINE | STRIKETHROUGH | OBFUSCATED;

    private static final char FORMAT_PREFIX = 0x00A7;
    /** The characters of a {@code §x} + 6x {@code §}-digit sequence after the leading prefix. */
    private static final int HEX_COLOR_CODE_LENGTH = 13;

    private int[] codepoints;
    private int[] styles;
    private int length;
    private boolean multiline;
    private int hash;

    /**
     * Every codepoint is stored with its style. Returning true keeps the sequence iterating.
     */
    private final FormattedCharSink sink = (index, style, codepoint) -> {
        this.add(codepoint, packStyle(style));
        return true;
    };

    SmoothStyledText(int initialCapacity) {
        // Capacity is at least 1, so doubling in add() always grows the arrays.
        this.codepoints = new int[Math.max(1, initialCapacity)];
        this.styles = new int[this.codepoints.length];
    }

    private SmoothStyledText(int @NotNull [] codepoints, int @NotNull [] styles, int length,
                             boolean multiline, int hash) {
        this.codepoints = codepoints;
        this.styles = styles;
        this.length = length;
        this.multiline = multiline;
        this.hash = hash;
    }

    @NotNull
    SmoothStyledText reset(boolean multiline) {
        this.length = 0;
        this.multiline = multiline;
        // The hash seed depends on multiline, so equal content in a different mode hashes
        // differently.
        this.hash = multiline ? 1 : 0;
        return this;
    }

    void add(int codepoint, int style) {
        if (this.length == this.codepoints.length) {
            int capacity = this.codepoints.length * 2;
            this.codepoints = Arrays.copyOf(this.codepoints, capacity);
            this.styles = Arrays.copyOf(this.styles, capacity);
        }
        this.codepoints[this.length] = codepoint;
        this.styles[this.length] = style;
        this.length++;
        // This rolling hash depends on order and must stay in step with the stored content,
        // because equals() and hashCode() rely on it.
        this.hash = (this.hash * 31 + codepoint) * 31 + style;
    }

    @NotNull
    SmoothStyledText appendSequence(@NotNull FormattedCharSequence sequence) {
        sequence.accept(this.sink);
        return this;
    }

    @NotNull
    SmoothStyledText appendLegacy(@NotNull String text) {
        // Each call starts unstyled; styles never carry over from a previous appendLegacy call.
        int inherited = 0;
        int index = 0;
        int n = text.length();
        while (index < n) {
            char chr = text.charAt(index);
            // A prefix as the very last character has no code after it and is stored as a normal
            // character.
            if ((chr == FORMAT_PREFIX) && (index + 1) < n) {
                long parsed = parseFormatting(text, index + 1, inherited);
                int consumed = (int) (parsed >>> 32);
                if (consumed > 0) {
                    // A reset code clears the inherited style (consumed == 1, style == 0)
                    inherited = (int) parsed;
                    index += 1 + consumed;
                    continue;
                }
            }
            // Code points outside the BMP advance by two chars.
            int codepoint = text.codePointAt(index);
            index += Character.charCount(codepoint);
            this.add(codepoint, inherited);
        }
        return this;
    }

    /** @return the consumed characters after the prefix in the high half (0 if no format code), the new style in the low half */
    private static long parseFormatting(@NotNull String text, int codeIndex, int inherited) {
        char code = text.charAt(codeIndex);
        ChatFormatting format = ChatFormatting.getByCode(code);
        if (format == null) {
            // Markup extensions: §x§r§r§g§g§b§b hex colors and registered color formatter codes
            if ((Character.toLowerCase(code) == 'x')) {
                // If a malformed §x sequence fails here, x is still tried as a registered
                // formatter code.
                int hex = parseHexColor(text, codeIndex);
                if (hex >= 0) {
                    // For example, "§x§f§f§0§0§8§0" consumes 13 characters and yields the color
                    // 0xFF0080.
                    return parseResult(HEX_COLOR_CODE_LENGTH, HAS_COLOR | (hex & COLOR_MASK));
                }
            }
            TextColorFormatter paletteFormatter = TextColorFormatterRegistry.getByCode(code);
            if (paletteFormatter != null) {
                return parseResult(1, HAS_COLOR | (paletteFormatter.getColor().getColorInt() & COLOR_MASK));
            }
            return 0L;
        }
        if (format == ChatFormatting.RESET) {
            return parseResult(1, 0);
        }
        // A color code discards the inherited flags: its style is only the color.
        int color = legacyColor(format);
        if (color >= 0) {
            return parseResult(1, HAS_COLOR | color);
        }
        int flag = switch (format) {
            case BOLD -> BOLD;
            case ITALIC -> ITALIC;
            case UNDERLINE -> UNDERLINE;
            case STRIKETHROUGH -> STRIKETHROUGH;
            case OBFUSCATED -> OBFUSCATED;
            // Any other format leaves the inherited style unchanged.
            default -> 0;
        };
        // Flags add on top of the current style; color codes replace it
        return parseResult(1, inherited | flag);
    }

    /** @return the RGB color of the 16 legacy color codes, or -1 for non-color formats */
    private static int legacyColor(@NotNull ChatFormatting format) {
        return switch (format) {
            case BLACK -> 0x000000;
            case DARK_BLUE -> 0x0000AA;
            case DARK_GREEN -> 0x00AA00;
            case DARK_AQUA -> 0x00AAAA;
            case DARK_RED -> 0xAA0000;
            case DARK_PURPLE -> 0xAA00AA;
            case GOLD -> 0xFFAA00;
            case GRAY -> 0xAAAAAA;
            case DARK_GRAY -> 0x555555;
            case BLUE -> 0x5555FF;
            case GREEN -> 0x55FF55;
            case AQUA -> 0x55FFFF;
            case RED -> 0xFF5555;
            case LIGHT_PURPLE -> 0xFF55FF;
            case YELLOW -> 0xFFFF55;
            case WHITE -> 0xFFFFFF;
            default -> -1;
        };
    }

    private static long parseResult(int consumed, int style) {
        // The mask prevents sign extension of the style from overwriting the consumed count in the
        // high half.
        return ((long) consumed << 32) | (style & 0xFFFFFFFFL);
    }

    /** Decodes the six {@code §}-prefixed hex digits following a {@code §x} code at codeIndex. */
    private static int parseHexColor(@NotNull String text, int codeIndex) {
        // The last digit sits at codeIndex + 12, so the string must reach that index.
        if ((codeIndex + HEX_COLOR_CODE_LENGTH - 1) >= text.length()) {
            return -1;
        }
        int color = 0;
        for (int i = 0; i < 6; i++) {
            int digitIndex = codeIndex + 1 + (i * 2);
            if (text.charAt(digitIndex) != FORMAT_PREFIX) {
                return -1;
            }
            int digit = Character.digit(text.charAt(digitIndex + 1), 16);
            if (digit < 0) {
                return -1;
            }
            // Digits are read most significant first. For example, f,f,0,0,8,0 gives 0xFF0080.
            color = (color << 4) | digit;
        }
        return color;
    }

    static int packStyle(@NotNull Style style) {
        int packed = 0;
        TextColor textColor = style.getColor();
        if (textColor != null) {
            packed = HAS_COLOR | (textColor.getValue() & COLOR_MASK);
        }
        if (style.isBold()) {
            packed |= BOLD;
        }
        if (style.isItalic()) {
            packed |= ITALIC;
        }
        if (style.isUnderlined()) {
            packed |= UNDERLINE;
        }
        if (style.isStrikethrough()) {
            packed |= STRIKETHROUGH;
        }
        if (style.isObfuscated()) {
            packed |= OBFUSCATED;
        }
        return packed;
    }

    /** Applies a run style's optional color override on top of the base color, preserving alpha. */
    static int resolveColor(int style, int baseColor) {
        if ((style & HAS_COLOR) == 0) {
            return baseColor;
        }
        // The alpha byte is kept. For example, base 0x80FFFFFF with style color 0xFF0000 gives
        // 0x80FF0000.
        return (baseColor & ~COLOR_MASK) | (style & COLOR_MASK);
    }

    int length() {
        return this.length;
    }

    boolean multiline() {
        return this.multiline;
    }

    int codepointAt(int index) {
        return this.codepoints[index];
    }

    int styleAt(int index) {
        return this.styles[index];
    }

    /** Direct buffer access; valid until the next mutation. */
    int @NotNull [] codepointBuffer() {
        return this.codepoints;
    }

    /** Trimmed deep copy. */
    @NotNull
    SmoothStyledText copy() {
        // The copy keeps the cached hash, so it stays equal to this instance.
        return new SmoothStyledText(Arrays.copyOf(this.codepoints, this.length),
                Arrays.copyOf(this.styles, this.length), this.length, this.multiline, this.hash);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SmoothStyledText other)) {
            return false;
        }
        // The hash comparison rejects most mismatches cheaply. The array comparisons stop at
        // length, so spare capacity is never compared.
        return (this.hash == other.hash)
                && (this.length == other.length)
                && (this.multiline == other.multiline)
                && Arrays.equals(this.codepoints, 0, this.length, other.codepoints, 0, other.length)
                && Arrays.equals(this.styles, 0, this.length, other.styles, 0, other.length);
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

}
