package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;

import java.util.Objects;
import java.util.function.IntSupplier;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One option of a {@link MarkdownStyle}.  Options hold their own value and
 * register themselves on their style when created.  Depending on the {@link Type},
 * options hold floats, booleans, colors, enums or fonts.
 * <p>
 * Every value change is reported to the style, together with the
 * {@link Impact} of the option.
 */
public abstract class MarkdownStyleOption<T> {

    /** The aspect a changed value of an option influences. */
    public enum Impact {
        /** Cosmetic, only a repaint is needed. */
        DRAW,
        /** Styles which components are picked, but not the component layout itself. */
        COMPONENTS,
        /** Styles the component layout itself, like heights or paddings. */
        LAYOUT,
        /** Influences how the text is parsed. */
        PARSE
    }

    /** The aspect options sort into. */
    public enum Group {
        /** Everything about the text itself. */
        TEXT,
        /** Headlines, margins, sizes and decorations. */
        HEADLINES,
        /** List markers, ordered list numbers and item spacing. */
        LISTS,
        /** Link coloring and underline behavior. */
        LINKS,
        /** Code font, inline and block backgrounds and borders. */
        CODE,
        /** Quote colors, spacing and quote bar. */
        QUOTES,
        /** Callouts, their backgrounds, icons and icon colors. */
        CALLOUTS,
        /** Table grid options, borders, header lines and colors. */
        TABLES,
        /** Image alignment and scaling. */
        IMAGES,
        /** Horizontal separator style and spacing. */
        SEPARATORS
    }

    private final MarkdownStyle style;
    private final String key;
    private final Group group;
    private final Impact impact;

    /**
     * The option registers itself here, before any subclass constructor has assigned its fields,
     * so register() sees every value field still at its default.
     */
    protected MarkdownStyleOption(@NotNull MarkdownStyle style, @NotNull String key, @NotNull Group group, @NotNull Impact impact) {
        this.style = style;
        this.key = key;
        this.group = group;
        this.impact = impact;
        style.register(this);
    }

    @NotNull
    public String getKey() {
        return this.key;
    }

    @NotNull
    public Group getGroup() {
        return this.group;
    }

    /** Which aspect this option influences when its value changes. */
    @NotNull
    public Impact getImpact() {
        return this.impact;
    }

    @NotNull
    public abstract Type getType();

    /** Generic access to the current value, for when only the {@link #getType() type} of an option is known. */
    public abstract T getValue();

    /** Generic change of the value, a changed value changes the style. */
    public abstract void setValue(T value);

    /** The value of this option on a {@link MarkdownLook}. */
    public abstract T getLookValue(@NotNull MarkdownLook look);

    /** Applies the look value of this option, a changed value changes the style. */
    public void applyLook(@NotNull MarkdownLook look) {
        // This goes through setValue, so an unchanged look value does not notify the style.
        // ColorOption overrides this to keep following sources.
        this.setValue(this.getLookValue(look));
    }

    /**
     * The shown setters call this only after the stored value really changed.
     */
    protected void changed() {
        this.style.onOptionChanged(this);
    }

    public enum Type {
        BOOLEAN,
        FLOAT,
        /** A nullable {@link de.ixlevia.fancymenu.util.rendering.DrawableColor}. */
        COLOR,
        /** An enum value. */
        ENUM,
        /** A nullable font identifier. */
        FONT
    }

    /** The color of a look: a fixed value, unset, or following another source. */
    static final class LookColor {

        /**
         * An unset look color. The ColorOption constructor only accepts it for optional colors.
         */
        static final LookColor NONE = new LookColor(false, 0, null);

        private final boolean set;
        private final int argb;
        @Nullable
        private final IntSupplier source;

        private LookColor(boolean set, int argb, @Nullable IntSupplier source) {
            this.set = set;
            this.argb = argb;
            this.source = source;
        }

        @NotNull
        static LookColor of(int argb) {
            return new LookColor(true, argb, null);
        }

        @NotNull
        static LookColor following(@NotNull IntSupplier source) {
            // The argb here is never read, because resolve() and the ColorOption constructor take
            // the source instead.
            return new LookColor(true, 0, source);
        }

