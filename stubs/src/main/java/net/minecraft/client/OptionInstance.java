/*
 * Stand-in for the game's option value: one setting of the game's options.
 */
package net.minecraft.client;

public class OptionInstance<T> {

    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return this.value;
    }

    /**
     * Stores any value as given; the game's option first validates it against its allowed values
     * and then runs its update callback.
     */
    public void set(T value) {
        this.value = value;
    }

}
