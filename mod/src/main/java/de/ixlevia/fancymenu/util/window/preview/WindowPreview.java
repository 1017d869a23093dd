/*
 * Drives an off-screen game client through a scripted preview of one window and reports every
 * check as a PASS or FAIL log line. A static entry point registers an instance for client ticks,
 * and each tick advances a phase machine: it waits for loading, resizes the game window, opens the
 * target, replays timed inputs and screenshots, waits for the writer thread and finally stops the
 * game. Each input becomes a queue of small steps with tick delays, and the next input waits until
 * that queue is empty. Screenshots follow their own schedule and are written on one background
 * thread. Failures from both threads add to one shared counter that decides the final result.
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
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinKeyboardHandler;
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
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Opens a window of the configured target, replays the configured inputs through the game's mouse and
 * keyboard handlers and takes screenshots at the configured times, logging each check as PASS or FAIL.
 */
public final class WindowPreview {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * All second-based timings are turned into ticks with this rate, so for example 180 seconds of
     * loading becomes 3600 ticks.
     */
    private static final int TICKS_PER_SECOND = 20;
    /** The game gets this long to load, 3 minutes. */
    private static final int LOADING_TIMEOUT_TICKS = 180 * TICKS_PER_SECOND;
    /** Resizing the game window gets this long. */
    private static final int WINDOW_TIMEOUT_TICKS = 2 * TICKS_PER_SECOND;
    /** The window gets this long to open. */
    private static final int OPEN_TIMEOUT_TICKS = 10 * TICKS_PER_SECOND;
    /** The screenshot writer gets this long after the last input and screenshot. */
    private static final int WRITE_TIMEOUT_TICKS = 30 * TICKS_PER_SECOND;

    /** Pointer moves per drag, one tick apart. */
    private static final int DRAG_MOVE_STEPS = 10;

    /** {@code null} when the configuration is unusable, then the preview only reports that error. */
    @Nullable
    private final WindowPreviewConfig config;
    /**
     * Holds the message of the configuration error that made config null, and is reported once the
     * game has loaded; it may itself be null if the exception carried no message.
     */
    @Nullable
    private final String configError;

    /**
     * One daemon thread writes the screenshot files in the order they were delivered, so disk work
     * stays off the tick thread and never keeps the JVM alive on its own.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor((runnable) -> {
        Thread thread = new Thread(runnable, "FancyMenu Window Preview Writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Counts screenshots that have been requested but not yet written or failed; the tick thread
     * raises it and the writer thread lowers it, so it has to be atomic.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger();
    /**
     * Failure count shared by the tick thread and the writer thread; any value above zero makes
     * the final summary FAIL.
     */
    private final AtomicInteger failures = new AtomicInteger();

    /**
     * FIFO of timed steps built from the current input; runPendingSteps drains it from the front.
     */
    private final Deque<Step> pendingSteps = new ArrayDeque<>();

    @NotNull
    private Phase phase = Phase.WAIT_FOR_GAME;
    /**
     * Ticks spent in the current phase. setPhase resets it, so every timeout counts from the
     * moment its phase was entered.
     */
    private int phaseTicks = 0;
    /**
     * Ticks since the target window appeared; input and screenshot times in seconds are measured
     * against this counter.
     */
    private int runTicks = 0;
    /**
     * Ticks already waited for the step at the head of pendingSteps.
     */
    private int stepTicks = 0;
    /**
     * Indexes of the next screenshot time and the next input in the config lists. Both only grow,
     * and each entry is handled once.
     */
    private int nextShot = 0;
    private int nextInput = 0;

    /**
     * Id of the overlay visibility controller registered in openPreview, kept so finish can
     * unregister it; it stays null if setup never got that far.
     */
    @Nullable
    private String menuBarControllerId;

    /**
     * Used only by startIfRequested, which passes either a read configuration with no error, or no
     * configuration together with the error message.
     */
    private WindowPreview(@Nullable WindowPreviewConfig config, @Nullable String configError) {
        this.config = config;
        this.configError = configError;
    }

