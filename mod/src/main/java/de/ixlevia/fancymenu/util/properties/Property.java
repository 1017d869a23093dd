/*
 * Each property holds a key, a default, a current value and a pair of functions that turn the
 * value into text and back. serialize and deserialize move the value to and from a
 * PropertyContainer. buildContextMenuEntryAndAddTo adds an editing entry that finds the property
 * by key on every holder the menu's builder stacks. Subclasses choose the entry: booleans and
 * enums get a click-to-cycle entry, numbers may keep free text whose placeholders are resolved at
 * read time, and colors cache their resolved DrawableColor.
 */
package de.ixlevia.fancymenu.util.properties;

import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuBuilder;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One setting of a {@link PropertyHolder}, stored under its key in a {@link PropertyContainer}.<br>
 * The value is written as text by {@link #serialize(PropertyContainer)} and read back by
 * {@link #deserialize(PropertyContainer)}; a stored text that can't be read gives the default value.
 *
 * @param <T> The type of the value
 */
public class Property<T> {

    /**
     * The name the value is stored under, and the name holders are searched for when a menu entry
     * edits the property.
     */
    @NotNull
    protected final String key;
    @Nullable
    protected final T defaultValue;
    /**
     * Starts as the default; null is allowed and means serialize writes nothing.
     */
    @Nullable
    protected T value;
    /**
     * Used as the translation key of the entry label.
     */
    @NotNull
    protected final String contextMenuEntryLocalizationKeyBase;
    @NotNull
    protected final Function<T, String> serializer;
    /**
     * Returns null for text it can't read, and every reader here relies on that null to fall back.
     */
    @NotNull
    protected final Function<String, T> deserializer;
    /**
     * While null, values are stored exactly as given.
     */
    @Nullable
    protected Function<T, T> valueSetProcessor = null;

    /**
     * @param serializer   Turns a value into its stored text
     * @param deserializer Reads a value from its stored text, null if the text can't be read
     */
    public Property(@NotNull String key, @Nullable T defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase,
                    @NotNull Function<T, String> serializer, @NotNull Function<String, T> deserializer) {
        this.key = key;
        this.defaultValue = defaultValue;
        // Set directly, so no value set processor runs on the starting value.
        this.value = defaultValue;
        this.contextMenuEntryLocalizationKeyBase = contextMenuEntryLocalizationKeyBase;
        this.serializer = serializer;
        this.deserializer = deserializer;
    }

    @NotNull
    public static BooleanProperty booleanProperty(@NotNull String key, boolean defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase) {
        return new BooleanProperty(key, defaultValue, contextMenuEntryLocalizationKeyBase);
    }

    @NotNull
    public static IntegerProperty integerProperty(@NotNull String key, int defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase) {
        // Without a given behavior, numbers take free input, which is the builder's default.
        return integerProperty(key, defaultValue, contextMenuEntryLocalizationKeyBase, NumericInputBehavior.builder().build());
    }

    @NotNull
    public static IntegerProperty integerProperty(@NotNull String key, int defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase, @NotNull NumericInputBehavior inputBehavior) {
        return new IntegerProperty(key, defaultValue, contextMenuEntryLocalizationKeyBase, inputBehavior);
    }

    @NotNull
    public static FloatProperty floatProperty(@NotNull String key, float defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase) {
        return floatProperty(key, defaultValue, contextMenuEntryLocalizationKeyBase, NumericInputBehavior.builder().build());
    }

    @NotNull
    public static FloatProperty floatProperty(@NotNull String key, float defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase, @NotNull NumericInputBehavior inputBehavior) {
        return new FloatProperty(key, defaultValue, contextMenuEntryLocalizationKeyBase, inputBehavior);
    }

    /**
     * @param allowPlaceholders If the stored color text may hold placeholders that get resolved when the color is read
     */
    @NotNull
    public static ColorProperty hexColorProperty(@NotNull String key, @NotNull String defaultHex, boolean allowPlaceholders, @NotNull String contextMenuEntryLocalizationKeyBase) {
        return new ColorProperty(key, defaultHex, allowPlaceholders, contextMenuEntryLocalizationKeyBase);
    }

    /**
     * An enum value, stored as its lowercase constant name (read back ignoring case).
     *
     * @param valueLocalizationKey Gives the localization key of a value, for the value's name in the context menu
     */
    @NotNull
    public static <E extends Enum<E>> EnumProperty<E> enumProperty(@NotNull String key, @NotNull E defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase, @NotNull Function<E, String> valueLocalizationKey) {
        return new EnumProperty<>(key, defaultValue, contextMenuEntryLocalizationKeyBase, valueLocalizationKey);
    }

    @NotNull
    public String getKey() {
        return this.key;
    }

    @Nullable
    public T get() {
        return this.value;
    }

    /**
     * The value, or the fallback while the value is null.
     */
    @NotNull
    public T tryGetNonNullElse(@NotNull T fallback) {
        // Only null is replaced by the fallback; any other value is returned as it is.
        T current = this.get();
        return (current != null) ? current : fallback;
    }

    @Nullable
    public T getDefault() {
        return this.defaultValue;
    }

    /**
     * Sets the value, after passing it through the value set processor, if there is one.
     */
    public void set(@Nullable T value) {
        // A null value skips the processor, so processors never see null.
        if ((value != null) && (this.valueSetProcessor != null)) value = this.valueSetProcessor.apply(value);
        this.value = value;
    }

    /**
     * Sets a value of unchecked type, for callers that only know the property as {@code Property<?>}.
     */
    @SuppressWarnings("unchecked")
    public void forceSet(@Nullable Object value) {
        // Callers must pass a value of the property's type: the cast isn't checked here, so a
        // wrong type only fails later, where the value is used as T.
        this.set((T) value);
    }

    /** Whether the value is the default value. */
    public boolean isDefault() {
        // Compared with equals, so a null value counts as default when the default is null too.
        return Objects.equals(this.get(), this.getDefault());
    }

    public void reset() {
        // Goes through set(), so a processor also sees the default, and on number properties this
        // also clears the manual input.
        this.set(this.defaultValue);
    }

    /**
     * Every value set afterwards is replaced with what the processor returns for it.
     */
    public void setValueSetProcessor(@Nullable Function<T, T> valueSetProcessor) {
        this.valueSetProcessor = valueSetProcessor;
    }

    /**
     * Adds the entry that edits this property to the menu: a text input of the value (with a reset option). The
     * entry edits the property of the same key on every holder of the builder's stack that has one.
     */
    @NotNull
    public <H extends PropertyHolder> ContextMenu.ClickableContextMenuEntry<?> buildContextMenuEntryAndAddTo(@NotNull ContextMenu addTo, @NotNull ContextMenuBuilder<H> builder) {
        // The key is captured instead of this, so each holder in the stack edits its own property
        // of that key.
        String propertyKey = this.key;
        // The lambdas look the property up by key on each holder: one tests that the holder has
        // it, one reads its input text, and one writes the edited text back.
        return builder.addGenericStringInputContextMenuEntryTo(addTo, "menu_entry_" + propertyKey,
                holder -> holder.getProperty(propertyKey) != null,
                holder -> {
                    Property<?> property = holder.getProperty(propertyKey);
                    return (property != null) ? property.toInputText() : null;
                },
                (holder, text) -> {
                    Property<?> property = holder.getProperty(propertyKey);
                    if (property == null) return;
                    // A null text is treated as the reset request and puts the default back.
                    if (text == null) {
                        property.reset();
                    } else {
                        property.fromInputText(text);
                    }
                },
                null, false, this.allowsPlaceholderInput(), Component.translatable(this.contextMenuEntryLocalizationKeyBase), true,
                (this.defaultValue != null) ? this.serializer.apply(this.defaultValue) : null, this::isValidInput, null);
    }

    /**
     * Adds an entry that switches the property to its next value on click, for every holder of the builder's stack
     * that has the property. The label shows the current value.
     */
    @NotNull
    protected <H extends PropertyHolder> ContextMenu.ClickableContextMenuEntry<?> buildCycleEntryAndAddTo(@NotNull ContextMenu addTo, @NotNull ContextMenuBuilder<H> builder) {
        String propertyKey = this.key;
        // Starts with an empty label; the label supplier set below provides the real one.
        ContextMenu.ClickableContextMenuEntry<?> entry = addTo.addClickableEntry("menu_entry_" + propertyKey, Component.empty(), (menu, clicked) -> {
            ContextMenuBuilder.StackContext<H> stack = builder.stack(clicked, holder -> holder.getProperty(propertyKey) != null);
            // Only the primary stack context acts, and only when some holder has the property, so
            // one click is applied once.
            if (!stack.isPrimary() || stack.isEmpty()) return;
            // The snapshot is taken before any holder changes.
            builder.saveSnapshot();
            // The next value is worked out once, from this property, and given to every holder, so
            // holders that had different values all end up with the same one.
            builder.applyStackAppliers(clicked, this.nextValue());
        });
        // Each holder's applier sets its own property of that key through forceSet, because the
        // value arrives untyped.
        entry.setStackApplier((applied, value) -> {
            Property<?> property = builder.self().getProperty(propertyKey);
            if (property != null) property.forceSet(value);
        });
        // Built anew every time the label is asked for, so it follows the current value.
        entry.setLabelSupplier((menu, labelled) -> Component.translatable(this.contextMenuEntryLocalizationKeyBase).append(": ").append(this.getValueName()));
        return entry;
    }

    /**
     * The value after the current one, for cycle entries.
     */
    @Nullable
    protected T nextValue() {
        // The base keeps the current value; the boolean and enum properties override this with the
        // real next value.
        return this.value;
    }

    /**
     * The name of the current value shown in entry labels.
     */
    @NotNull
    protected Component getValueName() {
        // The base shows the input text; the boolean and enum properties show a translated name
        // instead.
        return Component.literal(this.toInputText());
    }

    /**
     * The value as text for the input entry.
     */
    @NotNull
    protected String toInputText() {
        // A null value shows as an empty input.
        return (this.value != null) ? this.serializer.apply(this.value) : "";
    }

    /**
     * Sets the value from the text of the input entry; text that can't be read changes nothing.
     */
    protected void fromInputText(@NotNull String text) {
        T read = this.deserializer.apply(text);
        // Text that can't be read keeps the old value instead of falling back to the default,
        // unlike deserialize().
        if (read != null) this.set(read);
    }

    protected boolean isValidInput(@NotNull String text) {
        // Valid means the deserializer can read it, so menu input and stored text follow the same
        // rule.
        return this.deserializer.apply(text) != null;
    }

    protected boolean allowsPlaceholderInput() {
        return false;
    }

    @NotNull
    public String getContextMenuEntryLocalizationKeyBase() {
        return this.contextMenuEntryLocalizationKeyBase;
    }

    /**
     * Writes the value under the key; a null value writes nothing.
     */
    public void serialize(@NotNull PropertyContainer serializeTo) {
        T current = this.value;
        // Nothing is written for null, so reading the container back leaves such a property at
        // whatever value it has then.
        if (current != null) serializeTo.putProperty(this.key, this.serializer.apply(current));
    }

    /**
     * Reads the value stored under the key. Nothing stored keeps the current value, a text that can't be read
     * gives the default.
     */
    public void deserialize(@NotNull PropertyContainer deserializeFrom) {
        String stored = deserializeFrom.getValue(this.key);
        // A missing key keeps the current value, even if it differs from the default.
        if (stored == null) return;
        T read = this.deserializer.apply(stored);
        // For a boolean stored as "maybe", the parser gives null and the value becomes the
        // default.
        this.set((read != null) ? read : this.defaultValue);
    }

    public static class BooleanProperty extends Property<Boolean> {

        protected BooleanProperty(@NotNull String key, boolean defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase) {
            // Written as "true" or "false" by String.valueOf.
            super(key, defaultValue, contextMenuEntryLocalizationKeyBase, String::valueOf, BooleanProperty::parse);
        }

        public boolean getBoolean() {
            // A null value falls back to the default, and a null default to false.
            return this.tryGetNonNullElse(Objects.requireNonNullElse(this.defaultValue, false));
        }

        @Override
        public @NotNull <H extends PropertyHolder> ContextMenu.ClickableContextMenuEntry<?> buildContextMenuEntryAndAddTo(@NotNull ContextMenu addTo, @NotNull ContextMenuBuilder<H> builder) {
            // Booleans get a click entry that flips the value instead of a text input.
            return this.buildCycleEntryAndAddTo(addTo, builder);
        }

        @Override
        protected @NotNull Boolean nextValue() {
            // The opposite of the value as getBoolean reads it, so a null value flips its default.
            return !this.getBoolean();
        }

        @Override
        protected @NotNull Component getValueName() {
            return Component.translatable(this.getBoolean() ? "fancymenu.general.on" : "fancymenu.general.off");
        }

        @Nullable
        private static Boolean parse(@NotNull String text) {
            // Case and surrounding spaces are ignored: " True " reads as true, while "1" can't be
            // read.
            String trimmed = text.trim();
            if (trimmed.equalsIgnoreCase("true")) return true;
            if (trimmed.equalsIgnoreCase("false")) return false;
            return null;
        }

    }

    /**
     * A number that can also be given as free text (the manual input), for example with placeholders. The manual
     * input is resolved each time the number is read.
     */
    public abstract static class NumericProperty<N extends Number> extends Property<N> {

        /**
         * Decides whether text that is no number may be kept, and which numbers the menu input
         * accepts.
         */
        @NotNull
        protected final NumericInputBehavior inputBehavior;
        /**
         * Non-null only while the value was given as text that isn't a plain number; while it is
         * set, this text and not the value decides what resolve() returns.
         */
        @Nullable
        protected String manualInput = null;

        protected NumericProperty(@NotNull String key, @NotNull N defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase,
                                  @NotNull NumericInputBehavior inputBehavior, @NotNull Function<String, N> deserializer) {
            super(key, defaultValue, contextMenuEntryLocalizationKeyBase, String::valueOf, deserializer);
            this.inputBehavior = inputBehavior;
        }

        /**
         * The text the value was given as, when it was no plain number, else null.
         */
        @Nullable
        public String getManualInput() {
            return this.manualInput;
        }

        /**
         * Gives the value as text. A plain number sets the value; any other text is kept as manual input when the
         * property allows free input, and is ignored otherwise.
         */
        public void setManualInput(@Nullable String input) {
            // With free input, "42" is read and sets 42, which clears any manual input; "{x}"
            // can't be read, so it is kept as manual input and the value stays. With range input
            // "{x}" is ignored, and a null input changes nothing.
            N parsed = (input != null) ? this.deserializer.apply(input) : null;
            if (parsed != null) {
                this.set(parsed);
            } else if ((input != null) && this.inputBehavior.isFreeInput()) {
                this.manualInput = input;
            }
        }

        @Override
        public void set(@Nullable N value) {
            // Cleared first, so a plain value always wins over text given earlier.
            this.manualInput = null;
            super.set(value);
        }

        @Override
        protected @NotNull String toInputText() {
            // Shows the manual text while there is one, so the user edits what they typed.
            return (this.manualInput != null) ? this.manualInput : super.toInputText();
        }

        @Override
        protected void fromInputText(@NotNull String text) {
            // Sends menu input through setManualInput, so text with placeholders can be kept.
            this.setManualInput(text);
        }

        /**
         * Range input takes a number within the range, free input any text that isn't blank.
         */
        @Override
        protected boolean isValidInput(@NotNull String text) {
            if (this.inputBehavior.isFreeInput()) return !text.isBlank();
            Double number = parseNumber(text);
            // min and max are set together by rangeInput, the only way to turn free input off, so
            // they aren't null here. With the range 0 to 10, "12" and "abc" fail and " 5 " passes.
            return (number != null) && (number >= Objects.requireNonNull(this.inputBehavior.getMin())) && (number <= Objects.requireNonNull(this.inputBehavior.getMax()));
        }

        @Override
        protected boolean allowsPlaceholderInput() {
            return this.inputBehavior.isFreeInput();
        }

        @Override
        public void serialize(@NotNull PropertyContainer serializeTo) {
            if (this.manualInput != null) {
                // The text is written as it was given, so placeholders survive a save.
                serializeTo.putProperty(this.key, this.manualInput);
            } else {
                super.serialize(serializeTo);
            }
        }

        @Override
        public void deserialize(@NotNull PropertyContainer deserializeFrom) {
            String stored = deserializeFrom.getValue(this.key);
            if (stored == null) return;
            // Resetting to the default first clears earlier manual input, and it leaves the
            // default in place when the stored text is neither a number nor allowed as free input.
            this.set(this.defaultValue);
            this.setManualInput(stored);
        }

        /**
         * The number, with the manual input resolved; manual input that doesn't resolve to a number gives the default.
         */
        @NotNull
        protected N resolve() {
            // The factories always pass a default, so this doesn't throw for the number properties
            // they build.
            N fallback = Objects.requireNonNull(this.defaultValue);
            if (this.manualInput == null) return this.tryGetNonNullElse(fallback);
            // Placeholders are replaced on every call, so the number follows their current values;
            // text that still isn't a number afterwards gives the default.
            N resolved = this.deserializer.apply(PlaceholderParser.replacePlaceholders(this.manualInput));
            return (resolved != null) ? resolved : fallback;
        }

        @Nullable
        protected static Double parseNumber(@NotNull String text) {
            try {
                double number = Double.parseDouble(text.trim());
                // Double.parseDouble accepts "NaN" and "Infinity", which are turned away here.
                return Double.isFinite(number) ? number : null;
            } catch (NumberFormatException ex) {
                return null;
            }
        }

    }

    public static class IntegerProperty extends NumericProperty<Integer> {

        protected IntegerProperty(@NotNull String key, int defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase, @NotNull NumericInputBehavior inputBehavior) {
            super(key, defaultValue, contextMenuEntryLocalizationKeyBase, inputBehavior, text -> {
                Double number = parseNumber(text);
                // Math.round rounds halves up: "2.5" gives 3, "-2.5" gives -2 and "7.4" gives 7.
                return (number != null) ? (int) Math.round(number) : null;
            });
        }

        public int getInteger() {
            // Unboxes the result of resolve(), which is never null.
            return this.resolve();
        }

    }

    public static class FloatProperty extends NumericProperty<Float> {

        protected FloatProperty(@NotNull String key, float defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase, @NotNull NumericInputBehavior inputBehavior) {
            super(key, defaultValue, contextMenuEntryLocalizationKeyBase, inputBehavior, text -> {
                Double number = parseNumber(text);
                // Narrowed to float, so digits beyond float precision are lost.
                return (number != null) ? number.floatValue() : null;
            });
        }

        public float getFloat() {
            return this.resolve();
        }

    }

    /**
     * A color stored as hex text ({@code #RRGGBB} or {@code #RRGGBBAA}), optionally with placeholders.
     */
    public static class ColorProperty extends Property<String> {

        private final boolean allowPlaceholders;
        /**
         * The resolved text the cached color was made from; null until the first call to
         * getDrawable.
         */
        @Nullable
        private String lastResolved = null;
        @NotNull
        private DrawableColor lastDrawable = DrawableColor.EMPTY;

        protected ColorProperty(@NotNull String key, @NotNull String defaultHex, boolean allowPlaceholders, @NotNull String contextMenuEntryLocalizationKeyBase) {
            // Text passes through unchanged both ways, so any text can be stored; whether it is a
            // color is checked by isValidInput and getDrawable.
            super(key, defaultHex, contextMenuEntryLocalizationKeyBase, hex -> hex, hex -> hex);
            this.allowPlaceholders = allowPlaceholders;
        }

        /**
         * The color, with placeholders resolved; text that is no color gives the default color.
         */
        @NotNull
        public DrawableColor getDrawable() {
            String raw = this.tryGetNonNullElse(Objects.requireNonNull(this.defaultValue));
            // Placeholders are resolved only when they are allowed and the text has a "{", which
            // spares the parser call for plain hex.
            String resolved = (this.allowPlaceholders && raw.contains("{")) ? PlaceholderParser.replacePlaceholders(raw) : raw;
            // The color is parsed again only when the resolved text has changed since the last
            // call; otherwise the cached one is returned.
            if (!resolved.equals(this.lastResolved)) {
                DrawableColor color = DrawableColor.of(resolved);
                // DrawableColor.of gives EMPTY for text it can't read, and the default hex is used
                // instead.
                if (color == DrawableColor.EMPTY) color = DrawableColor.of(Objects.requireNonNull(this.defaultValue));
                this.lastDrawable = color;
                this.lastResolved = resolved;
            }
            return this.lastDrawable;
        }

        /**
         * The hex text of the resolved color.
         */
        @NotNull
        public String getHex() {
            return this.getDrawable().getHex();
        }

        @Override
        protected boolean isValidInput(@NotNull String text) {
            // Any text with "{" passes when placeholders are allowed; its color is only checked
            // once it is resolved in getDrawable.
            return (this.allowPlaceholders && text.contains("{")) || (DrawableColor.of(text.trim()) != DrawableColor.EMPTY);
        }

        @Override
        protected void fromInputText(@NotNull String text) {
            // Trimmed, so " #FF0000 " is stored as "#FF0000".
            this.set(text.trim());
        }

        @Override
        protected boolean allowsPlaceholderInput() {
            return this.allowPlaceholders;
        }

    }

    public static class EnumProperty<E extends Enum<E>> extends Property<E> {

        @NotNull
        private final E[] values;
        @NotNull
        private final Function<E, String> valueLocalizationKey;

        protected EnumProperty(@NotNull String key, @NotNull E defaultValue, @NotNull String contextMenuEntryLocalizationKeyBase, @NotNull Function<E, String> valueLocalizationKey) {
            // Stored as the lowercase constant name, which find() reads back ignoring case and
            // surrounding spaces.
            super(key, defaultValue, contextMenuEntryLocalizationKeyBase, value -> value.name().toLowerCase(Locale.ROOT), text -> find(defaultValue.getDeclaringClass(), text));
            // In declaration order, which is the order the cycle entry steps through.
            this.values = defaultValue.getDeclaringClass().getEnumConstants();
            this.valueLocalizationKey = valueLocalizationKey;
        }

        @NotNull
        public String getValueLocalizationKey(@NotNull E value) {
            return this.valueLocalizationKey.apply(value);
        }

        @Override
        public @NotNull <H extends PropertyHolder> ContextMenu.ClickableContextMenuEntry<?> buildContextMenuEntryAndAddTo(@NotNull ContextMenu addTo, @NotNull ContextMenuBuilder<H> builder) {
            return this.buildCycleEntryAndAddTo(addTo, builder);
        }

        @Override
        protected @NotNull E nextValue() {
            E current = this.tryGetNonNullElse(Objects.requireNonNull(this.defaultValue));
            // With three constants, the one of ordinal 2 goes to (2 + 1) % 3 = 0, the first
            // constant.
            return this.values[(current.ordinal() + 1) % this.values.length];
        }

        @Override
        protected @NotNull Component getValueName() {
            // Shows the translated name of the current constant, or of the default while the value
            // is null.
            return Component.translatable(this.getValueLocalizationKey(this.tryGetNonNullElse(Objects.requireNonNull(this.defaultValue))));
        }

        @Nullable
        private static <E extends Enum<E>> E find(@NotNull Class<E> type, @NotNull String text) {
            String trimmed = text.trim();
            for (E constant : type.getEnumConstants()) {
                // The first constant whose name matches wins; no match gives null, so deserialize
                // falls back to the default.
                if (constant.name().equalsIgnoreCase(trimmed)) return constant;
            }
            return null;
        }

    }

    /**
     * How a number is entered in the context menu: as free text (placeholders allowed) or within a range.
     */
    public static final class NumericInputBehavior {

        /**
         * When true, min and max are null.
         */
        private final boolean freeInput;
        @Nullable
        private final Double min;
        @Nullable
        private final Double max;

        private NumericInputBehavior(boolean freeInput, @Nullable Double min, @Nullable Double max) {
            this.freeInput = freeInput;
            this.min = min;
            this.max = max;
        }

        @NotNull
        public static Builder builder() {
            return new Builder();
        }

        public boolean isFreeInput() {
            return this.freeInput;
        }

        @Nullable
        public Double getMin() {
            return this.min;
        }

        @Nullable
        public Double getMax() {
            return this.max;
        }

        public static final class Builder {

            /**
             * Free input is the default, so builder().build() accepts any text that isn't blank.
             */
            private boolean freeInput = true;
            @Nullable
            private Double min = null;
            @Nullable
            private Double max = null;

            private Builder() {
            }

            @NotNull
            public Builder freeInput() {
                // Clears the range, so a later build has no leftover bounds.
                this.freeInput = true;
                this.min = null;
                this.max = null;
                return this;
            }

            @NotNull
            public Builder rangeInput(double min, double max) {
                // Whichever of freeInput() and rangeInput() is called last decides the behavior.
                this.freeInput = false;
                this.min = min;
                this.max = max;
                return this;
            }

            /**
             * The text input takes any number within the range, so it has no use for a step.
             */
            @NotNull
            public Builder step(double step) {
                return this;
            }

            @NotNull
            public NumericInputBehavior build() {
                return new NumericInputBehavior(this.freeInput, this.min, this.max);
            }

        }

    }

}
