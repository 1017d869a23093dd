package de.ixlevia.fancymenu.util.window.preview;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11906;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_442;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Drives {@link WindowPreviewConfig} in an off-screen test client (see TESTING_GUIDELINES.md): opens an editor window,
 * plays timed input and takes screenshots from the real client.
 * <p>
 * Every step gets logged as a "[CHECK]" line, and the run ends with PASS or FAIL depending on whether any check failed.
 */
public final class WindowPreview {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The client runs at 20 ticks per second. */
    private static final int TICKS_PER_SECOND = 20;

    /** Waiting for the game to finish loading is allowed this long. */
    private static final int LOADING_TIMEOUT_TICKS = 180 * TICKS_PER_SECOND;

    /** How long to wait for the window to reach the requested size. */
    private static final int WINDOW_TIMEOUT_TICKS = 2 * TICKS_PER_SECOND;

    /** How long to wait for the target to open a window. */
    private static final int OPEN_TIMEOUT_TICKS = 10 * TICKS_PER_SECOND;

    /** How long to wait for the pending screenshots to get written. */
    private static final int WRITE_TIMEOUT_TICKS = 30 * TICKS_PER_SECOND;

    /** How many move steps there are when emulating a drag. */
    private static final int DRAG_MOVE_STEPS = 10;

    @Nullable
    private final WindowPreviewConfig config;

    /** Why the config couldn't be read, if it couldn't. The preview still runs so that the failure gets logged as a check. */
    @Nullable
    private final String configError;

    /** The screenshots get written off the render thread so that the game is not waiting for the disk to finish. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FancyMenu Window Preview Writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * These counters are shared between the client tick and the writer thread, which is why they
     * are atomic.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();

    /** Inputs whose timeline position has been reached and that are still being emulated over multiple ticks. */
    private final Deque<Step> pendingSteps = new ArrayDeque<>();

    @NotNull
    private Phase phase = Phase.WAIT_FOR_GAME;
    /** Ticks spent in the current phase. */
    private int phaseTicks = 0;
    /** Ticks since the window opened. */
    private int runTicks = 0;
    /** Ticks the current step has been waiting (see {@link Step#ticksBefore}). */
    private int stepTicks = 0;
    /** Next screenshot that hasn't been taken yet. Screenshots are taken in the list order, so they have to be in ascending time order. */
    private int nextShot = 0;
    /** Next input that hasn't been queued yet. */
    private int nextInput = 0;

    /** The {@link CustomizationOverlay} visibility controller that hides the menu bar. Unregistered again as soon as the preview is done. */
    @Nullable
    private String menuBarControllerId;

    private WindowPreview(@Nullable WindowPreviewConfig config, @Nullable String configError) {
        this.config = config;
        this.configError = configError;
    }

    /**
     * Starts the preview in case it was requested and the client is an off-screen test client.
     */
    public static void startIfRequested() {
        // Without the request the class does nothing at all. No listener gets registered.
        if (!WindowPreviewConfig.isRequested(System::getenv)) {
            return;
        }
        if (!OffscreenTestClient.isEnabled()) {
            LOGGER.warn("[FANCYMENU] The window preview only runs in off-screen test clients (see TESTING_GUIDELINES.md), so it got skipped.");
            return;
        }
        WindowPreview preview;
        try {
            preview = new WindowPreview(WindowPreviewConfig.read(System::getenv), null);
        } catch (IllegalArgumentException ex) {
            // Still start, so that the config error gets reported as a failed check.
            preview = new WindowPreview(null, ex.getMessage());
        }
        LOGGER.info("[FANCYMENU] Window preview is active.");
        // From here on, everything is driven by onClientTickPre until finish unregisters the
        // listener.
        EventHandler.INSTANCE.registerListenersOf(preview);
    }

    @EventListener
    public void onClientTickPre(ClientTickEvent.Pre e) {
        try {
            this.tick();
        } catch (Exception ex) {
            LOGGER.error("[CHECK] window preview: FAIL the preview crashed", ex);
            this.failures.incrementAndGet();
            // Still want the screenshots that were already taken instead of exiting here and losing them.
            if ((this.phase == Phase.WRITE_SCREENSHOTS) || (this.phase == Phase.DONE)) {
                this.finish();
            } else {
                this.setPhase(Phase.WRITE_SCREENSHOTS);
            }
        }
    }