        @NotNull
        private DrawableColor resolve() {
            // A followed color is read at the moment of the call, so the result is a snapshot.
            int color = this.source != null ? this.source.getAsInt() : this.argb;
            // Unpacks ARGB. The unsigned shift keeps alpha in 0..255: 0x80FF0000 gives r 255, g 0,
            // b 0, a 128.
            return DrawableColor.of((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, color >>> 24);
        }

    }

    /**
     * A float option of a {@link MarkdownStyle}.
     */
    public static final class FloatOption extends MarkdownStyleOption<Float> {

        private final float classicValue;
        private final float pixelValue;
        private final float neutralValue;
        private final float minimum;
        private float value;

        /**
         * The option starts at the classic value as given, without the minimum clamp that set()
         * applies.
         */
        FloatOption(@NotNull MarkdownStyle style, @NotNull String key, @NotNull Group group, @NotNull Impact impact, float minimum, float classicValue, float pixelValue, float neutralValue) {
            super(style, key, group, impact);
            this.minimum = minimum;
            this.classicValue = classicValue;
            this.pixelValue = pixelValue;
            this.neutralValue = neutralValue;
            this.value = classicValue;
        }

        public float get() {
            return this.value;
        }

        /** Sets the value, clamped up to the minimum, a changed value changes the style. */
        public void set(float value) {
            // Raises values below the minimum; with a minimum of 0, set(-2) stores 0.
            value = Math.max(this.minimum, value);
            // Plain float equality, so 0.0f and -0.0f count as unchanged and do not notify.
            if (this.value == value) return;
            this.value = value;
            this.changed();
        }

        public float getMinimum() {
            return this.minimum;
        }

        /** The value of this option on the given {@link MarkdownLook}. */
        public float getLook(@NotNull MarkdownLook look) {
            // Any look other than PIXEL or NEUTRAL resolves to the classic value.
            return (look == MarkdownLook.PIXEL) ? this.pixelValue : (look == MarkdownLook.NEUTRAL) ? this.neutralValue : this.classicValue;
        }

        @Override
        @NotNull
        public Type getType() {
            return Type.FLOAT;
        }

        @Override
        public Float getValue() {
            return this.value;
        }

        @Override
        public void setValue(Float value) {
            // Unboxing a null Float throws NullPointerException.
            this.set(value);
        }

        @Override
        public Float getLookValue(@NotNull MarkdownLook look) {
            return this.getLook(look);
        }

    }

    public static final class BooleanOption extends MarkdownStyleOption<Boolean> {

        private final boolean classicValue;
        private final boolean pixelValue;
        private final boolean neutralValue;
        private boolean value;

        BooleanOption(@NotNull MarkdownStyle style, @NotNull String key, @NotNull Group group, @NotNull Impact impact, boolean classicValue, boolean pixelValue, boolean neutralValue) {
            super(style, key, group, impact);
            this.classicValue = classicValue;
            this.pixelValue = pixelValue;
            this.neutralValue = neutralValue;
            this.value = classicValue;
        }

        public boolean get() {
            return this.value;
        }

        /** The value of this option on the given {@link MarkdownLook}. */
        public boolean getLook(@NotNull MarkdownLook look) {
            return (look == MarkdownLook.PIXEL) ? this.pixelValue : (look == MarkdownLook.NEUTRAL) ? this.neutralValue : this.classicValue;
        }

        /**
         * Notifies the style only when the value flips.
         */
        public void set(boolean value) {
            if (this.value == value) return;
            this.value = value;
            this.changed();
        }

        @Override
        @NotNull
        public Type getType() {
            return Type.BOOLEAN;
        }

        @Override
        public Boolean getValue() {
            return this.value;
        }

        @Override
        public void setValue(Boolean value) {
            // Unboxing a null Boolean throws NullPointerException.
            this.set(value);
        }

        @Override
        public Boolean getLookValue(@NotNull MarkdownLook look) {
            return this.getLook(look);
        }

    }

    public static final class EnumOption<E extends Enum<E>> extends MarkdownStyleOption<E> {

