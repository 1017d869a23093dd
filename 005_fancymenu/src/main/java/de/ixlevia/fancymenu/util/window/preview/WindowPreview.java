/*
 * Drives a scripted, tick-by-tick preview of one window in an off-screen client and reports every
 * outcome as a "[CHECK]" log line. startIfRequested builds an instance from environment settings
 * and registers it for client tick events, and each pre-tick calls tick, which walks the phases in
 * order: wait for loading, size the game window, open the target, play inputs and take
 * screenshots, wait for PNG writes, then stop the game. Inputs expand into a queue of timed steps
 * that run across ticks. Screenshots are written on a separate daemon thread, so the pending-write
 * and failure counters are atomic. finish unregisters everything and stops the game once,
 * whichever phase ended the run.
 */
package de.ixlevia.fancymenu.util.window.preview;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import de.ixlevia.fancymenu.customization.action.Action;
import de.ixlevia.fancymenu.customization.action.ActionInstance;
import de.ixlevia.fancymenu.customization.action.ActionRegistry;
import de.ixlevia.fancymenu.customization.overlay.CustomizationOverlay;
import de.ixlevia.fancymenu.customization.requirement.Requirement;
import de.ixlevia.fancymenu.customization.requirement.RequirementRegistry;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementInstance;
import de.ixlevia.fancymenu.customization.variables.ManageVariablesWindowBody;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.customization.variables.VariableLists;
import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.ScreenUtils;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.window.OffscreenTestClient;
import de.ixlevia.fancymenu.util.window.WindowHandler;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.sdl.SDLKeyboard;

/**
 * Runs in an {@link de.ixlevia.fancymenu.util.window.OffscreenTestClient off-screen test client}:
 * opens the configured window target, plays back the configured inputs, writes a screenshot
 * at each configured second and shuts the game down.
 */
public final class WindowPreview {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * All timeouts below and the run clock in tickRun convert seconds to ticks with this rate,
     * e.g. 180 seconds becomes 3600 ticks.
     */
    private static final int TICKS_PER_SECOND = 20;
    /** How long the game may take to finish loading. */
    private static final int LOADING_TIMEOUT_TICKS = 180 * TICKS_PER_SECOND;
    /** How long to wait for the window to reach its size before going on anyway. */
    private static final int WINDOW_TIMEOUT_TICKS = 2 * TICKS_PER_SECOND;
    /** How long the target may take to open a window. */
    private static final int OPEN_TIMEOUT_TICKS = 10 * TICKS_PER_SECOND;
    /** How long the PNG writers get to catch up with the last shot before stopping anyways. */
    private static final int WRITE_TIMEOUT_TICKS = 30 * TICKS_PER_SECOND;

    /** Mouse movement of a drag, so the game sees pointer motion between press and release. */
    private static final int DRAG_MOVE_STEPS = 10;

    /**
     * Null, when {@link #configError} is set.
     */
    @Nullable
    private final WindowPreviewConfig config;
    /**
     * Only set when config is null, in which case WAIT_FOR_GAME logs it as a failed setup check
     * instead of opening anything.
     */
    @Nullable
    private final String configError;
    /**
     * One daemon thread runs the writes in the order they get submitted, and being a daemon it
     * can't keep the JVM alive on its own; finish shuts it down.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(it -> {
        Thread thread = new Thread(it, "FancyMenu Window Preview Writer");
        thread.setDaemon(true);
        return thread;
    });

    /** Screenshots still waiting to get written by {@code writer}. */
    private final AtomicInteger pendingWrites = new AtomicInteger();
    /** Written both from the game and the writer. */
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * Filled by queueInput and drained by runPendingSteps; tickRun only starts the next configured
     * input while this queue is empty.
     */
    private final Deque<Step> pendingSteps = new ArrayDeque<>();