    /**
     * Advances at most one phase per call. phaseTicks is bumped before the switch, so the first
     * tick spent in a phase already sees 1.
     */
    private void tick() {
        class_310 mc = class_310.method_1551();
        this.phaseTicks++;

        switch (this.phase) {

            case WAIT_FOR_GAME -> {
                boolean loading = (mc.method_18506() != null) || (ScreenUtils.getScreen() == null);
                if (loading && (this.phaseTicks < LOADING_TIMEOUT_TICKS)) {
                    return;
                }
                if (loading) {
                    this.fail("window preview setup", "the game didn't finish loading");
                    this.finish();
                    return;
                }
                // The config error is only reported once the game has loaded, so it shows up as an
                // ordinary failed check.
                if (this.config == null) {
                    this.fail("window preview setup", String.valueOf(this.configError));
                    this.finish();
                    return;
                }
                // Size the window so that its framebuffer fits the configured GUI size at the configured GUI scale.
                class_1041 window = mc.method_22683();
                // This is the framebuffer-to-window ratio, and a zero divisor falls back to 1.
                // Example: GUI 320x240 at scale 2 needs a 640x480 framebuffer, so at ratio 2 the
                // window is asked for 320x240.
                float framebufferScale = (window.method_4480() > 0) ? ((float) window.method_4489() / window.method_4480()) : 1.0F;
                window.method_36813(Math.round((this.config.guiWidth() * this.config.guiScale()) / framebufferScale), Math.round((this.config.guiHeight() * this.config.guiScale()) / framebufferScale));
                this.setPhase(Phase.SIZE_WINDOW);
            }

            case SIZE_WINDOW -> {
                WindowPreviewConfig config = this.requireConfig();
                class_1041 window = mc.method_22683();
                // The size counts as reached only when both framebuffer dimensions match the GUI
                // size times the GUI scale exactly.
                boolean sized = (window.method_4489() == (config.guiWidth() * config.guiScale())) && (window.method_4506() == (config.guiHeight() * config.guiScale()));
                // After the timeout the run goes on with whatever size was reached, without
                // failing. The real sizes show up in the "window opened" check details.
                if (!sized && (this.phaseTicks < WINDOW_TIMEOUT_TICKS)) {
                    return;
                }
                // The GUI scale is set only after the window has reached its size or timed out.
                mc.field_1690.method_42474().method_41748(config.guiScale());
                mc.method_15993();
                if (!this.openPreview(config)) {
                    this.finish();
                    return;
                }
                this.setPhase(Phase.WAIT_FOR_WINDOW);
            }

            case WAIT_FOR_WINDOW -> {
                if (PiPWindowHandler.INSTANCE.isAnyWindowOpen()) {
                    class_1041 window = mc.method_22683();
                    this.pass("window opened", this.describeWindows()
                            + " gui=" + window.method_4486() + "x" + window.method_4502()
                            + " guiScale=" + WindowHandler.getGuiScale() + " framebuffer=" + window.method_4489() + "x" + window.method_4506());
                    // The input and screenshot timeline starts counting from the tick the window
                    // is seen open.
                    this.runTicks = 0;
                    this.setPhase(Phase.RUN);
                } else if (this.phaseTicks >= OPEN_TIMEOUT_TICKS) {
                    this.fail("window opened", "no window opened for " + this.requireConfig().target());
                    this.finish();
                }
            }

            case RUN -> this.tickRun(mc);

            case WRITE_SCREENSHOTS -> {
                if ((this.pendingWrites.get() <= 0) || (this.phaseTicks >= WRITE_TIMEOUT_TICKS)) {
                    if (this.pendingWrites.get() > 0) {
                        this.fail("screenshots", this.pendingWrites.get() + " screenshots didn't get written in time");
                    }
                    this.finish();
                }
            }

            default -> {}
        }
    }