        private final E classicValue;
        private final E pixelValue;
        private final E neutralValue;
        private @NotNull E value;

        EnumOption(@NotNull MarkdownStyle style, @NotNull String key, @NotNull Group group, @NotNull Impact impact, @NotNull E classicValue, @NotNull E pixelValue, @NotNull E neutralValue) {
            super(style, key, group, impact);
            this.classicValue = classicValue;
            this.pixelValue = pixelValue;
            this.neutralValue = neutralValue;
            this.value = classicValue;
        }

        @NotNull
        public E get() {
            return this.value;
        }

        public void set(@NotNull E value) {
            // Null is rejected before the comparison; identity comparison is exact for enum
            // constants.
            if (this.value == Objects.requireNonNull(value)) return;
            this.value = value;
            this.changed();
        }

        /** All values of this option in their declaration order. */
        @NotNull
        public E[] getValues() {
            // getDeclaringClass also yields the enum type for constants that have their own body.
            return this.classicValue.getDeclaringClass().getEnumConstants();
        }

        @Override
        @NotNull
        public Type getType() {
            return Type.ENUM;
        }

        @Override
        public E getValue() {
            return this.value;
        }

        @Override
        public void setValue(E value) {
            this.set(value);
        }

        @Override
        public E getLookValue(@NotNull MarkdownLook look) {
            return (look == MarkdownLook.PIXEL) ? this.pixelValue : (look == MarkdownLook.NEUTRAL) ? this.neutralValue : this.classicValue;
        }

    }

    public static final class ColorOption extends MarkdownStyleOption<DrawableColor> {

        private final LookColor classicValue;
        private final LookColor pixelValue;
        private final LookColor neutralValue;
        private final boolean optional;
        @Nullable
        private IntSupplier source;
        private boolean set;
        private int argb;
        @Nullable
        private DrawableColor color;

        /**
         * The initial state is copied from the classic look. A non-optional color must be set on
         * all three looks.
         */
        ColorOption(@NotNull MarkdownStyle style, @NotNull String key, @NotNull Group group, @NotNull Impact impact, boolean optional, @NotNull LookColor classicValue, @NotNull LookColor pixelValue, @NotNull LookColor neutralValue) {
            super(style, key, group, impact);
            this.optional = optional;
            this.classicValue = classicValue;
            this.pixelValue = pixelValue;
            this.neutralValue = neutralValue;
            if (!optional && (!classicValue.set || !pixelValue.set || !neutralValue.set)) {
                throw new IllegalArgumentException("Only optional colors can be unset: " + key);
            }
            this.source = classicValue.source;
            this.set = classicValue.set;
            // A followed source is sampled once here; later changes only show up through
            // updateFollowedColor.
            this.argb = (classicValue.source != null) ? classicValue.source.getAsInt() : classicValue.argb;
        }

        public boolean isSet() {
            return this.set;
        }

        /** Optional colors can be unset. */
        public boolean isOptional() {
            return this.optional;
        }

        /** If this color follows the value of another source. */
        public boolean isFollowing() {
            return this.source != null;
        }

        public int argb() {
            return this.argb;
        }

        /** The color, or null when not set. */
        @Nullable
        public DrawableColor get() {
            // Unset colors return null, even though argb may still hold a value.
            if (!this.set) return null;
            // The DrawableColor is built lazily and cached; every change clears the cache. For
            // example, 0xFF336699 gives r 51, g 102, b 153, a 255.
            if (this.color == null) {
                this.color = DrawableColor.of((this.argb >> 16) & 0xFF, (this.argb >> 8) & 0xFF, this.argb & 0xFF, this.argb >>> 24);
            }
            return this.color;
        }

        public void set(@Nullable DrawableColor color) {
            // Null means unset and is only accepted for optional colors.
            if ((color == null) && !this.optional) throw new NullPointerException("The color is not optional: " + this.getKey());
            // An explicit color ends any following.
            this.source = null;
            // Unset stores argb 0, so changing from unset to unset does not notify.
            this.update(color != null, (color != null) ? color.getColorInt() : 0);
            // This runs after update() clears the cache, so get() then returns the passed
            // instance. Listeners that call get() during the notification get a freshly built
            // color.
            this.color = color;
        }

