package de.ixlevia.fancymenu.customization.decorationoverlay.preview;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of a decoration overlay preview capture, read from environment variables.
 * <p>
 * {@link #isRequested(UnaryOperator)} decides if a capture was requested at all.<br>
 * {@link #read(UnaryOperator)} validates all variables, applies the defaults and throws a readable {@link IllegalArgumentException} when a value is wrong.
 * <p>
 * Supported variables:
 * <ul>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW=<type>} - the decoration overlay type.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_OUT=<dir>} - the absolute output directory.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_LAYERS=...} - one of {@code background_and_foreground}, {@code only_background} or {@code only_foreground}.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_PROPERTIES=key=value;key2=value2} - overlay properties.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_SHOTS=0.0,0.5,3} - seconds at which a shot is taken. Default {@code 3}.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_INPUT=0.5:click:240,135;2:move:120,60;3:click_widget:Reset} - synthesized GUI inputs with their time in seconds.
 *     Actions: {@code move}, {@code click} (need a GUI position), {@code click_widget} (needs the identifier or the label of a widget), {@code title} and
 *     {@code set} (needs an overlay property like {@code grass=false}).</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_SIZE=480x270} - the GUI resolution. Default {@code 480x270}.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_GUI_SCALE=4} - the GUI scale. Default {@code 4}.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_BACKGROUND=#1B2231 / panorama} - a {@code #RRGGBB} background color or {@code panorama}. Default {@code #1B2231}.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_SHOT_SCALE=gui} - {@code gui} (default) or {@code full}.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_SEED} - an optional whole number seed.</li>
 *     <li>{@code FANCYMENU_OVERLAY_PREVIEW_NAME} - the prefix of the produced files. Default: {@code <type>_<layers>} or {@code <type>_default}.</li>
 * </ul>
 */