    /** Starts driving the game when the environment asks for it, does nothing otherwise. */
    public static void startIfRequested() {
        // The environment is looked up through System::getenv, so without the request the method
        // returns before it creates any state or listener.
        if (!WindowPreviewConfig.isRequested(System::getenv)) {
            return;
        }
        // Outside an off-screen test client nothing is registered, so the input replay never
        // touches a real game window.
        if (!OffscreenTestClient.isEnabled()) {
            LOGGER.warn("[FANCYMENU] The window preview only runs in off-screen test clients (see"
                    + " TESTING_GUIDELINES.md), so it got skipped.");
            return;
        }
        WindowPreview preview;
        // A bad configuration does not abort startup. The preview is still built with the error
        // message, and the error is logged as a failed check once the game has loaded.
        try {
            preview = new WindowPreview(WindowPreviewConfig.read(System::getenv), null);
        } catch (IllegalArgumentException ex) {
            preview = new WindowPreview(null, ex.getMessage());
        }
        LOGGER.info("[FANCYMENU] Window preview is active.");
        // Registering the listeners is what starts the ticking; finish removes them again.
        EventHandler.INSTANCE.registerListenersOf(preview);
    }

    @EventListener
    public void onClientTickPre(ClientTickEvent.Pre e) {
        try {
            this.tick();
        } catch (Exception ex) {
            LOGGER.error("[CHECK] window preview: FAIL the preview crashed", ex);
            this.failures.incrementAndGet();
            if (this.phase != Phase.WRITE_SCREENSHOTS && this.phase != Phase.DONE) {
                this.setPhase(Phase.WRITE_SCREENSHOTS);
            } else {
                this.finish();
            }
        }
    }

