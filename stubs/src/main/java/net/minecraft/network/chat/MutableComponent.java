/*
 * Stand-in for the game's mutable chat component. Translation keys are looked up in Language.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.locale.Language;
import org.jetbrains.annotations.Nullable;

public class MutableComponent implements Component {

    @Nullable
    private final String text;
    @Nullable
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getContentsString() {
        if (this.key == null) return this.text;
        String format = Language.getInstance().getOrDefault(this.key);
        if (this.args.length == 0) return format;
        Object[] plainArgs = new Object[this.args.length];
        for (int i = 0; i < this.args.length; i++) {
            plainArgs[i] = (this.args[i] instanceof Component c) ? c.getString() : this.args[i];
        }
        try {
            // Java's formatter takes any specifier here, unlike the game, which reads only %s,
            // %1$s-style and %% and keeps argument components' styles.
            return String.format(format, plainArgs);
        } catch (RuntimeException ex) {
            return format;
        }
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        return this.siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return this.append(Component.literal(text));
    }

    MutableComponent copyComponent() {
        MutableComponent copy = new MutableComponent(this.text, this.key, this.args);
        copy.style = this.style;
        copy.siblings.addAll(this.siblings);
        return copy;
    }

    @Override
    public String toString() {
        return this.getString();
    }

}
