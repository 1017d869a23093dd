/*
 * Stand-in for the game's chat component: text (literal or a translation key with arguments),
 * a style and appended siblings.
 */
package net.minecraft.network.chat;

import java.util.List;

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

    default MutableComponent copy() {
        return ((MutableComponent) this).copyComponent();
    }

}
