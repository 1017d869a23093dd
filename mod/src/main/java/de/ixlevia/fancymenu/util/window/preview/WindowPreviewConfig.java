package de.ixlevia.fancymenu.util.window.preview;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The environment variables that parametrize one run of the window preview, plus the parser behind them.
 */
public record WindowPreviewConfig(
        @NotNull String target,
        @Nullable String value,
        @Nullable String variables,
        @NotNull List<Float> shotSeconds,
        @NotNull List<Input> inputs,
        @NotNull Path outputDirectory,
        @NotNull String namePrefix,
        int guiWidth,
        int guiHeight,
        int guiScale
) {

    public static final String ENV_TARGET = "FANCYMENU_WINDOW_PREVIEW";
    public static final String ENV_OUTPUT = "FANCYMENU_WINDOW_PREVIEW_OUT";
    public static final String ENV_VALUE = "FANCYMENU_WINDOW_PREVIEW_VALUE";
    public static final String ENV_VARIABLES = "FANCYMENU_WINDOW_PREVIEW_VARIABLES";
    public static final String ENV_SHOTS = "FANCYMENU_WINDOW_PREVIEW_SHOTS";
    public static final String ENV_INPUT = "FANCYMENU_WINDOW_PREVIEW_INPUT";
    public static final String ENV_NAME = "FANCYMENU_WINDOW_PREVIEW_NAME";
    public static final String ENV_SIZE = "FANCYMENU_WINDOW_PREVIEW_SIZE";
    public static final String ENV_GUI_SCALE = "FANCYMENU_WINDOW_PREVIEW_GUI_SCALE";

    /**
     * Checks whether a window preview was requested, by {@value #ENV_TARGET} being set and not blank.
     */
    public static boolean isRequested(@NotNull UnaryOperator<String> environment) {
        String target = environment.apply(ENV_TARGET);
        return (target != null) && !target.isBlank();
    }

    /**
     * Reads the whole config from the given environment lookup, parses every value and validates it.
     *
     * @throws IllegalArgumentException When a required variable is missing or any value is malformed.
     */
    @NotNull
    public static WindowPreviewConfig read(@NotNull UnaryOperator<String> environment) {
        String target = require(environment, ENV_TARGET).trim();

        String output = require(environment, ENV_OUTPUT).trim();
        // Path.of throws InvalidPathException for an unusable path. That is an
        // IllegalArgumentException, so it matches the documented failure.
        Path outputDirectory = Path.of(output);
        if (!outputDirectory.isAbsolute()) {
            throw new IllegalArgumentException(ENV_OUTPUT + " has to be an absolute path: " + output);
        }

        // The value is read raw, so an empty or blank value is kept as it is.
        String value = environment.apply(ENV_VALUE);
        // Variables are not trimmed, so surrounding spaces reach the preview as written.
        String variables = optional(environment, ENV_VARIABLES);
        List<Float> shots = parseShots(optional(environment, ENV_SHOTS));
        List<Input> inputs = parseInputs(optional(environment, ENV_INPUT));

        // Defaults to 960x540 unless a size in the form <width>x<height> is given.
        String size = optional(environment, ENV_SIZE);
        int guiWidth = 960;
        int guiHeight = 540;
        if (size != null) {
            // Lower-casing accepts "960X540". Trailing empty parts are dropped, so "960x" fails
            // the length check. "x540" fails when its empty width is parsed.
            String[] parts = size.toLowerCase(Locale.ROOT).split("x");
            if (parts.length != 2) {
                throw new IllegalArgumentException(ENV_SIZE + " has to look like 960x540: " + size);
            }
            guiWidth = parsePositiveInt(parts[0], ENV_SIZE);
            guiHeight = parsePositiveInt(parts[1], ENV_SIZE);
        }

        String scale = optional(environment, ENV_GUI_SCALE);
        // Without a scale the preview renders at GUI scale 2.
        int guiScale = (scale != null) ? parsePositiveInt(scale, ENV_GUI_SCALE) : 2;

        String name = optional(environment, ENV_NAME);
        if (name == null) {
            name = target;
        }
        // The name is not trimmed, unlike the target. Every character outside letters, digits, _,
        // . and - becomes _, so " my/screen" turns into "_my_screen".
        name = name.replaceAll("[^A-Za-z0-9_.-]", "_");

        return new WindowPreviewConfig(target, value, variables, shots, inputs, outputDirectory, name,
                guiWidth, guiHeight, guiScale);
    }

    @NotNull
    private static String require(@NotNull UnaryOperator<String> environment, @NotNull String key) {
        String value = optional(environment, key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not set");
        }
        return value;
    }

    @Nullable
    private static String optional(@NotNull UnaryOperator<String> environment, @NotNull String key) {
        String value = environment.apply(key);
        // Blank counts as unset, so a blank required variable fails with "is not set".
        return ((value == null) || value.isBlank()) ? null : value;
    }

    private static int parsePositiveInt(@NotNull String text, @NotNull String key) {
        try {
            int value = Integer.parseInt(text.trim());
            // Zero, negatives and values beyond the int range all end in the same exception below.
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException(key + " needs a whole number above 0: " + text);
    }

    private static float parseSeconds(@NotNull String text, @NotNull String key) {
        try {
            float value = Float.parseFloat(text.trim());
            // NaN fails this comparison and is rejected like a negative value.
            if (value >= 0F) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException(key + " needs seconds of 0 or more: " + text);
    }

    /**
     * Parses the screenshot moments, for example {@code "0.5,2,5"}, sorted ascending. Without the variable
     * exactly one screenshot is taken after two seconds.
     */
    @NotNull
    static List<Float> parseShots(@Nullable String text) {
        List<Float> shots = new ArrayList<>();
        if (text == null) {
            // This default is a plain list, so callers get the same mutable type as with parsed
            // shots.
            shots.add(2F);
            return shots;
        }
        // A value made only of commas, like ",,", gives an empty list, not the two second default.
        for (String part : text.split(",")) {
            if (part.isBlank()) {
                continue;
            }
            shots.add(parseSeconds(part, ENV_SHOTS));
        }
        // The sort is stable and duplicates are kept, so "2,2" takes two screenshots at two
        // seconds.
        shots.sort(Comparator.naturalOrder());
        return shots;
    }

    /**
     * Splits a list of entries at every {@code ;} that is not escaped with {@code \}. The {@code \;} pair
     * is turned into a literal {@code ;} inside the entry, everything else is kept as it is.
     */
    @NotNull
    static List<String> splitEntries(@NotNull String text) {
        List<String> entries = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash escapes only a following ; and is kept as is before any other character.
            // Because a backslash right before ; always escapes it, an entry cannot end in a
            // backslash.
            if ((c == '\\') && ((i + 1) < text.length()) && (text.charAt(i + 1) == ';')) {
                current.append(';');
                i++;
                continue;
            }
            if (c == ';') {
                entries.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        // The last entry is always added, even when empty. A trailing ; or an empty text therefore
        // gives an empty entry, which parseInputs skips as blank.
        entries.add(current.toString());
        return entries;
    }

    /**
     * Parses the input sequence, as a list of {@code ;} separated entries. Every entry looks like
     * {@code <seconds>:<action>[:<arguments>]}, for example {@code "1.0:click:35,21;4.0:type:Hallo \; Welt"}.
     * The argument of a {@code type} is the rest of its entry, untrimmed, and may itself contain {@code :};
     * a literal {@code ;} is written as {@code \;}. Actions with numbers take exactly their number count
     * of comma separated numbers, {@code drag} for example takes four. A {@code key} needs a non-empty
     * argument. The result is sorted by seconds.
     *
     * @throws IllegalArgumentException On a malformed entry, wrong numbers or an unknown action.
     */
    @NotNull
    static List<Input> parseInputs(@Nullable String text) {
        List<Input> inputs = new ArrayList<>();
        if (text == null) {
            return inputs;
        }
        for (String entry : splitEntries(text)) {
            if (entry.isBlank()) {
                continue;
            }
            // The argument of a type keeps its spaces, so the entry is only trimmed at its start.
            String[] parts = entry.stripLeading().split(":", 3);
            // The limit of 3 keeps trailing empty parts, so "1:key:" still has three parts. Its
            // empty argument then fails the key check below.
            if (parts.length < 2) {
                throw new IllegalArgumentException(ENV_INPUT + " entries look like <seconds>:<action>[:<arguments>]: " + entry);
            }
            float seconds = parseSeconds(parts[0], ENV_INPUT);
            // Names match case-insensitively after trimming, so " CLICK " resolves to click.
            InputAction action = InputAction.byName(parts[1].trim());
            if (action == null) {
                throw new IllegalArgumentException(ENV_INPUT + " has an unknown action '" + parts[1]
                        + "', use " + InputAction.describeAll());
            }
            // Only a type argument keeps its spaces and colons. Every other argument is trimmed.
            // Without a third part the argument is empty, so "1:type" types nothing.
            String argument = (parts.length > 2) ? (action == InputAction.TYPE) ? parts[2] : parts[2].trim() : "";

            float[] numbers = new float[0];
            if (action.numberCount > 0) {
                // String.split drops trailing empty strings. "35," therefore yields one number and
                // fails the count check, and an empty argument yields one empty string.
                String[] split = argument.split(",");
                if (split.length != action.numberCount) {
                    throw new IllegalArgumentException(ENV_INPUT + " needs " + action.numberCount
                            + " comma-separated numbers for '" + action.getName() + "': " + entry);
                }
                numbers = new float[split.length];
                for (int i = 0; i < split.length; i++) {
                    try {
                        numbers[i] = Float.parseFloat(split[i].trim());
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException(ENV_INPUT + " needs " + action.numberCount
                                + " comma-separated numbers for '" + action.getName() + "': " + entry);
                    }
                }
            } else if ((action == InputAction.KEY) && argument.isEmpty()) {
                throw new IllegalArgumentException(ENV_INPUT + " needs a key like enter or shortcut+z for key: " + entry);
            }
            inputs.add(new Input(seconds, action, numbers, argument));
        }
        // List.sort is stable, so inputs with equal seconds run in the order they were written.
        inputs.sort(Comparator.comparingDouble(Input::seconds));
        return inputs;
    }

    /** One simulated input and the moment in seconds at which it is simulated. */
    public record Input(float seconds, @NotNull InputAction action, float @NotNull [] numbers, @NotNull String argument) {
        @Override
        public @NotNull InputAction action() {
            return this.action;
        }
        @Override
        public @NotNull String argument() {
            return this.argument;
        }
    }

    /**
     * Every simulated action, with the name used in the input entries and the count of comma separated
     * numbers it takes as its argument. {@code key} and {@code type} take text instead of numbers.
     */
    public enum InputAction {

        MOVE("move", 2),
        CLICK("click", 2),
        RIGHT_CLICK("right_click", 2),
        DOUBLE_CLICK("double_click", 2),
        DRAG("drag", 4),
        SCROLL("scroll", 3),
        KEY("key", 0),
        TYPE("type", 0);

        @NotNull
        private final String name;
        private final int numberCount;

        InputAction(@NotNull String name, int numberCount) {
            this.name = name;
            this.numberCount = numberCount;
        }

        @Nullable
        public static InputAction byName(@NotNull String name) {
            for (InputAction action : values()) {
                if (action.name.equalsIgnoreCase(name)) {
                    return action;
                }
            }
            return null;
        }

        @NotNull
        static String describeAll() {
            List<String> names = new ArrayList<>();
            for (InputAction action : values()) {
                names.add(action.name);
            }
            return String.join(", ", names);
        }

        public @NotNull String getName() {
            return this.name;
        }
    }

}
