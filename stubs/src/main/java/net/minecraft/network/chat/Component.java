/*
 * Stand-in for the game's chat component: text (literal or a translation key with arguments),
 * a style and appended siblings.
 */
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component alone, without its siblings. */
    String getContentsString();

    default String getString() {
        StringBuilder builder = new StringBuilder(this.getContentsString());
        for (Component sibling : this.getSiblings()) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    /**
     * The text with its styles, codepoint by codepoint: siblings inherit this component's style,
     * and legacy formatting codes in the text apply to what follows them in the same part.
     */
    default FormattedCharSequence getVisualOrderText() {
        // No bidirectional reordering is done here, unlike the game, which orders the text through
        // the current language.
        return sink -> accept(this, Style.EMPTY, sink);
    }

    private static boolean accept(Component component, Style parent, FormattedCharSink sink) {
        Style base = component.getStyle().applyTo(parent);
        Style style = base;
        String text = component.getContentsString();
        for (int i = 0; i < text.length(); ) {
            // A § before an unknown code, or at the end of the text, is passed on as text here,
            // unlike the game, which drops it along with the next character.
            ChatFormatting format = (text.charAt(i) == ChatFormatting.PREFIX_CODE && i + 1 < text.length())
                    ? ChatFormatting.getByCode(text.charAt(i + 1)) : null;
            if (format != null) {
                style = (format == ChatFormatting.RESET) ? base : style.applyFormats(format);
                i += 2;
                continue;
            }
            int codepoint = text.codePointAt(i);
            if (!sink.accept(i, style, codepoint)) return false;
            i += Character.charCount(codepoint);
        }
        for (Component sibling : component.getSiblings()) {
            if (!accept(sibling, base, sink)) return false;
        }
        return true;
    }

    default MutableComponent copy() {
        return ((MutableComponent) this).copyComponent();
    }

}
