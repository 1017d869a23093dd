/*
 * Wraps one user variable's current UserVariableSnapshot in a holder whose state the handler swaps
 * in place, so the map entry and its position stay the same across edits; normalizeReferenceName
 * trims a name given in a reference.
 */
package de.ixlevia.fancymenu.customization.variables;

import org.jetbrains.annotations.NotNull;

/**
 * A user variable kept by the {@link VariableHandler}: a text or a list of texts under a name.
 */
public class Variable {

    @NotNull
    private UserVariableSnapshot state;

    Variable(@NotNull UserVariableSnapshot state) {
        this.state = state;
    }

    /**
     * Package-private, so outside this package the state can only be read through snapshot() and
     * never replaced.
     */
    void setState(@NotNull UserVariableSnapshot state) {
        this.state = state;
    }

    @NotNull
    public UserVariableSnapshot snapshot() {
        return this.state;
    }

    /**
     * A variable name as written where a variable is named (a placeholder or action value):
     * surrounding whitespace is dropped, so " fruits " names "fruits".
     */
    @NotNull
    public static String normalizeReferenceName(@NotNull String name) {
        return name.strip();
    }

}
