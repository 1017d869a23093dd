/*
 * Stand-in for one of the game's rules: its identifier and default value; values are written as
 * their plain text.
 */
package net.minecraft.world.level.gamerules;

import net.minecraft.resources.Identifier;

public final class GameRule<T> {

    private final Identifier id;
    private final T defaultValue;

    GameRule(Identifier id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public Identifier id() {
        return this.id;
    }

    public T defaultValue() {
        return this.defaultValue;
    }

    public String serialize(T value) {
        return String.valueOf(value);
    }

}