    /**
     * Puts the config's settings in place and opens the target that it asked for.
     */
    private boolean openPreview(@NotNull WindowPreviewConfig config) {

        try {
            Files.createDirectories(config.outputDirectory());
        } catch (Exception ex) {
            this.fail("window preview setup", "can't create the output folder " + config.outputDirectory() + ": " + ex.getMessage());
            return false;
        }

        // A null value means no variables were configured, so the existing ones stay. An invalid
        // value fails the setup.
        if ((config.variables() != null) && !this.replaceVariables(config.variables())) {
            return false;
        }

        // Hide the customization overlay's menu bar while the preview runs.
        this.menuBarControllerId = CustomizationOverlay.registerOverlayVisibilityController(screen -> false);

        // The title screen is the background of the preview.
        ScreenUtils.setScreen(new class_442());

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
                + ((config.value() != null) ? (" value=" + config.value()) : ""));
        return true;
    }

    private boolean replaceVariables(@NotNull String json) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            List<UserVariableSnapshot> snapshots = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonElement value = entry.getValue();
                // Arrays become list variables, and an unparsable list becomes an empty one. null
                // becomes "", primitives become their string, and objects keep their JSON text.
                // Example: {"n":5} gives "5".
                if (value.isJsonArray()) {
                    List<String> items = VariableLists.parseText(value.toString());
                    snapshots.add(UserVariableSnapshot.ofList(entry.getKey(), (items != null) ? items : List.of(), false));
                } else {
                    snapshots.add(new UserVariableSnapshot(entry.getKey(), value.isJsonNull() ? "" : (value.isJsonPrimitive() ? value.getAsString() : value.toString()), false));
                }
            }
            VariableHandler.replaceVariables(snapshots);
            this.pass("variables", snapshots.size() + " variables: " + VariableHandler.getVariableSnapshots());
            return true;
        } catch (Exception ex) {
            this.fail("variables", "FANCYMENU_WINDOW_PREVIEW_VARIABLES has to be a JSON object like {\"fruits\":[\"apple\"],\"name\":\"Steve\"}: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Opens the variable manager, an action or requirement value editor, or calls a static opener method.
     */
    private boolean openTarget(@NotNull WindowPreviewConfig config) throws Exception {
        String target = config.target();

        if (target.equals("manage_variables")) {
            ManageVariablesWindowBody.openInWindow(new ManageVariablesWindowBody((changed) -> this.pass("window result", changed.size() + " variables")));
            return true;
        }

        if (target.startsWith("action:")) {
            String identifier = target.substring("action:".length());
            Action action = ActionRegistry.getAction(identifier);
            if (action == null) {
                this.fail("window preview setup", "no action '" + identifier + "'");
                return false;
            }
            ActionInstance instance = new ActionInstance(action, config.value());
            action.editValueInternal(instance, (current, oldValue, newValue) -> this.pass("editor result", "value=" + newValue), (current) -> this.pass("editor result", "canceled"));
            return true;
        }

        if (target.startsWith("requirement:")) {
            String identifier = target.substring("requirement:".length());
            Requirement requirement = RequirementRegistry.getRequirement(identifier);
            if (requirement == null) {
                this.fail("window preview setup", "no requirement '" + identifier + "'");
                return false;
            }
            RequirementInstance instance = new RequirementInstance(requirement, config.value(), RequirementInstance.RequirementMode.IF, new RequirementContainer());
            requirement.editValueInternal(instance, (current, oldValue, newValue) -> this.pass("editor result", "value=" + newValue), (current) -> this.pass("editor result", "canceled"));
            return true;
        }

        if (target.startsWith("opener:")) {
            String reference = target.substring("opener:".length());
            int separator = reference.indexOf('#');
            // -1 means there is no '#', and 0 means the class name is empty. Both get rejected.
            if (separator <= 0) {
                this.fail("window preview setup", "openers look like opener:<fully.qualified.Class>#<method>: " + target);
                return false;
            }
            Class<?> type = Class.forName(reference.substring(0, separator));
            // Only public methods without parameters are found. invoke(null) needs the method to
            // be static, and any exception from here is reported by openPreview as a failed setup.
            Method method = type.getMethod(reference.substring(separator + 1));
            method.invoke(null);
            return true;
        }

        this.fail("window preview setup", "unknown target '" + target + "', use manage_variables, action:<identifier>, requirement:<identifier> or opener:<class>#<method>");
        return false;
    }

    private void tickRun(@NotNull class_310 mc) {
        WindowPreviewConfig config = this.requireConfig();
        this.runTicks++;
        // runTicks is incremented first, so the first RUN tick is at 0.05s. Anything configured at
        // 0s plays on that tick.
        float runSeconds = (float) this.runTicks / TICKS_PER_SECOND;

        this.runPendingSteps();

        // Inputs that are due get queued one at a time, before the screenshots of the same time.
        List<WindowPreviewConfig.Input> inputs = config.inputs();
        // A new input is only queued once the previous one's steps have all run, so a long input
        // such as a drag delays the inputs after it. The 0.0001 tolerance absorbs float rounding,
        // so a time that lands exactly on a tick isn't pushed to the next tick.
        while (this.pendingSteps.isEmpty() && (this.nextInput < inputs.size()) && (inputs.get(this.nextInput).seconds() <= runSeconds + 0.0001F)) {
            this.queueInput(mc, inputs.get(this.nextInput++));
            this.runPendingSteps();
        }

        List<Float> shots = config.shotSeconds();
        // Screenshots come after inputs, so a shot at the same time as an input already sees that
        // input's zero-delay steps.
        while ((this.nextShot < shots.size()) && shots.get(this.nextShot) <= runSeconds + 0.0001F) {
            this.takeScreenshot(mc, config, shots.get(this.nextShot++));
        }

        // The run is over once every screenshot and every input has played.
        if ((this.nextShot >= shots.size()) && (this.nextInput >= inputs.size()) && this.pendingSteps.isEmpty()) {
            this.setPhase(Phase.WRITE_SCREENSHOTS);
        }
    }

    /**
     * Runs the pending steps in order, each one after waiting its {@link Step#ticksBefore} ticks.
     */
    private void runPendingSteps() {
        // Zero-delay steps run in the same call. Each other step holds the queue for its
        // ticksBefore calls, and stepTicks counts those calls. Example: a click queues move(0),
        // press(1), release(1), log(1). The move runs now, and press, release and log each run one
        // tick apart.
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
     * Queues the steps that emulate one input through the real client handlers.
     */
    private void queueInput(@NotNull class_310 mc, @NotNull WindowPreviewConfig.Input input) {
        float[] numbers = input.numbers();
        // For example, a click at 10,20 configured at 1.5 seconds is named "<action name> 10,20 at
        // 1.50s". A non-empty argument replaces the numbers.
        String checkName = String.format(Locale.ROOT, "%s %s at %.2fs", input.action().getName(), input.argument().isEmpty() ? formatNumbers(numbers) : input.argument(), input.seconds());

        switch (input.action()) {

            case MOVE -> {
                this.step(0, () -> this.movePointer(mc, numbers[0], numbers[1]));
            }
            case CLICK -> this.queueClick(mc, numbers[0], numbers[1], 0, 1);
            case RIGHT_CLICK -> this.queueClick(mc, numbers[0], numbers[1], 1, 1);
            case DOUBLE_CLICK -> this.queueClick(mc, numbers[0], numbers[1], 0, 2);
            case DRAG -> {
                // Press, move in several steps and release, each in its own tick.
                this.step(0, () -> this.movePointer(mc, numbers[0], numbers[1]));
                this.step(1, () -> this.mouseButton(mc, 0, 1));
                for (int i = 1; i <= DRAG_MOVE_STEPS; i++) {
                    float progress = (float) i / DRAG_MOVE_STEPS;
                    // progress is copied per iteration, so each lambda keeps its own fraction.
                    // Example: from 0,0 to 100,50 the third move goes to 30,15. The whole drag
                    // takes 13 ticks including the log step.
                    this.step(1, () -> this.movePointer(mc, numbers[0] + ((numbers[2] - numbers[0]) * progress), numbers[1] + ((numbers[3] - numbers[1]) * progress)));
                }
                this.step(1, () -> this.mouseButton(mc, 0, 0));
            }
            case SCROLL -> {
                this.step(0, () -> this.movePointer(mc, numbers[0], numbers[1]));
                // Only vertical scrolling is emulated, and numbers[2] is the amount.
                this.step(1, () -> ((AccessorMixinMouseHandler) mc.field_1729).invoke_onScroll_FancyMenu(mc.method_22683().method_4490(), 0.0D, numbers[2]));
            }
            case KEY -> {
                class_11908 event = parseKey(input.argument());
                // An unknown key queues nothing, not even the log step, so this FAIL is the only
                // line for that input.
                if (event == null) {
                    this.fail(checkName, "unknown key, use letters, digits, enter, escape, tab, backspace, delete, space, up, down, left, right, home, end, page_up, page_down or f1 to f12, with shortcut+, ctrl+, shift+, alt+ or cmd+ in front");
                    return;
                }
                // 1 is the press and 0 the release, as in GLFW. They run one tick apart.
                this.step(0, () -> ((IMixinKeyboardHandler) mc.field_1774).invoke_keyPress_FancyMenu(mc.method_22683().method_4490(), 1, event));
                this.step(1, () -> ((IMixinKeyboardHandler) mc.field_1774).invoke_keyPress_FancyMenu(mc.method_22683().method_4490(), 0, event));
            }
            case TYPE -> {
                // Codepoints instead of chars so that characters outside the BMP get typed as one.
                this.step(0, () -> input.argument().codePoints().forEach((codepoint) -> ((IMixinKeyboardHandler) mc.field_1774).invoke_charTyped_FancyMenu(mc.method_22683().method_4490(), new class_11905(codepoint, 0))));
            }
        }

        // Log the resulting state one tick after the input.
        this.step(1, () -> this.pass(checkName, this.describeWindows() + " screen=" + ((ScreenUtils.getScreen() != null) ? ScreenUtils.getScreen().getClass().getSimpleName() : "none")));
    }

    private void queueClick(@NotNull class_310 mc, float x, float y, int button, int count) {
        this.step(0, () -> this.movePointer(mc, x, y));
        // Press and release each get their own tick.
        for (int i = 0; i < count; i++) {
            // A double click is two press/release pairs, each step one tick after the one before.
            this.step(1, () -> this.mouseButton(mc, button, 1));
            this.step(1, () -> this.mouseButton(mc, button, 0));
        }
    }

    private void step(int ticksBefore, @NotNull Runnable action) {
        this.pendingSteps.addLast(new Step(ticksBefore, action));
    }

    /**
     * Maps the GUI coordinates to window coordinates, aiming at the middle of the GUI pixel.
     */
    private void movePointer(@NotNull class_310 mc, float x, float y) {
        class_1041 window = mc.method_22683();
        // Adding 0.5 aims at the middle of the GUI pixel. Example: x=10 with a window 800 wide and
        // a GUI 400 wide gives (10.5 * 800) / 400 = 21.
        double windowX = ((x + 0.5D) * window.method_4480()) / window.method_4486();
        double windowY = ((y + 0.5D) * window.method_4507()) / window.method_4502();
        // The move is sent twice.
        AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) mc.field_1729;
        mouse.invoke_onMove_FancyMenu(window.method_4490(), windowX, windowY);
        mouse.invoke_onMove_FancyMenu(window.method_4490(), windowX, windowY);
    }

    private void mouseButton(@NotNull class_310 mc, int button, int action) {
        ((AccessorMixinMouseHandler) mc.field_1729).invoke_onButton_FancyMenu(mc.method_22683().method_4490(), new class_11910(button, 0), action);
    }

    /**
     * Parses {@code a}, {@code ctrl+z}, {@code enter}, {@code f5} into a key event. Single characters are looked up on the
     * current keyboard layout first, with US QWERTY as the fallback.
     */
    @Nullable
    static class_11908 parseKey(@NotNull String text) {
        // Everything before the last "+" is a modifier and the last part is the key. The text is
        // lowercased first, so "Ctrl+Z" works too.
        String[] parts = text.toLowerCase(Locale.ROOT).split("\\+");
        int modifiers = 0;
        for (int i = 0; i < (parts.length - 1); i++) {
            // An unknown modifier ORs in -1, which sets every bit. The value then stays negative,
            // and the check below returns null. Example: "ctrl+shift+z" gives 2 | 1 = 3.
            modifiers |= switch (parts[i].trim()) {
                // The platform's shortcut modifier.
                case "shortcut" -> class_11906.field_62589;
                case "ctrl" -> 2;
                case "shift" -> 1;
                case "alt" -> 4;
                case "cmd" -> 8;
                default -> -1;
            };
            if (modifiers < 0) {
                return null;
            }
        }

        String key = parts[parts.length - 1].trim();
        int code;
        // The layout lookup comes first, so a single character picks the key labelled with it on
        // the current layout. The a–z and 0–9 ranges only apply when the layout has no such key.
        int layoutKey = (key.length() == 1) ? findKeyOfLayout(key) : -1;
        if (layoutKey >= 0) {
            code = layoutKey;
        } else if ((key.length() == 1) && (key.charAt(0) >= 'a') && (key.charAt(0) <= 'z')) {
            // Example: "c" gives GLFW_KEY_A + 2.
            code = GLFW.GLFW_KEY_A + (key.charAt(0) - 'a');
        } else if ((key.length() == 1) && (key.charAt(0) >= '0') && (key.charAt(0) <= '9')) {
            code = GLFW.GLFW_KEY_0 + (key.charAt(0) - '0');
        } else if (key.matches("f([1-9]|1[0-2])")) {
            // Example: "f5" gives GLFW_KEY_F1 + 4. The regex only lets f1 to f12 through.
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
                default -> -1;
            };
        }
        if (code < 0) {
            return null;
        }
        return new class_11908(code, GLFW.glfwGetKeyScancode(code), modifiers);
    }

    /**
     * Finds the key whose name on the current keyboard layout is the given character, or -1 if there is none.
     */
    private static int findKeyOfLayout(@NotNull String character) {
        // Keys that have no scancode on this platform are skipped. The first key whose name
        // matches wins.
        for (int key = GLFW.GLFW_KEY_SPACE; key <= GLFW.GLFW_KEY_WORLD_2; key++) {
            if (GLFW.glfwGetKeyScancode(key) < 0) {
                continue;
            }
            if (character.equals(GLFW.glfwGetKeyName(key, 0))) {
                return key;
            }
        }
        return -1;
    }

    private void takeScreenshot(@NotNull class_310 mc, @NotNull WindowPreviewConfig config, float seconds) {
        String checkName = String.format(Locale.ROOT, "screenshot %.2fs", seconds);
        // %06.2f pads the time, so 1.5 seconds gives "<prefix>_001.50s.png". Names therefore sort
        // by time up to 999.99 seconds.
        Path file = config.outputDirectory().resolve(String.format(Locale.ROOT, "%s_%06.2fs.png", config.namePrefix(), seconds));
        // Describe the windows at the time of the screenshot, not when the file gets written.
        String windowDescription = " " + this.describeWindows();
        // The counter goes up before the capture is requested. This way WRITE_SCREENSHOTS waits
        // for this shot even if the callback comes later. writeScreenshot always counts it down
        // again.
        this.pendingWrites.incrementAndGet();
        // Grab the main render target and write it on the writer thread.
        class_318.method_71641(mc.method_1522(), 1, (image) -> this.writer.execute(() -> this.writeScreenshot(image, file, checkName, windowDescription)));
    }

    private void writeScreenshot(@NotNull class_1011 image, @NotNull Path file, @NotNull String checkName, @NotNull String windowDescription) {
        // The image is closed whether or not the write succeeds.
        try (image) {
            image.method_4314(file);
            this.pass(checkName, file + windowDescription);
        } catch (Exception ex) {
            this.fail(checkName, "can't write " + file + ": " + ex.getMessage());
        } finally {
            this.pendingWrites.decrementAndGet();
        }
    }

    private void finish() {
        // finish can be reached from several paths, and this guard keeps it from closing the
        // client or logging the result twice.
        if (this.phase == Phase.DONE) {
            return;
        }
        this.phase = Phase.DONE;
        if (this.menuBarControllerId != null) {
            CustomizationOverlay.unregisterOverlayVisibilityController(this.menuBarControllerId);
        }
        // shutdown still lets the queued writes run. The thread is a daemon, so it doesn't keep
        // the process alive.
        this.writer.shutdown();
        EventHandler.INSTANCE.unregisterListenersOf(this);
        int failed = this.failures.get();
        if (failed == 0) {
            LOGGER.info("[CHECK] window preview finished: PASS");
        } else {
            LOGGER.info("[CHECK] window preview finished: FAIL {} failed checks", failed);
        }
        // Close the client.
        class_310.method_1551().method_1592();
    }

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

    private void pass(@NotNull String checkName, @NotNull String details) {
        LOGGER.info("[CHECK] {}: PASS {}", checkName, details);
    }

    private void fail(@NotNull String checkName, @NotNull String details) {
        // This is also called from the writer thread, so the counter has to be atomic.
        this.failures.incrementAndGet();
        LOGGER.info("[CHECK] {}: FAIL {}", checkName, details);
    }

    @NotNull
    private static String describeWindows() {
        List<String> titles = new ArrayList<>();
        for (PiPWindow window : PiPWindowHandler.INSTANCE.getOpenWindows()) {
            // A trailing "*" marks the focused window.
            titles.add("'" + window.getTitle().getString() + "'" + (PiPWindowHandler.INSTANCE.isWindowFocused(window) ? "*" : ""));
        }
        return "windows=" + titles;
    }

    @NotNull
    private static String formatNumbers(float @NotNull [] numbers) {
        List<String> strings = new ArrayList<>();
        for (float number : numbers) {
            // Numbers are rounded for the check name. Example: 10.6 becomes "11".
            strings.add(String.format(Locale.ROOT, "%.0f", number));
        }
        return String.join(",", strings);
    }

    private enum Phase {
        WAIT_FOR_GAME,
        SIZE_WINDOW,
        WAIT_FOR_WINDOW,
        RUN,
        WRITE_SCREENSHOTS,
        DONE
    }

    /**
     * @param ticksBefore ticks to wait before this step runs.
     */
    private record Step(int ticksBefore, @NotNull Runnable action) {
    }

}