    /**
     * Runs once per client tick and advances the phase machine. phaseTicks is raised before the
     * switch, so the first tick of a phase already sees 1.
     */
    private void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        this.phaseTicks++;
        switch (this.phase) {
            case WAIT_FOR_GAME -> {
                // The game counts as still loading while a loading overlay is shown or no screen
                // exists yet.
                boolean loading = (minecraft.gui.overlay() != null) || (ScreenUtils.getScreen() == null);
                if (!loading || (this.phaseTicks >= LOADING_TIMEOUT_TICKS)) {
                    if (loading) {
                        this.fail("window preview setup", "the game didn't finish loading");
                        this.finish();
                        return;
                    }
                    // The configuration is checked only after loading, so its error is reported
                    // the same way as any other setup failure.
                    if (this.config == null) {
                        this.fail("window preview setup", String.valueOf(this.configError));
                        this.finish();
                        return;
                    }
                    Window window = minecraft.getWindow();
                    // The window is sized in screen units, but the check in SIZE_WINDOW reads
                    // framebuffer pixels, so the wanted size is divided by their ratio. For
                    // example, with a 2560 framebuffer over 1280 screen units the density is 2,
                    // and gui 400 at scale 2 asks for 400 units, which gives 800 pixels.
                    float density = (window.getScreenWidth() > 0)
                            ? ((float) window.getWidth() / window.getScreenWidth()) : 1.0F;
                    window.setWindowed(Math.round(this.config.guiWidth() * this.config.guiScale() / density),
                            Math.round(this.config.guiHeight() * this.config.guiScale() / density));
                    this.setPhase(Phase.SIZE_WINDOW);
                }
            }
            case SIZE_WINDOW -> {
                WindowPreviewConfig config = this.requireConfig();
                Window window = minecraft.getWindow();
                boolean sized = (window.getWidth() == (config.guiWidth() * config.guiScale()))
                        && (window.getHeight() == (config.guiHeight() * config.guiScale()));
                // After 40 ticks the preview goes on even if the window never reached the exact
                // size; the real sizes are logged in the window opened check.
                if ((sized || (this.phaseTicks >= WINDOW_TIMEOUT_TICKS))) {
                    // The GUI scale option is set and the GUI recomputed before the target opens,
                    // so the window lays itself out at the configured scale.
                    minecraft.options.guiScale().set(config.guiScale());
                    minecraft.resizeGui();
                    if (!this.openPreview(config)) {
                        this.finish();
                        return;
                    }
                    this.setPhase(Phase.WAIT_FOR_WINDOW);
                }
            }
            case WAIT_FOR_WINDOW -> {
                if (PiPWindowHandler.INSTANCE.isAnyWindowOpen()) {
                    Window window = minecraft.getWindow();
                    this.pass("window opened", this.describeWindows()
                            + " gui=" + window.getGuiScaledWidth() + "x" + window.getGuiScaledHeight()
                            + " guiScale=" + WindowHandler.getGuiScale()
                            + " framebuffer=" + window.getWidth() + "x" + window.getHeight());
                    // Input and screenshot times start counting only once a window is open, not
                    // from the start of the run.
                    this.runTicks = 0;
                    this.setPhase(Phase.RUN);
                } else if (this.phaseTicks >= OPEN_TIMEOUT_TICKS) {
                    this.fail("window opened", "no window opened for " + this.requireConfig().target());
                    this.finish();
                }
            }
            case RUN -> this.tickRun(minecraft);
            case WRITE_SCREENSHOTS -> {
                // Waits until every requested screenshot has been written, for at most 600 ticks;
                // each leftover one is reported in a single failed check.
                if ((this.pendingWrites.get() <= 0) || (this.phaseTicks >= WRITE_TIMEOUT_TICKS)) {
                    if (this.pendingWrites.get() > 0) {
                        this.fail("screenshots", this.pendingWrites.get()
                                + " screenshots didn't get written in time");
                    }
                    this.finish();
                }
            }
            default -> {
                // DONE
            }
        }
    }

    /** @return {@code false} when setting up the preview or opening the target failed. */
    private boolean openPreview(@NotNull WindowPreviewConfig config) {
        // Setup order matters. The output folder and the variables must be ready before the target
        // opens, and the title screen is set as the base screen first.
        try {
            Files.createDirectories(config.outputDirectory());
        } catch (Exception ex) {
            this.fail("window preview setup", "can't create the output folder " + config.outputDirectory()
                    + ": " + ex.getMessage());
            return false;
        }
        if ((config.variables() != null) && !this.replaceVariables(config.variables())) {
            return false;
        }
        // The controller hides the customization overlay on every screen, so it does not show up
        // in the screenshots.
        this.menuBarControllerId = CustomizationOverlay.registerOverlayVisibilityController((screen) -> false);
        ScreenUtils.setScreen(new TitleScreen());
        // Exceptions from opening, including reflection errors of opener targets, become a setup
        // failure instead of escaping to the tick handler.
        try {
            if (!this.openTarget(config)) {
                return false;
            }
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] The window preview failed to open {}", config.target(), ex);
            this.fail("window preview setup", "opening " + config.target() + " failed: " + ex);
            return false;
        }
        this.pass("window preview setup", "target=" + config.target()
                + ((config.value() != null) ? " value=" + config.value() : ""));
        return true;
    }

    /** @return {@code false} when the value is not a JSON object of variables. */
    private boolean replaceVariables(@NotNull String json) {
        try {
            // getAsJsonObject throws for any value that is not an object, such as an array or a
            // number. The catch below turns that into a failed variables check and aborts setup.
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            List<UserVariableSnapshot> snapshots = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonArray()) {
                    // JSON arrays become list variables; an unparsable list becomes an empty one
                    List<String> entries = VariableLists.parseText(value.toString());
                    snapshots.add(UserVariableSnapshot.ofList(entry.getKey(),
                            (entries != null) ? entries : List.of(), false));
                } else {
                    // null becomes the empty string, primitives keep their plain text (the number
                    // 5 becomes "5"), and nested objects keep their JSON text.
                    snapshots.add(new UserVariableSnapshot(entry.getKey(),
                            value.isJsonNull() ? "" : (value.isJsonPrimitive() ? value.getAsString() : value.toString()),
                            false));
                }
            }
            // Every variable is replaced in one call after all entries have been converted, so a
            // conversion error leaves the existing variables as they were.
            VariableHandler.replaceVariables(snapshots);
            this.pass("variables", snapshots.size() + " variables: " + VariableHandler.getVariableSnapshots());
            return true;
        } catch (Exception ex) {
            this.fail("variables", "FANCYMENU_WINDOW_PREVIEW_VARIABLES has to be a JSON object like"
                    + " {\"fruits\":[\"apple\"],\"name\":\"Steve\"}: " + ex.getMessage());
            return false;
        }
    }

    /** @return {@code false} when the target is not available. */
    private boolean openTarget(@NotNull WindowPreviewConfig config) throws Exception {
        // The target names one of four forms, each checked by its prefix. The callbacks only log
        // the result the window reports and count no failure.
        String target = config.target();
        if (target.equals("manage_variables")) {
            ManageVariablesWindowBody.openInWindow(new ManageVariablesWindowBody((variables) -> {
                this.pass("window result", variables.size() + " variables");
            }));
            return true;
        }
        if (target.startsWith("action:")) {
            String identifier = target.substring("action:".length());
            Action action = ActionRegistry.getAction(identifier);
            if (action == null) {
                this.fail("window preview setup", "no action '" + identifier + "'");
                return false;
            }
            // The configured value, possibly null, is used as the starting value that the editor
            // shows.
            ActionInstance instance = new ActionInstance(action, config.value());
            action.editValueInternal(instance, (edited, oldValue, newValue) -> {
                this.pass("editor result", "value=" + newValue);
            }, (edited) -> {
                this.pass("editor result", "canceled");
            });
            return true;
        }
        if (target.startsWith("requirement:")) {
            String identifier = target.substring("requirement:".length());
            Requirement requirement = RequirementRegistry.getRequirement(identifier);
            if (requirement == null) {
                this.fail("window preview setup", "no requirement '" + identifier + "'");
                return false;
            }
            RequirementInstance instance = new RequirementInstance(requirement, config.value(),
                    RequirementInstance.RequirementMode.IF, new RequirementContainer());
            requirement.editValueInternal(instance, (edited, oldValue, newValue) -> {
                this.pass("editor result", "value=" + newValue);
            }, (edited) -> {
                this.pass("editor result", "canceled");
            });
            return true;
        }
        if (target.startsWith("opener:")) {
            String reference = target.substring("opener:".length());
            // A separator at index 0 or a missing one (-1) is rejected. For example,
            // opener:a.b.C#open splits into the class a.b.C and the method open.
            int separator = reference.indexOf('#');
            if (separator <= 0) {
                this.fail("window preview setup", "openers look like"
                        + " opener:<fully.qualified.Class>#<method>: " + target);
                return false;
            }
            // getMethod finds only a public method with no parameters. invoke with a null receiver
            // works only if that method is static, and otherwise the exception reaches
            // openPreview's catch.
            Method method = Class.forName(reference.substring(0, separator))
                    .getMethod(reference.substring(separator + 1));
            method.invoke(null);
            return true;
        }
        this.fail("window preview setup", "unknown target '" + target
                + "', use manage_variables, action:<identifier>, requirement:<identifier>"
                + " or opener:<class>#<method>");
        return false;
    }

    /**
     * Runs every tick of the RUN phase. Steps still pending run first, then every due input and
     * screenshot is started, and the phase ends once all lists are used up and no steps remain.
     */
    private void tickRun(@NotNull Minecraft minecraft) {
        WindowPreviewConfig config = this.requireConfig();
        this.runTicks++;
        // For example, tick 30 gives 1.5 seconds. The 0.0001 tolerance lets a time like 0.15 match
        // tick 3, even though 3/20 as a float may differ slightly from the parsed value.
        float elapsed = this.runTicks / (float) TICKS_PER_SECOND;
        this.runPendingSteps();
        // Inputs get dispatched one after another, so each one only starts once the previous one
        // reported its result.
        List<WindowPreviewConfig.Input> inputs = config.inputs();
        // An input that comes due while earlier steps are still queued waits for them, so it can
        // start later than its configured time.
        while (this.pendingSteps.isEmpty() && (this.nextInput < inputs.size())
                && (inputs.get(this.nextInput).seconds() <= (elapsed + 0.0001F))) {
            this.queueInput(minecraft, inputs.get(this.nextInput++));
            // Running the new steps right away lets steps with no delay, such as the first pointer
            // move, happen in the same tick the input is dispatched.
            this.runPendingSteps();
        }
        List<Float> shots = config.shotSeconds();
        // Screenshots do not wait for pending steps, so they capture whatever state the inputs
        // have reached by then.
        while ((this.nextShot < shots.size()) && (shots.get(this.nextShot) <= (elapsed + 0.0001F))) {
            this.takeScreenshot(minecraft, config, shots.get(this.nextShot++));
        }
        if ((this.nextShot >= shots.size()) && (this.nextInput >= inputs.size())
                && this.pendingSteps.isEmpty()) {
            this.setPhase(Phase.WRITE_SCREENSHOTS);
        }
    }

    /**
     * Runs steps from the front for as long as their delay has passed. A step with ticksBefore 1
     * makes the first call count up and return, and the next tick's call runs it. Steps with delay
     * 0 run together with the step before them in one call.
     */
    private void runPendingSteps() {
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
     * Turns one input into timed steps and always adds a final report step. The only exception is
     * an unknown key, which fails its check and queues nothing.
     */
    private void queueInput(@NotNull Minecraft minecraft, @NotNull WindowPreviewConfig.Input input) {
        float[] numbers = input.numbers();
        // The check name joins the action name, then either the argument or the numbers rounded to
        // whole values, then the time with two decimals.
        String name = String.format(Locale.ROOT, "%s %s at %.2fs", input.action().getName(),
                input.argument().isEmpty() ? formatNumbers(numbers) : input.argument(), input.seconds());
        switch (input.action()) {
            case MOVE -> this.step(0, () -> this.movePointer(minecraft, numbers[0], numbers[1]));
            case CLICK -> this.queueClick(minecraft, numbers[0], numbers[1], GLFW.GLFW_MOUSE_BUTTON_LEFT, 1);
            case RIGHT_CLICK -> this.queueClick(minecraft, numbers[0], numbers[1], GLFW.GLFW_MOUSE_BUTTON_RIGHT, 1);
            case DOUBLE_CLICK -> this.queueClick(minecraft, numbers[0], numbers[1], GLFW.GLFW_MOUSE_BUTTON_LEFT, 2);
            case DRAG -> {
                // A drag uses numbers 0 and 1 as the start and 2 and 3 as the end. It presses one
                // tick after reaching the start, makes ten moves one tick apart and releases one
                // tick after the last one.
                this.step(0, () -> this.movePointer(minecraft, numbers[0], numbers[1]));
                this.step(1, () -> this.mouseButton(minecraft, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
                for (int i = 1; i <= DRAG_MOVE_STEPS; i++) {
                    // Each move lands at i tenths of the way. For example, from x 0 to x 100, move
                    // 3 goes to 30 and move 10 ends exactly on the end point.
                    float progress = i / (float) DRAG_MOVE_STEPS;
                    this.step(1, () -> this.movePointer(minecraft,
                            numbers[0] + ((numbers[2] - numbers[0]) * progress),
                            numbers[1] + ((numbers[3] - numbers[1]) * progress)));
                }
                this.step(1, () -> this.mouseButton(minecraft, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE));
            }
            case SCROLL -> {
                this.step(0, () -> this.movePointer(minecraft, numbers[0], numbers[1]));
                // The pointer is placed first so the scroll reaches the element under it;
                // numbers[2] is the vertical amount passed to the mouse handler.
                this.step(1, () -> ((AccessorMixinMouseHandler) minecraft.mouseHandler).invoke_onScroll_FancyMenu(
                        minecraft.getWindow().handle(), 0.0, numbers[2]));
            }
            case KEY -> {
                KeyEvent event = parseKey(input.argument());
                // When the key can't be parsed, the method returns before queueing the report
                // step. The queue stays empty, so the next due input can start in the same tick.
                if (event == null) {
                    this.fail(name, "unknown key, use letters, digits, enter, escape, tab,"
                            + " backspace, delete, space, up, down, left, right, home, end,"
                            + " page_up, page_down or f1 to f12, with shortcut+, ctrl+, shift+,"
                            + " alt+ or cmd+ in front");
                    return;
                }
                // Press and release are one tick apart, with the same key event for both.
                this.step(0, () -> ((IMixinKeyboardHandler) minecraft.keyboardHandler).invoke_keyPress_FancyMenu(
                        minecraft.getWindow().handle(), GLFW.GLFW_PRESS, event));
                this.step(1, () -> ((IMixinKeyboardHandler) minecraft.keyboardHandler).invoke_keyPress_FancyMenu(
                        minecraft.getWindow().handle(), GLFW.GLFW_RELEASE, event));
            }
            // All code points are sent within one step, one character event each, so a character
            // outside the basic plane still counts as a single event.
            case TYPE -> this.step(0, () -> input.argument().codePoints().forEach((codepoint) -> {
                ((IMixinKeyboardHandler) minecraft.keyboardHandler).invoke_charTyped_FancyMenu(
                        minecraft.getWindow().handle(), new CharacterEvent(codepoint));
            }));
        }
        // Each input reports the window state one tick after its last step.
        this.step(1, () -> this.pass(name, this.describeWindows() + " screen="
                + ((ScreenUtils.getScreen() != null) ? ScreenUtils.getScreen().getClass().getSimpleName() : "none")));
    }

    /**
     * The pointer moves first. Each click then waits one tick before the press and one before the
     * release, and a double click repeats that press and release pair.
     */
    private void queueClick(@NotNull Minecraft minecraft, float x, float y, int button, int clicks) {
        this.step(0, () -> this.movePointer(minecraft, x, y));
        for (int i = 0; i < clicks; i++) {
            // One tick before the press and one between press and release.
            this.step(1, () -> this.mouseButton(minecraft, button, GLFW.GLFW_PRESS));
            this.step(1, () -> this.mouseButton(minecraft, button, GLFW.GLFW_RELEASE));
        }
    }

    /**
     * Steps run in the order they are queued. ticksBefore is how many ticks to wait after the
     * previous step, not after the input started.
     */
    private void step(int ticksBefore, @NotNull Runnable action) {
        this.pendingSteps.addLast(new Step(ticksBefore, action));
    }

    /**
     * Moves the pointer through the mouse handler to the center of the given GUI pixel, converted to
     * screen coordinates. The move gets sent twice.
     */
    private void movePointer(@NotNull Minecraft minecraft, float guiX, float guiY) {
        Window window = minecraft.getWindow();
        // The 0.5 aims at the pixel center. For example, gui x 10 with 800 screen units over a
        // 400-wide GUI gives (10.5 × 800) / 400 = 21.
        double x = (guiX + 0.5) * window.getScreenWidth() / window.getGuiScaledWidth();
        double y = (guiY + 0.5) * window.getScreenHeight() / window.getGuiScaledHeight();
        AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) minecraft.mouseHandler;
        mouse.invoke_onMove_FancyMenu(window.handle(), x, y);
        mouse.invoke_onMove_FancyMenu(window.handle(), x, y);
    }

    /**
     * The button goes to the mouse handler with no modifier bits; action is the GLFW press or
     * release value.
     */
    private void mouseButton(@NotNull Minecraft minecraft, int button, int action) {
        ((AccessorMixinMouseHandler) minecraft.mouseHandler).invoke_onButton_FancyMenu(
                minecraft.getWindow().handle(), new MouseButtonInfo(button, 0), action);
    }

    /**
     * Parses a key combination like {@code ctrl+a} into a key event, or {@code null} when it is unknown.
     * A single character maps to the key producing that character in the current keyboard layout when
     * there is one, other keys use the US key codes.
     */
    @Nullable
    static KeyEvent parseKey(@NotNull String text) {
        // Everything before the last '+' is a modifier, and an unknown modifier makes the whole
        // text invalid. For example, ctrl+shift+a gives control and shift with the key a.
        // Lowercasing first lets F5 and Enter match too.
        String[] parts = text.toLowerCase(Locale.ROOT).split("\\+");
        int modifiers = 0;
        for (int i = 0; i < (parts.length - 1); i++) {
            switch (parts[i].trim()) {
                case "shortcut" -> modifiers |= InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER;
                case "ctrl" -> modifiers |= GLFW.GLFW_MOD_CONTROL;
                case "shift" -> modifiers |= GLFW.GLFW_MOD_SHIFT;
                case "alt" -> modifiers |= GLFW.GLFW_MOD_ALT;
                case "cmd" -> modifiers |= GLFW.GLFW_MOD_SUPER;
                default -> {
                    return null;
                }
            }
        }
        String key = parts[parts.length - 1].trim();
        // Only a single character is looked up in the layout. Failing that, letters and digits
        // fall back to the fixed GLFW key ranges.
        int layoutCode = (key.length() == 1) ? findKeyOfLayout(key) : GLFW.GLFW_KEY_UNKNOWN;
        int code;
        if (layoutCode >= 0) {
            code = layoutCode;
        } else if ((key.length() == 1) && (key.charAt(0) >= 'a') && (key.charAt(0) <= 'z')) {
            code = GLFW.GLFW_KEY_A + (key.charAt(0) - 'a');
        } else if ((key.length() == 1) && (key.charAt(0) >= '0') && (key.charAt(0) <= '9')) {
            code = GLFW.GLFW_KEY_0 + (key.charAt(0) - '0');
        } else if (key.matches("f([1-9]|1[0-2])")) {
            // For example, f10 gives F1 + 9, and the pattern rejects f0 and f13.
            code = GLFW.GLFW_KEY_F1 + (Integer.parseInt(key.substring(1)) - 1);
        } else {
            code = switch (key) {
                case "enter" -> GLFW.GLFW_KEY_ENTER;
                case "escape" -> GLFW.GLFW_KEY_ESCAPE;
                case "tab" -> GLFW.GLFW_KEY_TAB;
                case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
                case "delete" -> GLFW.GLFW_KEY_DELETE;
                case "space" -> GLFW.GLFW_KEY_SPACE;
                case "up" -> GLFW.GLFW_KEY_UP;
                case "down" -> GLFW.GLFW_KEY_DOWN;
                case "left" -> GLFW.GLFW_KEY_LEFT;
                case "right" -> GLFW.GLFW_KEY_RIGHT;
                case "home" -> GLFW.GLFW_KEY_HOME;
                case "end" -> GLFW.GLFW_KEY_END;
                case "page_up" -> GLFW.GLFW_KEY_PAGE_UP;
                case "page_down" -> GLFW.GLFW_KEY_PAGE_DOWN;
                default -> GLFW.GLFW_KEY_UNKNOWN;
            };
        }
        // GLFW_KEY_UNKNOWN is negative, so any key not found in the steps above yields null.
        return (code >= 0) ? new KeyEvent(code, GLFW.glfwGetKeyScancode(code), modifiers) : null;
    }

    /** Goes through the printable US key codes and finds the key that produces the given character lowercase. */
    private static int findKeyOfLayout(@NotNull String character) {
        // The US keyboard keys from space to world 2.
        for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_WORLD_2; code++) {
            // Keys with no scancode are skipped. The first key whose layout name equals the
            // character wins.
            if (GLFW.glfwGetKeyScancode(code) >= 0) {
                String name = GLFW.glfwGetKeyName(code, 0);
                if (character.equals(name)) {
                    return code;
                }
            }
        }
        return GLFW.GLFW_KEY_UNKNOWN;
    }

    private void takeScreenshot(@NotNull Minecraft minecraft, @NotNull WindowPreviewConfig config, float seconds) {
        // The file name pads the time to six characters with two decimals. For example, 1.5
        // seconds gives prefix_001.50s.png, so files sort in time order.
        String checkName = String.format(Locale.ROOT, "screenshot %.2fs", seconds);
        Path file = config.outputDirectory().resolve(String.format(Locale.ROOT, "%s_%06.2fs.png",
                config.namePrefix(), seconds));
        // The window list is taken when the screenshot is requested, not later when the writer
        // thread logs it.
        String details = " " + this.describeWindows();
        // The counter goes up before the capture, so WRITE_SCREENSHOTS waits for this image even
        // if its delivery comes later.
        this.pendingWrites.incrementAndGet();
        // The delivered native image gets closed by the writer once it is written.
        Screenshot.takeScreenshot(minecraft.gameRenderer.mainRenderTarget(), 1,
                (image) -> this.writer.execute(() -> this.writeScreenshot(image, file, checkName, details)));
    }

    private void writeScreenshot(@NotNull NativeImage image, @NotNull Path file,
                                 @NotNull String checkName, @NotNull String details) {
        try {
            // try-with-resources frees the native image whether or not the write succeeds.
            try (image) {
                image.writeToFile(file);
                this.pass(checkName, file + details);
            } catch (Exception ex) {
                this.fail(checkName, "can't write " + file + ": " + ex.getMessage());
            }
        } finally {
            // The finally block lowers the counter even if logging the result throws, so
            // WRITE_SCREENSHOTS can't wait forever for this image.
            this.pendingWrites.decrementAndGet();
        }
    }

    /**
     * Ends the run. Repeated calls do nothing once the phase is DONE. It releases the overlay
     * controller, stops taking writer tasks (already queued ones still run), stops the tick
     * listener, logs the summary and stops the game.
     */
    private void finish() {
        if (this.phase == Phase.DONE) {
            return;
        }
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
     * Every phase change goes through here, except the switch to DONE in finish, so the phase
     * timeouts count from entry.
     */
    private void setPhase(@NotNull Phase phase) {
        this.phase = phase;
        this.phaseTicks = 0;
    }

    @NotNull
    private WindowPreviewConfig requireConfig() {
        if (this.config == null) {
            throw new IllegalStateException("The preview has no settings");
        }
        return this.config;
    }

    private void pass(@NotNull String name, @NotNull String details) {
        LOGGER.info("[CHECK] {}: PASS {}", name, details);
    }

    /**
     * Called from both the tick thread and the writer thread, which is why the counter is atomic.
     */
    private void fail(@NotNull String name, @NotNull String details) {
        this.failures.incrementAndGet();
        LOGGER.info("[CHECK] {}: FAIL {}", name, details);
    }

    @NotNull
    private static String describeWindows() {
        List<String> titles = new ArrayList<>();
        for (PiPWindow window : PiPWindowHandler.INSTANCE.getOpenWindows()) {
            titles.add("'" + window.getTitle().getString() + "'"
                    + (PiPWindowHandler.INSTANCE.isWindowFocused(window) ? "*" : ""));
        }
        return "windows=" + titles;
    }

    @NotNull
    private static String formatNumbers(float @NotNull [] numbers) {
        List<String> parts = new ArrayList<>();
        for (float number : numbers) {
            parts.add(String.format(Locale.ROOT, "%.0f", number));
        }
        return String.join(",", parts);
    }

    /**
     * The phases run in declaration order. Any failing phase can skip straight to DONE through
     * finish, and a crash moves to WRITE_SCREENSHOTS.
     */
    private enum Phase {
        WAIT_FOR_GAME,
        SIZE_WINDOW,
        WAIT_FOR_WINDOW,
        RUN,
        WRITE_SCREENSHOTS,
        DONE,
    }

    /**
     * One queued action together with how many ticks it waits after the previous step runs.
     */
    private record Step(int ticksBefore, @NotNull Runnable action) {
    }

}
