package de.ixlevia.fancymenu.customization.variables;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A user variable kept by the {@link VariableHandler}: a text or a list of texts under a name.
 */
public class Variable {

    @NotNull
    private final String name;
    @NotNull
    private UserVariableSnapshot state;

    Variable(@NotNull UserVariableSnapshot state) {
        this.name = state.name();
        this.state = state;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    @NotNull
    public VariableType getType() {
        return this.state.type();
    }

    /** The text, or for a list variable its entries as JSON array text. */
    @NotNull
    public String getValue() {
        return this.state.value();
    }

    @NotNull
    public List<String> getListEntries() {
        return this.state.listEntries();
    }

    public boolean isResetOnLaunch() {
        return this.state.resetOnLaunch();
    }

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