    /**
     * Moved forward by setPhase; finish sets DONE directly, after which tick does nothing.
     */
    @NotNull
    private Phase phase = Phase.WAIT_FOR_GAME;
    /** How long {@link #phase} already holds, main loop ticks. */
    private int phaseTicks = 0;
    /** Main loop ticks since {@link Phase#RUN} started. */
    private int runTicks = 0;
    /**
     * Ticks the head of pendingSteps has waited so far; reset to zero each time a step runs.
     */
    private int stepTicks = 0;
    /**
     * Index into the configured shot seconds; shots are taken in list order once their second is
     * reached.
     */
    private int nextShot = 0;
    /**
     * Index into the configured inputs, advanced when an input gets queued.
     */
    private int nextInput = 0;
    /**
     * Set when openPreview registers its overlay controller, so finish can remove it; stays null
     * if setup never got that far.
     */
    @Nullable
    private String menuBarControllerId;

    /**
     * startIfRequested passes either a parsed config or the error message from reading it.
     */
    private WindowPreview(@Nullable WindowPreviewConfig config, @Nullable String configError) {
        this.config = config;
        this.configError = configError;
    }

    /**
     * Starts the preview, if {@link WindowPreviewConfig#isRequested requested} and running in an
     * {@link OffscreenTestClient off-screen test client} session.
     */
    public static void startIfRequested() {
        // Returns silently when no preview was asked for; only a request outside an off-screen
        // client gets a warning.
        if (!WindowPreviewConfig.isRequested(System::getenv)) return;
        if (!OffscreenTestClient.isEnabled()) {
            LOGGER.warn("[FANCYMENU] The window preview only runs in off-screen test clients (see TESTING_GUIDELINES.md), so it got skipped.");
            return;
        }
        WindowPreview preview;
        // Only IllegalArgumentException from reading gets turned into an error preview; any other
        // exception leaves this method.
        try {
            preview = new WindowPreview(WindowPreviewConfig.read(System::getenv), null);
        } catch (IllegalArgumentException ex) {
            //The broken config gets reported as a failed check once the game finished loading
            preview = new WindowPreview(null, ex.getMessage());
        }
        LOGGER.info("[FANCYMENU] Window preview is active.");
        // From here on the preview lives only through its tick listener, which finish removes
        // again.
        EventHandler.INSTANCE.registerListenersOf(preview);
    }

    /**
     * Any exception from tick counts as one failure. Before the write phase the preview jumps to
     * WRITE_SCREENSHOTS so already queued writes can finish; if it was writing or done, finish
     * ends it right away, and finish returns early when already DONE.
     */
    @EventListener
    public void onClientTickPre(ClientTickEvent.Pre e) {
        try {
            this.tick();
        } catch (Exception ex) {
            //Pending screenshots still get written before finishing
            LOGGER.error("[CHECK] window preview: FAIL the preview crashed", ex);
            this.failures.incrementAndGet();
            if ((this.phase != Phase.WRITE_SCREENSHOTS) && (this.phase != Phase.DONE)) {
                this.setPhase(Phase.WRITE_SCREENSHOTS);
            } else {
                this.finish();
            }
        }
    }

