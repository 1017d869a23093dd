/*
 * Binds a button to a LocalizedGenericValueCycle. A press advances the cycle and hands the new
 * value with this button to the listener, and the label is re-read from the cycle on every draw.
 */
package de.ixlevia.fancymenu.util.rendering.ui.widget.button;

import de.ixlevia.fancymenu.util.cycle.LocalizedGenericValueCycle;
import org.jetbrains.annotations.NotNull;

import java.util.function.BiConsumer;

/**
 * A button that cycles through the values of its cycle: each click moves to the next value and
 * tells the listener; the label shows the current value.
 */
public class CycleButton<T> extends ExtendedButton {

    @SuppressWarnings("unchecked")
    public CycleButton(int x, int y, int width, int height, @NotNull LocalizedGenericValueCycle<T> cycle, @NotNull BiConsumer<T, CycleButton<T>> valueListener) {
        // The listener receives the value after next(), not the one that was shown. The button
        // passed to it is this CycleButton itself.
        super(x, y, width, height, cycle.getCycleComponent(), button -> valueListener.accept(cycle.next(), (CycleButton<T>) button));
        // Because the label comes from a supplier, it also follows changes made to the cycle
        // outside this button.
        this.setLabelSupplier(button -> cycle.getCycleComponent());
    }

}
