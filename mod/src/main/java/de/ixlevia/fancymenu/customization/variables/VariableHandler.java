/*
 * Keeps the user variables in a static, insertion-ordered map keyed by name and mirrors it to one
 * JSON array file. init() rebuilds the map from the file, backs the file up when any part fails to
 * parse, and on its first call in a run empties the variables flagged reset_on_launch. Every edit
 * goes through the private set(), which swaps or adds a snapshot and raises dirty; the public
 * editors then call flush(), which rewrites the whole file and lowers dirty only when the write
 * succeeds. Public methods synchronize on the class, so the map and the flags change only under
 * that lock.
 */
package de.ixlevia.fancymenu.customization.variables;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.ixlevia.fancymenu.FancyMenu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the user variables, saved as JSON in "user_variables.json" in the mod's folder. Each change
 * is written at once; {@link #flush()} writes again what could not be written.
 */
public class VariableHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * LinkedHashMap keeps load and creation order, which is the order flush() writes and the
     * getters return.
     */
    private static final Map<String, Variable> VARIABLES = new LinkedHashMap<>();
    /**
     * Static for the whole run, so only the first init() applies the launch reset and later init()
     * calls keep the saved values.
     */
    private static boolean launchResetDone = false;
    /**
     * True while the map holds a change the file lacks; set() and replaceVariables raise it, and
     * only a successful flush() lowers it.
     */
    private static boolean dirty = false;

    /**
     * Reads the variables of the active profile. On the first call after the game started,
     * variables that reset on launch are emptied.
     */
    public static synchronized void init() {
        // Starts from an empty map and a clean flag, so a missing file gives no variables and
        // nothing to write.
        VARIABLES.clear();
        dirty = false;
        File file = getFile();
        if (file.isFile()) {
            boolean readFailed = false;
            try {
                // getAsJsonArray throws when the top level is no array; the outer catch then loads
                // nothing and triggers the backup.
                JsonArray array = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
                for (JsonElement element : array) {
                    // Each entry is read on its own, so one bad entry is logged and skipped while
                    // the rest still load; a later entry with the same name replaces the earlier
                    // state but keeps its map position.
                    try {
                        UserVariableSnapshot snapshot = read(element.getAsJsonObject());
                        VARIABLES.put(snapshot.name(), new Variable(snapshot));
                    } catch (Exception ex) {
                        readFailed = true;
                        LOGGER.error("[FANCYMENU] Failed to read a variable from the variables file: " + element, ex);
                    }
                }
            } catch (Exception ex) {
                readFailed = true;
                LOGGER.error("[FANCYMENU] Failed to read the variables file: " + file, ex);
            }
            // The copy keeps the unreadable content, since the next write stores only what was
            // loaded and replaces the file.
            if (readFailed) backupFile(file);
        }
        if (!launchResetDone) {
            launchResetDone = true;
            for (Variable variable : VARIABLES.values()) {
                UserVariableSnapshot snapshot = variable.snapshot();
                // Empties the value but keeps name, type and the reset flag: a list gets no
                // entries, a text the empty string.
                if (snapshot.resetOnLaunch()) set(snapshot.name(), snapshot.type(), "", List.of(), true);
            }
            // Writes only when a reset raised dirty; if this write fails, dirty stays set for a
            // later flush().
            if (dirty) flush();
        }
    }

    /**
     * Writes the variables to the file if a change was not written yet. Returns {@code false}
     * when writing failed.
     */
    public static synchronized boolean flush() {
        // Nothing pending counts as success without touching the file.
        if (!dirty) return true;
        JsonArray array = new JsonArray();
        for (Variable variable : VARIABLES.values()) {
            UserVariableSnapshot snapshot = variable.snapshot();
            JsonObject json = new JsonObject();
            json.addProperty("name", snapshot.name());
            // The enum name is lowercased, so LIST is stored as "list", the exact form read()
            // checks for.
            json.addProperty("type", snapshot.type().name().toLowerCase(Locale.ROOT));
            json.addProperty("reset_on_launch", snapshot.resetOnLaunch());
            // A list stores only "entries" and a text only "value", never both.
            if (snapshot.isList()) {
                JsonArray entries = new JsonArray();
                snapshot.listEntries().forEach(entries::add);
                json.add("entries", entries);
            } else {
                json.addProperty("value", snapshot.value());
            }
            array.add(json);
        }
        File file = getFile();
        try {
            // Creates the mod folder when it is missing, so the first write into it does not fail.
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), array.toString(), StandardCharsets.UTF_8);
            // Lowered only after the write succeeded; on an IOException dirty stays true, so the
            // next flush() tries again.
            dirty = false;
            return true;
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Failed to write the variables file: " + file, ex);
            return false;
        }
    }

    private static void backupFile(@NotNull File file) {
        // The millisecond time in the name keeps backups of separate failed loads apart;
        // REPLACE_EXISTING matters only when two land in the same millisecond.
        File backup = new File(file.getParentFile(), file.getName() + "." + System.currentTimeMillis() + ".bak");
        try {
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // A failed backup is only logged, and loading goes on with whatever was read.
            LOGGER.error("[FANCYMENU] Failed to back up the variables file: " + file, ex);
        }
    }

    @NotNull
    private static File getFile() {
        return new File(FancyMenu.MOD_DIR, "user_variables.json");
    }

    @NotNull
    private static UserVariableSnapshot read(@NotNull JsonObject json) {
        // A missing or non-string name throws, and init() then skips this entry.
        String name = json.get("name").getAsString();
        // An absent reset_on_launch reads as false.
        boolean resetOnLaunch = json.has("reset_on_launch") && json.get("reset_on_launch").getAsBoolean();
        // Only the exact type "list" makes a list; a missing type or any other text, "LIST"
        // included, reads as a text variable.
        if (json.has("type") && json.get("type").getAsString().equals("list")) {
            List<String> entries = new ArrayList<>();
            if (json.has("entries")) json.getAsJsonArray("entries").forEach(entry -> entries.add(entry.getAsString()));
            return UserVariableSnapshot.ofList(name, entries, resetOnLaunch);
        }
        // A text without "value" reads as the empty string.
        return new UserVariableSnapshot(name, json.has("value") ? json.get("value").getAsString() : "", resetOnLaunch);
    }

    @NotNull
    public static synchronized List<UserVariableSnapshot> getVariableSnapshots() {
        // Stream.toList() gives an unmodifiable list in map order, so callers cannot add or remove
        // variables through it.
        return VARIABLES.values().stream().map(Variable::snapshot).toList();
    }

    @NotNull
    public static synchronized List<String> getVariableNames() {
        // A fresh copy of the names, so callers may change it without touching the map.
        return new ArrayList<>(VARIABLES.keySet());
    }

    @NotNull
    public static synchronized List<String> getVariableNames(@NotNull VariableType type) {
        return VARIABLES.values().stream().map(Variable::snapshot).filter(variable -> variable.type() == type).map(UserVariableSnapshot::name).toList();
    }

    /**
     * Replaces all variables with the given ones and writes them.
     */
    public static synchronized void replaceVariables(@NotNull List<UserVariableSnapshot> variables) {
        VARIABLES.clear();
        // A later snapshot with a name already seen replaces the earlier one while keeping its
        // position.
        variables.forEach(snapshot -> VARIABLES.put(snapshot.name(), new Variable(snapshot)));
        // Forces the write even when the new variables equal the old ones; a failed write leaves
        // dirty set for a later flush().
        dirty = true;
        flush();
    }

    /**
     * The entries of a list variable, or {@code null} when there is no list variable with that name.
     */
    @Nullable
    public static synchronized List<String> getListEntries(@NotNull String name) {
        UserVariableSnapshot variable = find(name);
        // A text variable with this name also gives null, the same as no variable.
        return ((variable != null) && variable.isList()) ? variable.listEntries() : null;
    }

    @Nullable
    private static UserVariableSnapshot find(@NotNull String name) {
        // An exact, case-sensitive lookup; names are not trimmed here.
        Variable variable = VARIABLES.get(name);
        return (variable != null) ? variable.snapshot() : null;
    }

    /**
     * Sets all entries of a list variable, creating it when there is none with that name.
     */
    @NotNull
    public static synchronized ListEditResult setList(@NotNull String name, @NotNull List<String> entries) {
        UserVariableSnapshot variable = find(name);
        // An existing text variable is never turned into a list.
        if ((variable != null) && !variable.isList()) return ListEditResult.NOT_A_LIST;
        // Equal entries in the same order skip both the state change and the write.
        if ((variable != null) && variable.listEntries().equals(entries)) return ListEditResult.UNCHANGED;
        set(name, VariableType.LIST, "", entries, (variable != null) && variable.resetOnLaunch());
        // The set() above keeps an existing list's reset flag and gives a new list false; the file
        // is written at once, and CHANGED is returned whether or not that write succeeded.
        flush();
        return ListEditResult.CHANGED;
    }

    /**
     * Sets one entry of an existing list variable. The index counts from the end when negative.
     */
    @NotNull
    public static synchronized ListEditResult setListEntry(@NotNull String name, int index, @NotNull String entry) {
        UserVariableSnapshot variable = find(name);
        if (variable == null) return ListEditResult.UNAVAILABLE;
        if (!variable.isList()) return ListEditResult.NOT_A_LIST;
        // Edits a copy, so the old snapshot stays as it was until set() swaps in the new one.
        List<String> entries = new ArrayList<>(variable.listEntries());
        // With 3 entries, index -1 resolves to 2 and index 3 to -1, which returns
        // INDEX_OUT_OF_RANGE.
        int resolved = VariableLists.resolveEntryIndex(index, entries.size());
        if (resolved < 0) return ListEditResult.INDEX_OUT_OF_RANGE;
        if (entries.get(resolved).equals(entry)) return ListEditResult.UNCHANGED;
        entries.set(resolved, entry);
        set(name, VariableType.LIST, "", entries, variable.resetOnLaunch());
        // The list keeps its reset flag; as in setList, CHANGED does not depend on the write.
        flush();
        return ListEditResult.CHANGED;
    }

    /**
     * Not synchronized itself; every caller shown holds the class lock. For LIST the value is
     * ignored, and for TEXT the entries are.
     */
    private static void set(@NotNull String name, @NotNull VariableType type, @NotNull String value, @NotNull List<String> entries, boolean resetOnLaunch) {
        UserVariableSnapshot snapshot = (type == VariableType.LIST) ? UserVariableSnapshot.ofList(name, entries, resetOnLaunch) : new UserVariableSnapshot(name, value, resetOnLaunch);
        Variable variable = VARIABLES.get(name);
        if (variable != null) {
            // Updating the existing holder keeps the variable's place in the map and so in the
            // file order.
            variable.setState(snapshot);
        } else {
            VARIABLES.put(name, new Variable(snapshot));
        }
        // Only marks the change; each caller decides when flush() writes it.
        dirty = true;
    }

}