    /**
     * phaseTicks gets advanced before the switch, so each timeout compares against the ticks spent
     * in the phase including this one.
     */
    private void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        this.phaseTicks++;
        switch (this.phase) {
            case WAIT_FOR_GAME -> {
                // Loading still counts as going on while an overlay is shown or no screen is set
                // yet.
                boolean loading = (minecraft.gui.overlay() != null) || (ScreenUtils.getScreen() == null);
                // Waits up to LOADING_TIMEOUT_TICKS (3600 ticks); after that the failure is logged
                // and the game stops.
                if (loading && (this.phaseTicks < LOADING_TIMEOUT_TICKS)) return;
                if (loading) {
                    this.fail("window preview setup", "the game didn't finish loading");
                    this.finish();
                    return;
                }
                if (this.config == null) {
                    // String.valueOf keeps a null exception message loggable as text.
                    this.fail("window preview setup", String.valueOf(this.configError));
                    this.finish();
                    return;
                }
                //The window size is set in pixels divided by the pixel density
                Window window = minecraft.getWindow();
                float factor = window.getPixelDensity();
                // Example: guiWidth 320 at guiScale 2 with density 2.0 gives round(640 / 2.0) =
                // 320, which at that density is the 640 pixel framebuffer SIZE_WINDOW waits for.
                window.setWindowed(Math.round(this.config.guiWidth() * this.config.guiScale() / factor), Math.round(this.config.guiHeight() * this.config.guiScale() / factor));
                this.setPhase(Phase.SIZE_WINDOW);
            }
            // Waits until the framebuffer equals the gui size times the gui scale, e.g. 640x480
            // for 320x240 at scale 2, or until WINDOW_TIMEOUT_TICKS (40) pass; the scale is then
            // forced and applied with resizeGui before the target opens, so the window opens in
            // the final layout.
            case SIZE_WINDOW -> {
                WindowPreviewConfig config = this.requireConfig();
                Window window = minecraft.getWindow();
                int scale = config.guiScale();
                boolean sized = (window.getWidth() == config.guiWidth() * scale) && (window.getHeight() == config.guiHeight() * scale);
                if (!sized && (this.phaseTicks < WINDOW_TIMEOUT_TICKS)) return;
                minecraft.options.guiScale().set(config.guiScale());
                minecraft.resizeGui();
                // A false result means openPreview already logged the failure.
                if (!this.openPreview(config)) {
                    this.finish();
                    return;
                }
                this.setPhase(Phase.WAIT_FOR_WINDOW);
            }
            case WAIT_FOR_WINDOW -> {
                // Any open PiP window counts as the target's window; the passing line records the
                // windows plus the gui size, gui scale and framebuffer size actually reached.
                if (PiPWindowHandler.INSTANCE.isAnyWindowOpen()) {
                    Window window1 = minecraft.getWindow();
                    this.pass("window opened", this.describeWindows() + " gui=" + window1.getGuiScaledWidth() + "x" + window1.getGuiScaledHeight() + " guiScale=" + WindowHandler.getGuiScale() + " framebuffer=" + window1.getWidth() + "x" + window1.getHeight());
                    // The run clock starts at zero on the tick the window first shows.
                    this.runTicks = 0;
                    this.setPhase(Phase.RUN);
                } else if (this.phaseTicks >= OPEN_TIMEOUT_TICKS) {
                    this.fail("window opened", "no window opened for " + this.requireConfig().target());
                    this.finish();
                }
            }
            case RUN -> this.tickRun(minecraft);
            case WRITE_SCREENSHOTS -> {
                // Waits for the writer thread while any write is pending, up to
                // WRITE_TIMEOUT_TICKS (600 ticks); writes still pending then count as one failure.
                if ((this.pendingWrites.get() > 0) && (this.phaseTicks < WRITE_TIMEOUT_TICKS)) return;
                if (this.pendingWrites.get() > 0) {
                    this.fail("screenshots", this.pendingWrites.get() + " screenshots didn't get written in time");
                }
                this.finish();
            }
            // DONE lands here and does nothing.
            default -> {
            }
        }
    }

    /**
     * Setup order matters: the output folder first so shots have somewhere to go, then variables,
     * then hiding the overlay and setting a new title screen, then the target. Each failure path
     * logs a check and returns false, which makes tick call finish.
     */
    private boolean openPreview(@NotNull WindowPreviewConfig config) {
        try {
            Files.createDirectories(config.outputDirectory());
        } catch (Exception ex) {
            this.fail("window preview setup", "can't create the output folder " + config.outputDirectory() + ": " + ex.getMessage());
            return false;
        }
        // The variables step is skipped when none were configured.
        if ((config.variables() != null) && !this.replaceVariables(config.variables())) return false;
        //Hides the customization overlay and opens the windows on top of the title screen
        this.menuBarControllerId = CustomizationOverlay.registerOverlayVisibilityController(screen -> false);
        ScreenUtils.setScreen(new TitleScreen());
        // Exceptions from openTarget, such as reflection errors for an opener, become one setup
        // failure instead of reaching onClientTickPre.
        try {
            if (!this.openTarget(config)) return false;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] The window preview failed to open {}", config.target(), ex);
            this.fail("window preview setup", "opening " + config.target() + " failed: " + ex);
            return false;
        }
        this.pass("window preview setup", "target=" + config.target() + ((config.value() != null) ? " value=" + config.value() : ""));
        return true;
    }

    /**
     * Turns each member of the JSON object into a snapshot: arrays become list variables, JSON
     * null an empty string, primitives their string form and nested objects their JSON text, so
     * {"fruits":["apple"],"name":"Steve"} gives a list "fruits" and "name" = Steve. A non-object
     * root or any other error fails the "variables" check.
     */
    private boolean replaceVariables(@NotNull String json) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            List<UserVariableSnapshot> snapshots = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonArray()) {
                    //Lists get parsed from their JSON text
                    List<String> entries = VariableLists.parseText(value.toString());
                    // A null parse result falls back to an empty list.
                    snapshots.add(UserVariableSnapshot.ofList(entry.getKey(), (entries != null) ? entries : List.of(), false));
                } else {
                    snapshots.add(new UserVariableSnapshot(entry.getKey(), value.isJsonNull() ? "" : (value.isJsonPrimitive() ? value.getAsString() : value.toString()), false));
                }
            }
            VariableHandler.replaceVariables(snapshots);
            // Logs the handler's snapshots as they stand after the replacement.
            this.pass("variables", snapshots.size() + " variables: " + VariableHandler.getVariableSnapshots());
            return true;
        } catch (Exception ex) {
            this.fail("variables", "FANCYMENU_WINDOW_PREVIEW_VARIABLES has to be a JSON object like {\"fruits\":[\"apple\"],\"name\":\"Steve\"}: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Picks how to open by the target's prefix. True means the window got asked to open, not that
     * it appeared; WAIT_FOR_WINDOW checks that. The result callbacks here only log outcomes as
     * passing checks.
     */
    private boolean openTarget(@NotNull WindowPreviewConfig config) throws Exception {
        String target = config.target();
        if (target.equals("manage_variables")) {
            ManageVariablesWindowBody.openInWindow(new ManageVariablesWindowBody(list -> this.pass("window result", list.size() + " variables")));
            return true;
        }
        if (target.startsWith("action:")) {
            String identifier = target.substring("action:".length());
            Action action = ActionRegistry.getAction(identifier);
            if (action == null) {
                this.fail("window preview setup", "no action '" + identifier + "'");
                return false;
            }
            // The configured value, which may be null, goes into the instance the editor gets.
            ActionInstance instance = new ActionInstance(action, config.value());
            action.editValueInternal(instance, (e, oldValue, newValue) -> this.pass("editor result", "value=" + newValue), e -> this.pass("editor result", "canceled"));
            return true;
        }
        if (target.startsWith("requirement:")) {
            String identifier = target.substring("requirement:".length());
            Requirement requirement = RequirementRegistry.getRequirement(identifier);
            if (requirement == null) {
                this.fail("window preview setup", "no requirement '" + identifier + "'");
                return false;
            }
            // The requirement gets the IF mode and a new RequirementContainer of its own.
            RequirementInstance instance = new RequirementInstance(requirement, config.value(), RequirementInstance.RequirementMode.IF, new RequirementContainer());
            requirement.editValueInternal(instance, (e, oldValue, newValue) -> this.pass("editor result", "value=" + newValue), e -> this.pass("editor result", "canceled"));
            return true;
        }
        if (target.startsWith("opener:")) {
            String reference = target.substring("opener:".length());
            int separator = reference.indexOf('#');
            // separator <= 0 rejects both a missing '#' (-1) and an empty class name (0), e.g.
            // "opener:#open"; an empty method name passes here and fails in getMethod instead.
            if (separator <= 0) {
                this.fail("window preview setup", "openers look like opener:<fully.qualified.Class>#<method>: " + target);
                return false;
            }
            //Openers are public static methods without parameters that open their window themselves
            Method method = Class.forName(reference.substring(0, separator)).getMethod(reference.substring(separator + 1));
            // invoke with a null receiver works only for static methods; anything else throws, and
            // openPreview turns that into a setup failure.
            method.invoke(null);
            return true;
        }
        this.fail("window preview setup", "unknown target '" + target + "', use manage_variables, action:<identifier>, requirement:<identifier> or opener:<class>#<method>");
        return false;
    }

    /**
     * Advances the run clock by one tick, lets queued steps progress, starts inputs whose time has
     * come, takes due shots and moves to WRITE_SCREENSHOTS once shots, inputs and steps are all
     * done. The 0.0001 tolerance absorbs float error, so a shot at 0.05 s is taken on run tick 1
     * (1 / 20 = 0.05).
     */
    private void tickRun(@NotNull Minecraft minecraft) {
        WindowPreviewConfig config = this.requireConfig();
        //Run time counts ticks, not wall clock time
        this.runTicks++;
        float runSeconds = (float) this.runTicks / TICKS_PER_SECOND;
        this.runPendingSteps();
        //An input only starts once the previous one finished playing back, so input times are lower bounds
        List<WindowPreviewConfig.Input> inputs = config.inputs();
        // queueInput always ends with a step waiting one tick, so after the loop's runPendingSteps
        // the queue is non-empty again and at most one input starts per tick, except after an
        // input that queued nothing.
        while (this.pendingSteps.isEmpty() && (this.nextInput < inputs.size()) && (inputs.get(this.nextInput).seconds() <= (runSeconds + 0.0001F))) {
            this.queueInput(minecraft, inputs.get(this.nextInput));
            this.nextInput++;
            this.runPendingSteps();
        }
        List<Float> shotSeconds = config.shotSeconds();
        // Shots don't wait for inputs, so a shot can land in the middle of a drag.
        while ((this.nextShot < shotSeconds.size()) && (shotSeconds.get(this.nextShot) <= (runSeconds + 0.0001F))) {
            this.takeScreenshot(minecraft, config, shotSeconds.get(this.nextShot));
            this.nextShot++;
        }
        if ((this.nextShot >= shotSeconds.size()) && (this.nextInput >= inputs.size()) && this.pendingSteps.isEmpty()) {
            this.setPhase(Phase.WRITE_SCREENSHOTS);
        }
    }

    /**
     * Runs queued input steps whenever their tick has come.
     */
    private void runPendingSteps() {
        // A step with ticksBefore n runs after n calls that only count; a click queued as 0, 1, 1
        // moves at once, presses one tick later and releases one tick after that.
        while (!this.pendingSteps.isEmpty()) {
            Step step = this.pendingSteps.peekFirst();
            if (this.stepTicks < step.ticksBefore()) {
                this.stepTicks++;
                return;
            }
            this.pendingSteps.pollFirst();
            this.stepTicks = 0;
            step.action().run();
        }
    }

    /**
     * numbers holds gui coordinates: x and y, then x2 and y2 for a drag or the scroll amount as
     * third value. Each input ends with a step one tick later that logs a pass with the open
     * windows and current screen, so the input gets a tick to take effect first.
     */
    private void queueInput(@NotNull Minecraft minecraft, @NotNull WindowPreviewConfig.Input input) {
        float[] numbers = input.numbers();
        // The check name uses the argument when there is one, otherwise the numbers rounded to
        // whole values.
        String name = String.format(Locale.ROOT, "%s %s at %.2fs", input.action().getName(), input.argument().isEmpty() ? formatNumbers(numbers) : input.argument(), input.seconds());
        //Mouse buttons: 1 is left, 3 is right; actions: 1 is press, 0 is release
        switch (input.action()) {
            case MOVE -> this.step(0, () -> this.movePointer(minecraft, numbers[0], numbers[1]));
            case CLICK -> this.queueClick(minecraft, numbers[0], numbers[1], 1, 1);
            case RIGHT_CLICK -> this.queueClick(minecraft, numbers[0], numbers[1], 3, 1);
            case DOUBLE_CLICK -> this.queueClick(minecraft, numbers[0], numbers[1], 1, 2);
            // Ten intermediate moves one tick apart at progress 0.1 to 1.0; from (10,10) to
            // (110,10) x goes 20, 30 and so on up to 110.
            case DRAG -> {
                //Press at x, y, move to x2, y2 in steps and release there
                this.step(0, () -> this.movePointer(minecraft, numbers[0], numbers[1]));
                this.step(1, () -> this.mouseButton(minecraft, 1, 1));
                for (int i = 1; i <= DRAG_MOVE_STEPS; i++) {
                    // progress is a new variable each iteration, so every lambda keeps its own
                    // value.
                    float progress = (float) i / DRAG_MOVE_STEPS;
                    this.step(1, () -> this.movePointer(minecraft, numbers[0] + ((numbers[2] - numbers[0]) * progress), numbers[1] + ((numbers[3] - numbers[1]) * progress)));
                }
                this.step(1, () -> this.mouseButton(minecraft, 1, 0));
            }
            case SCROLL -> {
                this.step(0, () -> this.movePointer(minecraft, numbers[0], numbers[1]));
                // Scrolls vertically by the third number, with no horizontal movement.
                this.step(1, () -> minecraft.mouseHandler.onScroll(minecraft.getWindow().handle(), 0.0D, numbers[2]));
            }
            case KEY -> {
                KeyEvent event = parseKey(input.argument());
                // An unknown key queues nothing, not even the closing pass step, so with the queue
                // still empty the next due input can start in the same tick.
                if (event == null) {
                    this.fail(name, "unknown key, use letters, digits, enter, escape, tab, backspace, delete, space, up, down, left, right, home, end, page_up, page_down or f1 to f12, with shortcut+, ctrl+, shift+, alt+ or cmd+ in front");
                    return;
                }
                // The release follows one tick after the press.
                this.step(0, () -> minecraft.keyboardHandler.keyPress(minecraft.getWindow().handle(), 1, event));
                this.step(1, () -> minecraft.keyboardHandler.keyPress(minecraft.getWindow().handle(), 0, event));
            }
            // The whole argument goes in as one text input.
            case TYPE -> this.step(0, () -> minecraft.keyboardHandler.textInput(minecraft.getWindow().handle(), input.argument()));
            default -> {
            }
        }
        this.step(1, () -> this.pass(name, this.describeWindows() + " screen=" + ((ScreenUtils.getScreen() != null) ? ScreenUtils.getScreen().getClass().getSimpleName() : "none")));
    }

    /**
     * A double click is two press and release pairs, each step one tick after the one before.
     */
    private void queueClick(@NotNull Minecraft minecraft, float x, float y, int button, int clicks) {
        this.step(0, () -> this.movePointer(minecraft, x, y));
        for (int i = 0; i < clicks; i++) {
            this.step(1, () -> this.mouseButton(minecraft, button, 1));
            this.step(1, () -> this.mouseButton(minecraft, button, 0));
        }
    }

    /**
     * The order of calls is the playback order.
     */
    private void step(int ticksBefore, @NotNull Runnable action) {
        this.pendingSteps.addLast(new Step(ticksBefore, action));
    }

    /**
     * Maps gui pixels to window coordinates; gui x 10 with screen width 640 and gui-scaled width
     * 320 gives 10.5 * 640 / 320 = 21.0.
     */
    private void movePointer(@NotNull Minecraft minecraft, float guiX, float guiY) {
        Window window = minecraft.getWindow();
        //Into the middle of the gui-scaled pixel
        double cursorX = (guiX + 0.5D) * window.getScreenWidth() / window.getGuiScaledWidth();
        double cursorY = (guiY + 0.5D) * window.getScreenHeight() / window.getGuiScaledHeight();
        MouseHandler mouseHandler = minecraft.mouseHandler;
        //The same move gets sent twice
        mouseHandler.onMove(window.handle(), cursorX, cursorY, 0.0D, 0.0D);
        mouseHandler.onMove(window.handle(), cursorX, cursorY, 0.0D, 0.0D);
    }

    private void mouseButton(@NotNull Minecraft minecraft, int button, int action) {
        minecraft.mouseHandler.onButton(minecraft.getWindow().handle(), new MouseButtonInfo(button, 0), action);
    }

    /**
     * @return Null, when {@link WindowPreviewConfig.Input#argument argument} doesn't describe any key.
     */
    @Nullable
    static KeyEvent parseKey(@NotNull String argument) {
        //Single characters are looked up in the current keyboard layout first, then fall back to fixed scancodes
        String[] parts = argument.toLowerCase(Locale.ROOT).split("\\+");
        // Every part before the last '+' must be a known modifier, otherwise the whole key gets
        // rejected; "ctrl+shift+a" ORs 0xc0 and 3 into 0xc3 and keeps "a" as the key.
        int modifiers = 0;
        for (int i = 0; i < (parts.length - 1); i++) {
            switch (parts[i].trim()) {
                case "shortcut" -> modifiers |= InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER;
                case "ctrl" -> modifiers |= 0xc0; // left + right ctrl
                case "shift" -> modifiers |= 3; // left + right shift
                case "alt" -> modifiers |= 0x300; // left + right alt
                case "cmd" -> modifiers |= 0xc00; // left + right gui
                default -> {
                    return null;
                }
            }
        }
        // split drops trailing empty parts, so "ctrl+" leaves "ctrl" as the key, which then
        // matches nothing.
        String key = parts[parts.length - 1].trim();
        // Only single characters get the layout lookup.
        int scancode = (key.length() == 1) ? findKeyOfLayout(key) : -1;
        // With no layout match, letters map to 4 plus their offset ('c' gives 6), '1' to '9' to 30
        // to 38 with '0' at 39, and f1 to f12 to 58 to 69; named keys use the table below.
        if (scancode < 0) {
            //Fixed SDL scancodes
            if ((key.length() == 1) && (key.charAt(0) >= 'a') && (key.charAt(0) <= 'z')) scancode = 4 + (key.charAt(0) - 'a');
            else if ((key.length() == 1) && (key.charAt(0) >= '0') && (key.charAt(0) <= '9')) scancode = (key.charAt(0) == '0') ? 39 : 30 + (key.charAt(0) - '1');
            else if (key.matches("f([1-9]|1[0-2])")) scancode = 58 + (Integer.parseInt(key.substring(1)) - 1);
            else scancode = switch (key) {
                case "enter" -> 40;
                case "escape" -> 41;
                case "tab" -> 43;
                case "backspace" -> 42;
                case "delete" -> 76;
                case "space" -> 44;
                case "up" -> 82;
                case "down" -> 81;
                case "left" -> 80;
                case "right" -> 79;
                case "home" -> 74;
                case "end" -> 77;
                case "page_up" -> 75;
                case "page_down" -> 78;
                default -> -1;
            };
        }
        // Null when neither the layout nor the fixed table knows the key.
        if (scancode < 0) return null;
        // The key code gets asked from SDL for this scancode with no modifier state; the modifiers
        // go into the event on their own.
        return new KeyEvent(scancode, SDLKeyboard.SDL_GetKeyFromScancode(scancode, (short) 0, true), modifiers);
    }

    /**
     * SDL answers 0 when no key of the current layout gives the character; that becomes -1 so
     * parseKey falls back to the fixed scancodes.
     */
    private static int findKeyOfLayout(@NotNull String character) {
        int scancode = SDLKeyboard.SDL_GetScancodeFromKey(character.codePointAt(0), null);
        return (scancode != 0) ? scancode : -1;
    }

    /**
     * The write counts as pending before the capture is asked for, so WRITE_SCREENSHOTS waits for
     * it. Seconds are zero-padded to six characters, so prefix "p" at 1.5 s gives p_001.50s.png
     * and file names sort by time.
     */
    private void takeScreenshot(@NotNull Minecraft minecraft, @NotNull WindowPreviewConfig config, float seconds) {
        String name = String.format(Locale.ROOT, "screenshot %.2fs", seconds);
        Path output = config.outputDirectory().resolve(String.format(Locale.ROOT, "%s_%06.2fs.png", config.namePrefix(), seconds));
        //The windows as they are when the shot gets taken, not when it gets written
        final String info = " " + this.describeWindows();
        this.pendingWrites.incrementAndGet();
        //The image gets written on the writer thread
        Screenshot.takeScreenshot(minecraft.gameRenderer.mainRenderTarget(), 1, image -> this.writer.execute(() -> this.writeScreenshot(image, output, name, info)));
    }

    /**
     * Runs on the writer thread; try-with-resources closes the image either way and the finally
     * block always releases the pending count.
     */
    private void writeScreenshot(@NotNull NativeImage image, @NotNull Path output, @NotNull String name, @NotNull String info) {
        try (image) {
            image.writeToFile(output);
            this.pass(name, output + info);
        } catch (Exception ex) {
            this.fail(name, "can't write " + output + ": " + ex.getMessage());
        } finally {
            this.pendingWrites.decrementAndGet();
        }
    }

    /**
     * The DONE check lets several failure paths call this safely; it releases the overlay
     * controller, stops the writer taking new tasks, unregisters the tick listener, logs the
     * overall result and stops the game.
     */
    private void finish() {
        if (this.phase == Phase.DONE) return;
        this.phase = Phase.DONE;
        if (this.menuBarControllerId != null) {
            CustomizationOverlay.unregisterOverlayVisibilityController(this.menuBarControllerId);
        }
        this.writer.shutdown();
        EventHandler.INSTANCE.unregisterListenersOf(this);
        int failed = this.failures.get();
        if (failed == 0) {
            LOGGER.info("[CHECK] window preview finished: PASS");
        } else {
            LOGGER.info("[CHECK] window preview finished: FAIL {} failed checks", failed);
        }
        Minecraft.getInstance().stop();
    }

    /**
     * Resetting phaseTicks makes every timeout count from the start of its own phase.
     */
    private void setPhase(@NotNull Phase newPhase) {
        this.phase = newPhase;
        this.phaseTicks = 0;
    }

    @NotNull
    private WindowPreviewConfig requireConfig() {
        // The exception ends up in the handler in onClientTickPre.
        if (this.config == null) throw new IllegalStateException("The preview has no settings");
        return this.config;
    }

    /**
     * Only logs; passes don't affect the final result.
     */
    private void pass(@NotNull String name, @NotNull String message) {
        LOGGER.info("[CHECK] {}: PASS {}", name, message);
    }

    /**
     * Called from both the game and the writer thread, hence the atomic counter.
     */
    private void fail(@NotNull String name, @NotNull String message) {
        this.failures.incrementAndGet();
        LOGGER.info("[CHECK] {}: FAIL {}", name, message);
    }

    /**
     * Lists every open PiP window's title with the focused one marked, e.g.
     * windows=['Variables'*].
     */
    @NotNull
    private static String describeWindows() {
        List<String> windows = new ArrayList<>();
        for (PiPWindow window : PiPWindowHandler.INSTANCE.getOpenWindows()) {
            windows.add("'" + window.getTitle().getString() + "'" + (PiPWindowHandler.INSTANCE.isWindowFocused(window) ? "*" : ""));
        }
        return "windows=" + windows;
    }

    @NotNull
    private static String formatNumbers(float @NotNull [] numbers) {
        List<String> formatted = new ArrayList<>();
        for (float number : numbers) {
            formatted.add(String.format(Locale.ROOT, "%.0f", number));
        }
        return String.join(",", formatted);
    }

    /**
     * Phases in the order tick walks them; finish can jump to DONE from any of them.
     */
    private enum Phase {
        WAIT_FOR_GAME,
        SIZE_WINDOW,
        WAIT_FOR_WINDOW,
        RUN,
        WRITE_SCREENSHOTS,
        DONE
    }

    /**
     * ticksBefore is the number of runPendingSteps calls to skip, counted in stepTicks, before
     * action runs.
     */
    private record Step(int ticksBefore, @NotNull Runnable action) {
    }

}