public record DecorationOverlayPreviewConfig(@NotNull String overlayType,
											 @Nullable String layers,
											 @NotNull Map<String, String> properties,
											 @NotNull List<Float> shotSeconds,
											 @NotNull List<Input> inputs,
											 @NotNull Path outputDirectory,
											 @NotNull String namePrefix,
											 int guiWidth,
											 int guiHeight,
											 int guiScale,
											 @Nullable String backgroundColor,
											 boolean fullResolutionShots,
											 @Nullable Integer seed) {

	public static final String ENV_OVERLAY = "FANCYMENU_OVERLAY_PREVIEW";
	public static final String ENV_OUTPUT = "FANCYMENU_OVERLAY_PREVIEW_OUT";
	public static final String ENV_LAYERS = "FANCYMENU_OVERLAY_PREVIEW_LAYERS";
	public static final String ENV_PROPERTIES = "FANCYMENU_OVERLAY_PREVIEW_PROPERTIES";
	public static final String ENV_SHOTS = "FANCYMENU_OVERLAY_PREVIEW_SHOTS";
	public static final String ENV_INPUT = "FANCYMENU_OVERLAY_PREVIEW_INPUT";
	public static final String ENV_NAME = "FANCYMENU_OVERLAY_PREVIEW_NAME";
	public static final String ENV_SIZE = "FANCYMENU_OVERLAY_PREVIEW_SIZE";
	public static final String ENV_GUI_SCALE = "FANCYMENU_OVERLAY_PREVIEW_GUI_SCALE";
	public static final String ENV_BACKGROUND = "FANCYMENU_OVERLAY_PREVIEW_BACKGROUND";
	public static final String ENV_SHOT_SCALE = "FANCYMENU_OVERLAY_PREVIEW_SHOT_SCALE";
	public static final String ENV_SEED = "FANCYMENU_OVERLAY_PREVIEW_SEED";

	/** The default background color. */
	public static final String DEFAULT_BACKGROUND = "#1B2231";

	/**
	 * @return If the environment requests a decoration overlay capture.
	 */
	public static boolean isRequested(@NotNull UnaryOperator<String> environment) {
		// Only the overlay type is checked here; read can still throw for the other variables.
		String overlay = environment.apply(ENV_OVERLAY);
		return (overlay != null) && !overlay.isBlank();
	}

	/**
	 * Reads and validates the whole configuration from the given environment.
	 *
	 * @throws IllegalArgumentException If a value of the environment is missing or wrong.
	 */
	@NotNull
	public static DecorationOverlayPreviewConfig read(@NotNull UnaryOperator<String> environment) {

		String overlayType = require(environment, ENV_OVERLAY).trim();

		String out = require(environment, ENV_OUTPUT).trim();
		Path outputDirectory = Path.of(out);
		// Relative paths are rejected rather than resolved against the working directory.
		if (!outputDirectory.isAbsolute()) {
			throw new IllegalArgumentException(ENV_OUTPUT + " has to be an absolute path: " + out);
		}

		String layers = optional(environment, ENV_LAYERS);
		if (layers != null) {
			// Matching ignores case and the stored value is lowercase, so it can be used directly
			// in the default name.
			layers = layers.toLowerCase(Locale.ROOT);
			if (!layers.equals("background_and_foreground") && !layers.equals("only_background") && !layers.equals("only_foreground")) {
				throw new IllegalArgumentException(ENV_LAYERS + " has to be background_and_foreground, only_background or only_foreground: " + layers);
			}
		}

		Map<String, String> properties = parseProperties(optional(environment, ENV_PROPERTIES));
		List<Float> shots = parseShots(optional(environment, ENV_SHOTS));
		List<Input> inputs = parseInputs(optional(environment, ENV_INPUT));

		int guiWidth = 480;
		int guiHeight = 270;
		String size = optional(environment, ENV_SIZE);
		if (size != null) {
			// "480x270" gives ["480", "270"]. "480x" splits to a single part because trailing
			// empty strings are dropped, so it fails the length check. "x270" reaches
			// parsePositiveInt with an empty width and fails there.
			String[] parts = size.toLowerCase(Locale.ROOT).split("x");
			if (parts.length != 2) {
				throw new IllegalArgumentException(ENV_SIZE + " has to look like 480x270: " + size);
			}
			guiWidth = parsePositiveInt(parts[0], ENV_SIZE);
			guiHeight = parsePositiveInt(parts[1], ENV_SIZE);
		}

		String scale = optional(environment, ENV_GUI_SCALE);
		int guiScale = (scale != null) ? parsePositiveInt(scale, ENV_GUI_SCALE) : 4;

		String background = optional(environment, ENV_BACKGROUND);
		if (background == null) {
			background = DEFAULT_BACKGROUND;
		} else if (background.equalsIgnoreCase("panorama")) {
			// A null background color means the panorama is rendered instead of a flat color.
			background = null;
		} else if (!background.matches("#[0-9a-fA-F]{6}")) {
			throw new IllegalArgumentException(ENV_BACKGROUND + " has to be a #RRGGBB color or 'panorama': " + background);
		}

		String shotScale = optional(environment, ENV_SHOT_SCALE);
		if ((shotScale != null) && !shotScale.equalsIgnoreCase("gui") && !shotScale.equalsIgnoreCase("full")) {
			throw new IllegalArgumentException(ENV_SHOT_SCALE + " has to be 'gui' or 'full': " + shotScale);
		}
		boolean fullResolution = shotScale != null && shotScale.equalsIgnoreCase("full");

		String seedText = optional(environment, ENV_SEED);
		Integer seed = null;
		if (seedText != null) {
			try {
				// Negative numbers and 0 are valid seeds; only text that is not a whole number
				// fails.
				seed = Integer.parseInt(seedText.trim());
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException(ENV_SEED + " has to be a whole number: " + seedText);
			}
		}

		String name = optional(environment, ENV_NAME);
		if (name == null) {
			name = overlayType + "_" + ((layers != null) ? layers : "default");
		}
		// The prefix is used in file names, so every other character becomes '_'. This also covers
		// the derived default, for example "my overlay" with only_background gives
		// "my_overlay_only_background".
		name = name.replaceAll("[^A-Za-z0-9_.-]", "_");

		return new DecorationOverlayPreviewConfig(overlayType, layers, properties, shots, inputs, outputDirectory, name, guiWidth, guiHeight, guiScale, background, fullResolution, seed);

	}

	/**
	 * @return The time in seconds when the whole capture is done (last input, last shot).
	 */
	public float getEndSeconds() {
		float end = 0.0F;
		if (!this.shotSeconds.isEmpty()) {
			// Both lists are sorted while parsing, so the last element is the latest time. The
			// shot list can be empty when the variable holds only separators like ",,", and then
			// only the inputs decide the end.
			end = this.shotSeconds.getLast();
		}
		if (!this.inputs.isEmpty()) {
			end = Math.max(end, this.inputs.getLast().seconds());
		}
		return end;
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
		// A blank value counts as unset for every variable, so a blank required variable is
		// reported as not set.
		return ((value != null) && !value.isBlank()) ? value : null;
	}

	private static int parsePositiveInt(@NotNull String text, @NotNull String key) {
		try {
			// Values outside the int range throw NumberFormatException and get the same message as
			// other bad input.
			int value = Integer.parseInt(text.trim());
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
			// This comparison also rejects NaN, because NaN >= 0 is false.
			if (value >= 0.0F) {
				return value;
			}
		} catch (NumberFormatException ignored) {
		}
		throw new IllegalArgumentException(key + " needs seconds of 0 or more: " + text);
	}

	@NotNull
	static Map<String, String> parseProperties(@Nullable String text) {
		Map<String, String> properties = new LinkedHashMap<>();
		if (text == null) {
			return properties;
		}
		// Blank pairs are skipped, so a trailing ';' is accepted.
		for (String pair : text.split(";")) {
			if (pair.isBlank()) {
				continue;
			}
			int equals = pair.indexOf('=');
			// An index of 0 means the key is empty and -1 means there is no '='; both are
			// rejected. An empty value like "a=" is allowed. For a repeated key the later value
			// wins and the key keeps its first position.
			if (equals <= 0) {
				throw new IllegalArgumentException(ENV_PROPERTIES + " needs key=value pairs separated by ';': " + pair);
			}
			properties.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
		}
		return properties;
	}

	@NotNull
	static List<Float> parseShots(@Nullable String text) {
		List<Float> shots = new ArrayList<>();
		if (text == null) {
			// The 3 second default applies only when the variable is unset or blank.
			shots.add(3.0F);
			return shots;
		}
		for (String part : text.split(",")) {
			if (part.isBlank()) {
				continue;
			}
			shots.add(parseSeconds(part, ENV_SHOTS));
		}
		// Shots are sorted because getEndSeconds takes the last one as the latest. Duplicate times
		// are kept.
		shots.sort(Comparator.naturalOrder());
		return shots;
	}

	@NotNull
	static List<Input> parseInputs(@Nullable String text) {
		List<Input> inputs = new ArrayList<>();
		if (text == null) {
			return inputs;
		}
		for (String entry : text.split(";")) {
			if (entry.isBlank()) {
				continue;
			}
			// The limit of 3 keeps further colons inside the argument, so
			// "3:click_widget:Reset:All" gives the argument "Reset:All".
			String[] parts = entry.trim().split(":", 3);
			if (parts.length < 2) {
				throw new IllegalArgumentException(ENV_INPUT + " entries look like <seconds>:<action>[:<arguments>]: " + entry);
			}
			float seconds = parseSeconds(parts[0], ENV_INPUT);
			InputAction action = InputAction.byName(parts[1].trim());
			if (action == null) {
				throw new IllegalArgumentException(ENV_INPUT + " has an unknown action '" + parts[1] + "', use move, click, click_widget, title or set");
			}
			// Actions without an argument get an empty string, never null, which fits the @NotNull
			// argument of Input.
			String argument = (parts.length > 2) ? parts[2].trim() : "";
			float x = 0.0F;
			float y = 0.0F;
			// x and y stay 0 for every action except move and click.
			if (action == InputAction.MOVE || action == InputAction.CLICK) {
				String[] position = argument.split(",");
				if (position.length != 2) {
					throw new IllegalArgumentException(ENV_INPUT + " needs a GUI position like 240,135 for '" + parts[1] + "': " + entry);
				}
				try {
					x = Float.parseFloat(position[0].trim());
					y = Float.parseFloat(position[1].trim());
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException(ENV_INPUT + " needs a GUI position like 240,135 for '" + parts[1] + "': " + entry);
				}
			} else if (action == InputAction.CLICK_WIDGET && argument.isEmpty()) {
				throw new IllegalArgumentException(ENV_INPUT + " needs a widget identifier or label for " + InputAction.CLICK_WIDGET.getName() + ": " + entry);
			} else if (action == InputAction.SET && argument.indexOf('=') <= 0) {
				throw new IllegalArgumentException(ENV_INPUT + " needs an overlay property like grass=false for " + InputAction.SET.getName() + ": " + entry);
			}
			inputs.add(new Input(seconds, action, x, y, argument));
		}
		// List.sort is stable, so inputs with the same time keep their given order, for example a
		// set before a click at 2 seconds. getEndSeconds relies on this ascending order.
		inputs.sort(Comparator.comparingDouble(Input::seconds));
		return inputs;
	}

	/**
	 * The actions a synthesized GUI input can perform - the names double as the {@code FANCYMENU_OVERLAY_PREVIEW_INPUT} action names.
	 */
	public enum InputAction {

		/** Moves the mouse cursor to a GUI position (arguments: {@code x,y}). */
		MOVE("move"),
		/** Clicks at a GUI position (arguments: {@code x,y}). */
		CLICK("click"),
		/** Clicks a widget found by its identifier or label (arguments: the identifier or label). */
		CLICK_WIDGET("click_widget"),
		/**
		 * Title takes no argument check; any given argument is still stored in the input.
		 */
		TITLE("title"),
		/** Applies an overlay property value from the {@code key=value} argument. */
		SET("set");

		@NotNull
		private final String name;

		InputAction(@NotNull String name) {
			this.name = name;
		}

		@Nullable
		public static InputAction byName(@NotNull String name) {
			for (InputAction action : values()) {
				// Names match ignoring case, so "CLICK" and "click" select the same action.
				if (action.name.equalsIgnoreCase(name)) {
					return action;
				}
			}
			return null;
		}

		@NotNull
		public String getName() {
			return this.name;
		}

	}

	/**
	 * One synthesized GUI input that happens at {@link #seconds()} seconds.
	 */
	public record Input(float seconds, @NotNull InputAction action, float x, float y, @NotNull String argument) {
	}

}
