/*
 * Plain data holder read from JSON; fields missing in the file keep the defaults set here. The two
 * matching types are normalized on read, so a missing or badly cased value still resolves to one
 * of the named types.
 */
package de.ixlevia.fancymenu.customization.fmdata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A server listener for FMData: runs server commands when a client sends data whose identifier and
 * data match. Saved as JSON under these field names.
 */
public class FmDataServerListener {

    public String listener_name = "";
    /**
     * "*" is the default pattern for both the identifier and the data.
     */
    public String listen_for_identifier = "*";
    public String listen_for_data = "*";
    /** How the identifier gets matched: "equals", "contains", "starts_with", "ends_with" or "regex". */
    @Nullable
    public String matching_type_identifier;
    /**
     * Offers the same choices as the identifier's matching type, applied to the data.
     */
    @Nullable
    public String matching_type_data;
    public boolean ignore_case_identifier = false;
    public boolean ignore_case_data = false;
    /** A player selector, or null for every player. */
    @Nullable
    public String fire_for_player;
    /**
     * Starts empty rather than null, so it stays a list when the JSON leaves it out.
     */
    public List<String> commands_to_execute_on_fire = new ArrayList<>();

    @NotNull
    public String matchingTypeIdentifierNormalized() {
        return normalizeMatchingType(this.matching_type_identifier);
    }

    @NotNull
    public String matchingTypeDataNormalized() {
        return normalizeMatchingType(this.matching_type_data);
    }

    /** A missing or blank matching type is "equals". */
    @NotNull
    static String normalizeMatchingType(@Nullable String type) {
        // Trims and lowercases the value, so " Starts_With " becomes "starts_with"; null, "" or
        // spaces alone give "equals".
        return ((type == null) || type.isBlank()) ? "equals" : type.trim().toLowerCase(Locale.ROOT);
    }

}
