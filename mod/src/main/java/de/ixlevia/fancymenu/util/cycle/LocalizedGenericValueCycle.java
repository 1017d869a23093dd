/*
 * Keeps a fixed, non-empty list of values and an index into it. of() copies the values, next()
 * steps the index round in a ring, setCurrentValue() jumps to a value, and getCycleComponent()
 * builds the label from the current value's name and style. The name and style suppliers can be
 * swapped through the chained setters, and both are asked anew each time the label is built.
 */
package de.ixlevia.fancymenu.util.cycle;

import de.ixlevia.fancymenu.util.enums.LocalizedCycleEnum;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.function.Function;

/**
 * Values to cycle through, one after the other and back to the first, shown as a localized text
 * with the current value's name in it.
 */
public class LocalizedGenericValueCycle<T> {

    @NotNull
    protected final String localizationKey;
    /**
     * Made by List.of in of(), so it can't change, and of() throws on a null value.
     */
    @NotNull
    protected final List<T> values;
    /**
     * Always within 0..size-1, because the constructor refuses an empty list and next() wraps
     * around.
     */
    protected int currentIndex = 0;
    @NotNull
    protected Function<T, String> valueNameSupplier = String::valueOf;
    /**
     * The default reads the UI theme on every call, so a theme change shows in the next label.
     */
    @NotNull
    protected Function<T, Style> valueComponentStyleSupplier = value -> LocalizedCycleEnum.WARNING_TEXT_STYLE.get();

    protected LocalizedGenericValueCycle(@NotNull String localizationKey, @NotNull List<T> values) {
        if (values.isEmpty()) throw new IllegalArgumentException("A value cycle needs at least one value");
        this.localizationKey = localizationKey;
        this.values = values;
    }

    @SafeVarargs
    @NotNull
    public static <T> LocalizedGenericValueCycle<T> of(@NotNull String localizationKey, @NotNull T... values) {
        return new LocalizedGenericValueCycle<>(localizationKey, List.of(values));
    }

    @NotNull
    public T current() {
        return this.values.get(this.currentIndex);
    }

    /** Moves to the next value (after the last comes the first) and returns it. */
    @NotNull
    public T next() {
        // With three values at index 2, (2 + 1) % 3 gives 0, which is the first value again.
        this.currentIndex = (this.currentIndex + 1) % this.values.size();
        return this.current();
    }

    /** Makes the value the current one (a value not in the cycle is ignored). */
    public LocalizedGenericValueCycle<T> setCurrentValue(@NotNull T value) {
        // indexOf compares with equals and takes the first match, so with duplicate values the
        // earliest one becomes current.
        int index = this.values.indexOf(value);
        if (index >= 0) this.currentIndex = index;
        return this;
    }

    public LocalizedGenericValueCycle<T> setValueNameSupplier(@NotNull Function<T, String> valueNameSupplier) {
        this.valueNameSupplier = valueNameSupplier;
        return this;
    }

    public LocalizedGenericValueCycle<T> setValueComponentStyleSupplier(@NotNull Function<T, Style> styleSupplier) {
        this.valueComponentStyleSupplier = styleSupplier;
        return this;
    }

    /** The localized text with the styled name of the current value as its argument. */
    @NotNull
    public MutableComponent getCycleComponent() {
        T value = this.current();
        Component valueComponent = Component.literal(this.valueNameSupplier.apply(value)).setStyle(this.valueComponentStyleSupplier.apply(value));
        return Component.translatable(this.localizationKey, valueComponent);
    }

}
