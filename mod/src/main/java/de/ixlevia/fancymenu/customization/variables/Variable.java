package de.ixlevia.fancymenu.customization.variables;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A user variable kept by the {@link VariableHandler}: a text or a list of texts under a name.
 */
public class Variable {

    private static final String REFERENCE_PREFIX = "$$";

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
     * A variable name as written in a reference: surrounding whitespace and a leading {@code $$}
     * are dropped, so "$$fruits" and " fruits " both name "fruits".
     */
    @NotNull
    public static String normalizeReferenceName(@NotNull String name) {
        String normalized = name.strip();
        if (normalized.startsWith(REFERENCE_PREFIX)) normalized = normalized.substring(REFERENCE_PREFIX.length()).strip();
        return normalized;
    }

}