        /** Sets this color to follow the value of another source. */
        public void follow(@NotNull IntSupplier source) {
            // The source is checked before it is read. Following always marks the color as set.
            this.source = Objects.requireNonNull(source);
            // Switching from a fixed color to a source with the same ARGB does not notify.
            this.update(true, source.getAsInt());
        }

        /** Re-reads the followed color, true when it changed; the style is not notified. */
        boolean updateFollowedColor() {
            // Colors that are not following never change here.
            if (this.source == null) return false;
            int argb = this.source.getAsInt();
            if (this.argb == argb) return false;
            this.argb = argb;
            this.color = null;
            return true;
        }

        /**
         * Compares both the set flag and argb. The cache is cleared even when nothing changed.
         */
        private void update(boolean set, int argb) {
            boolean changed = (this.set != set) || (this.argb != argb);
            this.set = set;
            this.argb = argb;
            this.color = null;
            if (changed) this.changed();
        }

        /**
         * Following looks re-attach their source. Fixed or unset looks go through set(), which
         * drops any current source.
         */
        private void apply(@NotNull LookColor look) {
            if (look.source != null) {
                this.follow(look.source);
            } else {
                this.set(look.set ? look.resolve() : null);
            }
        }

        @NotNull
        private LookColor lookColor(@NotNull MarkdownLook look) {
            return (look == MarkdownLook.PIXEL) ? this.pixelValue : (look == MarkdownLook.NEUTRAL) ? this.neutralValue : this.classicValue;
        }

        /**
         * The base applyLook would pass through getLookValue, which resolves a source to a fixed
         * color and so loses following.
         */
        @Override
        public void applyLook(@NotNull MarkdownLook look) {
            this.apply(this.lookColor(look));
        }

        @Override
        @NotNull
        public Type getType() {
            return Type.COLOR;
        }

        @Override
        @Nullable
        public DrawableColor getValue() {
            return this.get();
        }

        @Override
        public void setValue(@Nullable DrawableColor value) {
            this.set(value);
        }

        @Override
        @Nullable
        public DrawableColor getLookValue(@NotNull MarkdownLook look) {
            LookColor lookColor = this.lookColor(look);
            // For a following look this is the source's current color, not a link to it.
            return lookColor.set ? lookColor.resolve() : null;
        }

    }

    /** A font option, null means no font is set. */
    public static final class FontOption extends MarkdownStyleOption<Identifier> {

        @Nullable
        private final Identifier classicValue;
        @Nullable
        private final Identifier pixelValue;
        @Nullable
        private final Identifier neutralValue;
        @Nullable
        private Identifier value;

        FontOption(@NotNull MarkdownStyle style, @NotNull String key, @NotNull Group group, @NotNull Impact impact, @Nullable Identifier classicValue, @Nullable Identifier pixelValue, @Nullable Identifier neutralValue) {
            super(style, key, group, impact);
            this.classicValue = classicValue;
            this.pixelValue = pixelValue;
            this.neutralValue = neutralValue;
            this.value = classicValue;
        }

        /**
         * Null means no font is set.
         */
        public boolean isSet() {
            return this.value != null;
        }

        @Nullable
        public Identifier get() {
            return this.value;
        }

        public void set(@Nullable Identifier value) {
            // Objects.equals handles null on both sides; equal identifiers do not notify, even
            // when they are distinct instances.
            if (Objects.equals(this.value, value)) return;
            this.value = value;
            this.changed();
        }

        @Override
        @NotNull
        public Type getType() {
            return Type.FONT;
        }

        @Override
        @Nullable
        public Identifier getValue() {
            return this.value;
        }

        @Override
        public void setValue(@Nullable Identifier value) {
            this.set(value);
        }

        @Override
        @Nullable
        public Identifier getLookValue(@NotNull MarkdownLook look) {
            return (look == MarkdownLook.PIXEL) ? this.pixelValue : (look == MarkdownLook.NEUTRAL) ? this.neutralValue : this.classicValue;
        }

    }

}
