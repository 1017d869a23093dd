/*
 * Runs a scripted, tick-driven preview of one decoration overlay and reports each outcome as a
 * PASS or FAIL check line in the log. startIfRequested builds the instance from environment
 * settings and registers it for events. On each client tick a phase machine advances: it waits for
 * loading, resizes the window, opens a title screen with a preview layout holding the overlay,
 * waits for the overlay's first foreground pass, then plays inputs and screenshots against a clock
 * of run ticks. Render events only count frames during the run, and those totals are compared with
 * the overlay's own update and pass counters at the end. Screenshots are encoded on a single
 * writer thread and tracked by an atomic pending counter, which the last phase waits on before
 * finish undoes the preview state and stops the client.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.preview;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import de.ixlevia.fancymenu.customization.background.backgrounds.MenuBackgrounds;
import de.ixlevia.fancymenu.customization.background.backgrounds.color.ColorMenuBackground;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayPass;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayRegistry;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.overlay.CustomizationOverlay;
import de.ixlevia.fancymenu.customization.widget.WidgetMeta;
import de.ixlevia.fancymenu.events.screen.RenderScreenEvent;
import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.util.ScreenUtils;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import de.ixlevia.fancymenu.util.rendering.RenderFrameCounter;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelTextures;
import de.ixlevia.fancymenu.util.rendering.ui.widget.UniqueWidget;
import de.ixlevia.fancymenu.util.window.OffscreenTestClient;
import de.ixlevia.fancymenu.util.window.WindowHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Drives one automated screenshot run for a decoration overlay in an off-screen test client.
 *
 * Opens a {@link TitleScreen} with the overlay in a preview layout, runs the configured inputs and property changes,
 * takes screenshots at set times, writes a "PASS"/"FAIL" line for every check, and stops the client at the end with
 * a verdict line.
 */
public final class DecorationOverlayPreview {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Converts run ticks into seconds for the timeline and the FPS value, so 10 ticks are 0.5
     * seconds.
     */
    private static final int TICKS_PER_SECOND = 20;
    /** {@value #LOADING_TIMEOUT_TICKS} ticks is 3 minutes. */
    private static final int LOADING_TIMEOUT_TICKS = 60 * 60;
    /** Two seconds for the window to move to the requested size. */
    private static final int WINDOW_TIMEOUT_TICKS = 40;
    /** Thirty seconds for the overlay to render its first foreground pass after the screen opens. */
    private static final int START_TIMEOUT_TICKS = 600;
    /** Thirty seconds for the screenshots to get written to their PNGs. */
    private static final int WRITE_TIMEOUT_TICKS = 600;
    /** A click is held down for this many ticks, then given as many more before it gets checked. */
    private static final int CLICK_STEP_TICKS = 2;

    /**
     * Null only when the settings couldn't be read; configError then holds the reason, which is
     * reported once the game has loaded.
     */
    @Nullable
    private final DecorationOverlayPreviewConfig config;
    @Nullable
    private final String configError;
    /** Screenshots get written here, off thread. A single thread, so writes stay in order. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FancyMenu Overlay Preview Writer");
        thread.setDaemon(true);
        return thread;
    });
    /** Written off thread, read on the main one - to know when the run can end and report writes that didn't finish. */
    private final AtomicInteger pendingWrites = new AtomicInteger();
    /**
     * Counts FAIL checks from both the main thread and the writer thread, hence atomic; finish
     * turns a nonzero total into the final FAIL verdict.
     */
    private final AtomicInteger failures = new AtomicInteger();

    /**
     * Starts at WAIT_FOR_GAME and only changes through setPhase or finish; every tick dispatches
     * on it.
     */
    @NotNull
    private Phase phase = Phase.WAIT_FOR_GAME;
    /** Ticks since the current phase started - for its timeout. */
    private int phaseTicks = 0;
    /** Ticks of the run so far - the timeline's clock. */
    private int runTicks = 0;
    /**
     * Index of the next entry in the configured shot times; entries are consumed in list order,
     * and each scan stops at the first entry whose time hasn't come.
     */
    private int nextShot = 0;
    /**
     * The same for the configured inputs, but only advanced while no click is pending.
     */
    private int nextInput = 0;

    /**
     * Set by openPreview; its counters drive both the first-frame wait and the per-frame checks.
     */
    @Nullable
    private AbstractDecorationOverlay<?> overlay;
    /**
     * The screen whose frames and ticks are counted; a TITLE input swaps it for the newly opened
     * title screen.
     */
    @Nullable
    private Screen previewScreen;
    /**
     * Non-null from a press until that click has been released and checked; while set, no further
     * input runs.
     */
    @Nullable
    private PendingClick pendingClick;
    /** An overlay-visibility controller that hides the menu bar during the preview. */
    @Nullable
    private String menuBarControllerId;

    /**
     * Distinct render frames of the preview screen since the run began.
     */
    private long framesRendered = 0L;
    /**
     * Starts at Long.MIN_VALUE so no real frame number matches it; startRun resets it to the
     * current frame so the frame under way at the start isn't counted.
     */
    private long lastCountedFrame = Long.MIN_VALUE;
    /**
     * Overlay counter values when the run began; logFrameChecks subtracts them so the loading and
     * first-frame wait don't count.
     */
    private long startUpdates = 0L;
    private long startBackgroundPasses = 0L;
    private long startForegroundPasses = 0L;
    /** Ticks the preview screen has been open during the run - for the FPS value. */
    private int previewScreenTicks = 0;

    private DecorationOverlayPreview(@Nullable DecorationOverlayPreviewConfig config, @Nullable String configError) {
        this.config = config;
        this.configError = configError;
    }

    /** Does nothing unless a preview run was requested. */
    public static void startIfRequested() {
        // Both the request and the settings are read through System::getenv, so they come from
        // environment variables.
        if (!DecorationOverlayPreviewConfig.isRequested(System::getenv)) {
            return;
        }
        if (!OffscreenTestClient.isEnabled()) {
            LOGGER.warn("[FANCYMENU] The decoration overlay preview only runs in off-screen test clients (see TESTING_GUIDELINES.md), so it got skipped.");
            return;
        }
        DecorationOverlayPreview preview;
        try {
            // A malformed setting doesn't stop the run here: the instance is still registered with
            // the error text, and WAIT_FOR_GAME later logs it as a failed setup check and stops
            // the client.
            preview = new DecorationOverlayPreview(DecorationOverlayPreviewConfig.read(System::getenv), null);
        } catch (IllegalArgumentException ex) {
            preview = new DecorationOverlayPreview(null, ex.getMessage());
        }
        LOGGER.info("[FANCYMENU] Decoration overlay preview is active.");
        // From here on the tick and render listeners below drive everything until finish
        // unregisters them.
        EventHandler.INSTANCE.registerListenersOf(preview);
    }

    @EventListener
    public void onClientTickPre(final ClientTickEvent.Pre e) {
        // Any exception from a phase counts as one failure. The run then skips ahead to
        // WRITE_SCREENSHOTS so screenshots already queued still get written and the verdict gets
        // logged. A crash in those last phases ends the run at once, and finish returns early when
        // already DONE.
        try {
            this.tick();
        } catch (Exception ex) {
            LOGGER.error("[CHECK] overlay preview: FAIL the preview crashed", ex);
            this.failures.incrementAndGet();
            if ((this.phase != Phase.WRITE_SCREENSHOTS) && (this.phase != Phase.DONE)) {
                this.setPhase(Phase.WRITE_SCREENSHOTS);
            } else {
                this.finish();
            }
        }
    }

    /** Counts the frames the preview screen renders during the run. */
    @EventListener
    public void onRenderScreenPost(final RenderScreenEvent.Post e) {
        if (this.phase != Phase.RUN) {
            return;
        }
        if (e.getScreen() != this.previewScreen) {
            return;
        }
        // RenderFrameCounter gives one number per rendered frame; comparing it with the last
        // counted one keeps a frame counted once even if this event fires more than once within
        // it.
        long frame = RenderFrameCounter.getFrame();
        if (frame == this.lastCountedFrame) {
            // Already counted this frame.
            return;
        }
        this.lastCountedFrame = frame;
        this.framesRendered++;
    }

    private void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Counted before the switch, so the first tick of a phase sees phaseTicks 1 and each
        // timeout measures ticks spent in the current phase.
        this.phaseTicks++;
        switch (this.phase) {
            case WAIT_FOR_GAME -> {
                // Still loading while a loading overlay is up or no screen has opened; after
                // LOADING_TIMEOUT_TICKS this fails instead of waiting on.
                boolean loading = (minecraft.gui.overlay() != null) || (ScreenUtils.getScreen() == null);
                if (loading && (this.phaseTicks < LOADING_TIMEOUT_TICKS)) {
                    return;
                }
                if (loading) {
                    this.fail("overlay preview setup", "the game didn't finish loading");
                    this.finish();
                    return;
                }
                // Settings errors are only reported now, after loading, so the failure goes
                // through the same check and finish path as any other.
                if (this.config == null) {
                    this.fail("overlay preview setup", String.valueOf(this.configError));
                    this.finish();
                    return;
                }

                Window window = minecraft.getWindow();
                // The window size is set in screen coordinates, which can differ from framebuffer pixels.
                float density = (window.getScreenWidth() > 0) ? ((float) window.getWidth() / (float) window.getScreenWidth()) : 1.0F;
                int framebufferWidth = this.config.guiWidth() * this.config.guiScale();
                int framebufferHeight = this.config.guiHeight() * this.config.guiScale();
                // Example: 480 GUI pixels at scale 4 need 1920 framebuffer pixels; with a
                // framebuffer 1920 wide and a screen width of 960, density is 2 and the window is
                // asked for 960 screen units.
                window.setWindowed(Math.round(framebufferWidth / density), Math.round(framebufferHeight / density));
                this.setPhase(Phase.SIZE_WINDOW);
            }
            case SIZE_WINDOW -> {
                DecorationOverlayPreviewConfig config = this.requireConfig();
                Window window = minecraft.getWindow();
                // Checked in framebuffer pixels, the same product that was requested.
                boolean sized = (window.getWidth() == (config.guiWidth() * config.guiScale()))
                        && (window.getHeight() == (config.guiHeight() * config.guiScale()));
                // A window that never reaches the size still continues after WINDOW_TIMEOUT_TICKS;
                // the mismatch then shows up as a failed preview screen check in startRun.
                if (!sized && (this.phaseTicks < WINDOW_TIMEOUT_TICKS)) {
                    return;
                }
                // openPreview logs its own failure before returning false, so this only ends the
                // run.
                if (!this.openPreview(config)) {
                    this.finish();
                    return;
                }
                this.setPhase(Phase.WAIT_FOR_FIRST_FRAME);
            }
            case WAIT_FOR_FIRST_FRAME -> {
                AbstractDecorationOverlay<?> shown = this.overlay;
                // The run only starts once the overlay has finished at least one foreground pass,
                // which the code takes as the sign that it is drawing on the opened screen.
                if ((shown != null) && (shown._getPassCount(DecorationOverlayPass.FOREGROUND) > 0L)) {
                    this.startRun(minecraft, shown);
                    return;
                }
                if (this.phaseTicks >= START_TIMEOUT_TICKS) {
                    this.fail("overlay preview setup", "the overlay never rendered (screen: " + describeScreen(ScreenUtils.getScreen()) + ")");
                    this.finish();
                }
            }
            case RUN -> this.tickRun(minecraft);
            case WRITE_SCREENSHOTS -> {
                // Waits while screenshots are still queued on the writer thread, for at most
                // WRITE_TIMEOUT_TICKS.
                if ((this.pendingWrites.get() > 0) && (this.phaseTicks < WRITE_TIMEOUT_TICKS)) {
                    return;
                }
                if (this.pendingWrites.get() > 0) {
                    this.fail("screenshots", this.pendingWrites.get() + " screenshots didn't get written in time");
                }
                this.finish();
            }
            // Nothing is left to do in DONE.
            default -> {
            }
        }
    }

    private boolean openPreview(@NotNull DecorationOverlayPreviewConfig config) {
        // The overlay type must name a registered builder; otherwise the failure lists every known
        // identifier.
        AbstractDecorationOverlayBuilder<?> builder = DecorationOverlayRegistry.getByIdentifier(config.overlayType());
        if (builder == null) {
            List<String> known = DecorationOverlayRegistry.getAll().stream().map(AbstractDecorationOverlayBuilder::getIdentifier).toList();
            this.fail("overlay preview setup", "no overlay type '" + config.overlayType() + "', known types: " + known);
            return false;
        }
        try {
            // createDirectories also succeeds when the folder already exists, so repeat runs can
            // share one output folder.
            Files.createDirectories(config.outputDirectory());
        } catch (Exception ex) {
            this.fail("overlay preview setup", "can't create the output folder " + config.outputDirectory() + ": " + ex.getMessage());
            return false;
        }

        // Use the configured seed for the overlay's randomness.
        PixelRandom.setSeedOverride(config.seed());

        // The seed override is already set when the overlay is built, and it stays until finish
        // clears it.
        AbstractDecorationOverlay<?> created = createOverlay(builder, config);
        TitleScreen screen = new TitleScreen();
        Layout layout = Layout.buildForScreen(screen);
        // forcedScale pins the layout to the configured GUI scale, matching the framebuffer size
        // chosen in WAIT_FOR_GAME.
        layout.forcedScale = config.guiScale();
        if (config.backgroundColor() != null) {
            // Put a plain color background behind the overlay.
            ColorMenuBackground background = MenuBackgrounds.COLOR.buildDefaultInstance();
            background.color.set(config.backgroundColor());
            background.showBackground.set(true);
            layout.menuBackgrounds.add(background);
        }
        // The overlay is stored together with its builder, the pairing the layout keeps for its
        // decoration overlays.
        layout.decorationOverlays.add(Pair.of(builder, created));
        LayoutHandler.setPreviewLayout(layout);
        // Hide the menu bar during the preview.
        this.menuBarControllerId = CustomizationOverlay.registerOverlayVisibilityController(shownScreen -> false);
        this.overlay = created;
        this.previewScreen = screen;
        // The preview layout and visibility controller are in place before the screen is set, so
        // the title screen opens with them.
        ScreenUtils.setScreen(screen);
        // Logs the resolved layers name and the raw property map, which records what the overlay
        // was built from.
        this.pass("overlay preview setup", "overlay=" + config.overlayType() + " layers=" + created.getLayers().getName() + " properties=" + config.properties());
        return true;
    }

    @NotNull
    private static AbstractDecorationOverlay<?> createOverlay(@NotNull AbstractDecorationOverlayBuilder<?> builder, @NotNull DecorationOverlayPreviewConfig config) {
        // Builds from the type's default instance serialized into a property container, so every
        // property starts at its default value.
        PropertyContainer serialized = builder._serialize(builder.buildDefaultInstance());
        // Let the properties below overwrite the defaults.
        serialized.setInvulnerableProperties(false);
        // Forces the overlay on; since the configured properties are applied last, a same-key
        // entry there wins over this and over the layers setting.
        serialized.putProperty("show_decoration_overlay", "true");
        if (config.layers() != null) {
            serialized.putProperty("decoration_overlay_layers", config.layers());
        }
        config.properties().forEach(serialized::putProperty);
        // Wrapped in a layout-type set because the builder deserializes from a set and returns a
        // list; the first element is the overlay built from this container.
        PropertyContainerSet set = new PropertyContainerSet("fancymenu_layout");
        set.putContainer(serialized);
        return builder._deserializeAll(set).getFirst();
    }

    private void startRun(@NotNull Minecraft minecraft, @NotNull AbstractDecorationOverlay<?> shown) {
        // Baselines for logFrameChecks, taken at the same moment the frame counters reset, so both
        // sides of each comparison cover the same span.
        this.startUpdates = shown._getUpdateCount();
        this.startBackgroundPasses = shown._getPassCount(DecorationOverlayPass.BACKGROUND);
        this.startForegroundPasses = shown._getPassCount(DecorationOverlayPass.FOREGROUND);
        this.framesRendered = 0L;
        this.lastCountedFrame = RenderFrameCounter.getFrame();
        this.previewScreenTicks = 0;
        this.runTicks = 0;

        Window window = minecraft.getWindow();
        DecorationOverlayPreviewConfig config = this.requireConfig();
        String details = describeScreen(ScreenUtils.getScreen())
                + " gui=" + window.getGuiScaledWidth() + "x" + window.getGuiScaledHeight()
                + " guiScale=" + WindowHandler.getGuiScale()
                + " framebuffer=" + window.getWidth() + "x" + window.getHeight();
        // Passes only when the GUI-scaled size equals the requested one, e.g. a 1920x1080
        // framebuffer at scale 4 gives 480x270.
        if ((window.getGuiScaledWidth() == config.guiWidth()) && (window.getGuiScaledHeight() == config.guiHeight())) {
            this.pass("preview screen", details);
        } else {
            this.fail("preview screen", details + ", but " + config.guiWidth() + "x" + config.guiHeight() + " GUI pixels were asked for");
        }
        // Each phase change resets phaseTicks.
        this.setPhase(Phase.RUN);
    }

    private void tickRun(@NotNull Minecraft minecraft) {
        DecorationOverlayPreviewConfig config = this.requireConfig();
        // Incremented first, so the first run tick is at 0.05 s and an input at 0 s runs on it.
        this.runTicks++;
        // Ticks spent on any other screen, such as one opened by a click, are left out of the FPS
        // time.
        if (ScreenUtils.getScreen() == this.previewScreen) {
            this.previewScreenTicks++;
        }
        float elapsed = this.runTicks / (float) TICKS_PER_SECOND;

        // The pending click is advanced before new inputs, so a click checked on this tick lets
        // the next input run in the same tick.
        if (this.pendingClick != null) {
            this.tickClick(minecraft);
        }

        List<DecorationOverlayPreviewConfig.Input> inputs = config.inputs();
        // A pending click holds further inputs back until it has been checked.
        while ((this.pendingClick == null) && (this.nextInput < inputs.size()) && (inputs.get(this.nextInput).seconds() <= elapsed + 0.0001F)) {
            // The small epsilon keeps float rounding from delaying an entry by a tick, e.g. 0.15 s
            // compared with 3 ticks divided by 20.
            this.runInput(minecraft, inputs.get(this.nextInput++));
        }

        List<Float> shots = config.shotSeconds();
        // Shots don't wait for a pending click, so a shot can capture the state between press and
        // release.
        while ((this.nextShot < shots.size()) && (shots.get(this.nextShot).floatValue() <= elapsed + 0.0001F)) {
            this.takeScreenshot(minecraft, config, shots.get(this.nextShot++).floatValue());
        }

        // The run ends only when every shot and input has been consumed and no click is awaiting
        // its check; the frame checks are logged once, here.
        if ((this.nextShot >= shots.size()) && (this.nextInput >= inputs.size()) && (this.pendingClick == null)) {
            this.logFrameChecks();
            this.setPhase(Phase.WRITE_SCREENSHOTS);
        }
    }

    private void runInput(@NotNull Minecraft minecraft, @NotNull DecorationOverlayPreviewConfig.Input input) {
        switch (input.action()) {
            case MOVE -> {
                // Moving the pointer isn't a check, so it is only logged.
                this.movePointer(minecraft, input.x(), input.y());
                LOGGER.info("[FANCYMENU] Overlay preview moved the pointer to {},{} at {}s.", input.x(), input.y(), input.seconds());
            }
            // A plain click expects no screen change, so its check passes whatever it hits and
            // only records the result.
            case CLICK -> this.pressAt(minecraft, input.x(), input.y(), "click at " + formatPosition(input.x(), input.y()), false);
            case CLICK_WIDGET -> {
                // Looked up on the current screen, which may differ from previewScreen after
                // earlier clicks.
                AbstractWidget widget = findWidget(ScreenUtils.getScreen(), input.argument());
                if (widget == null) {
                    this.fail("click_widget " + input.argument(), "no widget with that identifier or label on " + describeScreen(ScreenUtils.getScreen()) + ", widgets: " + describeWidgets(ScreenUtils.getScreen()));
                    return;
                }
                // Click the widget's center.
                float x = widget.getX() + (widget.getWidth() / 2.0F);
                float y = widget.getY() + (widget.getHeight() / 2.0F);
                // A widget click expects to open another screen, and its check fails when the
                // screen stays the same.
                this.pressAt(minecraft, x, y, "click_widget " + input.argument(), true);
            }
            case TITLE -> {
                // A fresh title screen becomes the counted preview screen, so frame and tick
                // counting follow it.
                TitleScreen screen = new TitleScreen();
                this.previewScreen = screen;
                ScreenUtils.setScreen(screen);
                LOGGER.info("[FANCYMENU] Overlay preview opened the title screen again at {}s.", input.seconds());
            }
            case SET -> this.setProperty(input.argument());
        }
    }

    private void setProperty(@NotNull String assignment) {
        // Splits at the first '=' and trims both sides, so "a = 2" gives key "a" and value "2".
        String key = assignment.substring(0, assignment.indexOf('=')).trim();
        String value = assignment.substring(assignment.indexOf('=') + 1).trim();
        AbstractDecorationOverlay<?> shown = this.overlay;
        Property<?> property = (shown != null) ? shown.getProperty(key) : null;
        if (property == null) {
            this.fail("set " + assignment, "the overlay has no property '" + key + "'");
            return;
        }
        // The value goes through the property's own deserializer via a one-entry container, so it
        // is parsed like a stored layout value.
        PropertyContainer container = new PropertyContainer("decoration_overlay");
        container.putProperty(key, value);
        property.deserialize(container);
        // The pass line shows the parsed value read back from the property.
        this.pass("set " + assignment, key + " is " + property.get());
    }

    private void movePointer(@NotNull Minecraft minecraft, float guiX, float guiY) {
        Window window = minecraft.getWindow();
        // GUI pixels to the screen coordinates the mouse handler works in.
        double x = ((guiX + 0.5) * window.getScreenWidth()) / window.getGuiScaledWidth();
        double y = ((guiY + 0.5) * window.getScreenHeight()) / window.getGuiScaledHeight();
        // Moved twice, so the handler's last known position is the target as well.
        AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) minecraft.mouseHandler;
        mouse.invoke_onMove_FancyMenu(window.handle(), x, y);
        mouse.invoke_onMove_FancyMenu(window.handle(), x, y);
    }

    private void pressAt(@NotNull Minecraft minecraft, float guiX, float guiY, @NotNull String checkName, boolean expectScreenChange) {
        this.movePointer(minecraft, guiX, guiY);
        Screen screen = ScreenUtils.getScreen();
        // Looked up before pressing, at the same pixel centre movePointer aimed at, so the label
        // shows what was under the pointer even if the click changes the screen.
        AbstractWidget target = findWidgetAt(screen, guiX + 0.5, guiY + 0.5);
        ((AccessorMixinMouseHandler) minecraft.mouseHandler).invoke_onButton_FancyMenu(minecraft.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        // Only the press is sent here; tickClick sends the release later and compares screenBefore
        // with the screen after it.
        this.pendingClick = new PendingClick(checkName, screen, (target != null) ? target.getMessage().getString() : null, expectScreenChange);
    }

    private void tickClick(@NotNull Minecraft minecraft) {
        PendingClick click = this.pendingClick;
        if (click == null) {
            return;
        }
        // Counts run ticks since the press: the release goes out on tick 2 and the result is
        // checked on tick 4, two ticks after the release.
        click.ticks++;
        if (click.ticks == CLICK_STEP_TICKS) {
            ((AccessorMixinMouseHandler) minecraft.mouseHandler).invoke_onButton_FancyMenu(minecraft.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
            return;
        }
        if (click.ticks < (CLICK_STEP_TICKS + CLICK_STEP_TICKS)) {
            return;
        }
        // Released and given a few ticks to take effect - now check what it did.
        this.pendingClick = null;
        Screen after = ScreenUtils.getScreen();
        String widget = (click.widgetLabel != null) ? ("'" + click.widgetLabel + "'") : "no widget";
        String result = (after != click.screenBefore) ? ("opened " + describeScreen(after)) : ("the screen stayed " + describeScreen(after));
        // Only clicks that expect a screen change can fail here; any other click passes whether or
        // not the screen changed.
        if (click.expectScreenChange && (after == click.screenBefore)) {
            this.fail(click.name, widget + " under the pointer, but " + result + ", so the click didn't reach it (or it doesn't open a screen)");
        } else {
            this.pass(click.name, widget + " under the pointer, " + result);
        }
    }

    private void takeScreenshot(@NotNull Minecraft minecraft, @NotNull DecorationOverlayPreviewConfig config, float seconds) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        // Scale down by the GUI scale, unless full-resolution shots were asked for.
        double guiScale = WindowHandler.getGuiScale();
        // Example: guiScale 3 on a 1920x1080 target divides evenly, so the shot is 640x360 and one
        // image pixel is one GUI pixel; a fractional scale such as 2.5 keeps factor 1.
        int factor = (!config.fullResolutionShots() && (guiScale == Math.rint(guiScale))) ? (int) guiScale : 1;
        // Don't scale down when the factor doesn't divide the framebuffer size.
        if ((factor < 1) || ((target.width % factor) != 0) || ((target.height % factor) != 0)) {
            factor = 1;
        }
        String checkName = String.format(Locale.ROOT, "screenshot %.2fs", seconds);
        // Seconds are zero-padded to six characters with two decimals, so 1.5 s becomes
        // prefix_001.50s.png and the files sort by time.
        Path file = config.outputDirectory().resolve(String.format(Locale.ROOT, "%s_%06.2fs.png", config.namePrefix(), seconds));
        AbstractDecorationOverlay<?> shown = this.overlay;
        // The quad count is only read from pixel overlays; for other overlay types it is left out.
        String quads = (shown instanceof PixelDecorationOverlay<?> pixelOverlay) ? (" quads/frame=" + pixelOverlay.getLastFrameQuadCount()) : "";
        String details = " " + (target.width / factor) + "x" + (target.height / factor)
                + " screen=" + describeScreen(ScreenUtils.getScreen())
                + quads + " textures=" + PixelTextures.getLiveTextureCount();

        // Incremented on the main thread before the capture is requested, so WRITE_SCREENSHOTS
        // can't see zero while a write is still to come.
        this.pendingWrites.incrementAndGet();
        // The writer takes the image and closes it once it's written.
        Screenshot.takeScreenshot(target, factor, image -> this.writer.execute(() -> this.writeScreenshot(image, file, checkName, details)));
    }

    private void writeScreenshot(@NotNull NativeImage image, @NotNull Path file, @NotNull String checkName, @NotNull String details) {
        // try-with-resources closes the image on success and on failure alike.
        try (image) {
            image.writeToFile(file);
            this.pass(checkName, file + details);
        } catch (Exception ex) {
            this.fail(checkName, "can't write " + file + ": " + ex.getMessage());
        } finally {
            // Decremented in finally, so a failed write still lets the final phase stop waiting.
            this.pendingWrites.decrementAndGet();
        }
    }

    private void logFrameChecks() {
        AbstractDecorationOverlay<?> shown = this.overlay;
        if (shown == null) {
            return;
        }
        // Differences from the startRun baselines, so only the run's own updates and passes are
        // compared.
        long updates = shown._getUpdateCount() - this.startUpdates;
        long backgroundPasses = shown._getPassCount(DecorationOverlayPass.BACKGROUND) - this.startBackgroundPasses;
        long foregroundPasses = shown._getPassCount(DecorationOverlayPass.FOREGROUND) - this.startForegroundPasses;
        // FPS uses ticks on the preview screen, e.g. 120 frames over 40 ticks (2 s) gives 60.0;
        // zero ticks report 0.0.
        float seconds = this.previewScreenTicks / (float) TICKS_PER_SECOND;
        String counts = "updates=" + updates + " frames=" + this.framesRendered + " backgroundPasses=" + backgroundPasses + " foregroundPasses=" + foregroundPasses
                + String.format(Locale.ROOT, " fps=%.1f", (seconds > 0.0F) ? (this.framesRendered / seconds) : 0.0F);
        // A difference of one is tolerated.
        if (Math.abs(updates - this.framesRendered) <= 1L) {
            this.pass("update once per frame", counts);
        } else {
            this.fail("update once per frame", counts);
        }
        // Background and foreground passes are compared with each other, with the same tolerance
        // of one.
        if (Math.abs(backgroundPasses - foregroundPasses) <= 1L) {
            this.pass("background and foreground pass per frame", counts);
        } else {
            this.fail("background and foreground pass per frame", counts);
        }
    }

    private void finish() {
        // Guarded so a second call, e.g. from the crash handler, changes nothing and logs no
        // second verdict.
        if (this.phase == Phase.DONE) {
            return;
        }
        this.phase = Phase.DONE;
        // Undoes what openPreview set up: the preview layout, the seed override and the menu-bar
        // controller.
        LayoutHandler.setPreviewLayout(null);
        PixelRandom.setSeedOverride(null);
        if (this.menuBarControllerId != null) {
            CustomizationOverlay.unregisterOverlayVisibilityController(this.menuBarControllerId);
        }
        // shutdown accepts no new tasks but still runs the ones already queued.
        this.writer.shutdown();
        EventHandler.INSTANCE.unregisterListenersOf(this);
        int failed = this.failures.get();
        if (failed == 0) {
            LOGGER.info("[CHECK] overlay preview finished: PASS");
        } else {
            LOGGER.info("[CHECK] overlay preview finished: FAIL {} failed checks", failed);
        }
        // Stopping the client comes last, after the verdict line is logged.
        Minecraft.getInstance().stop();
    }

    /**
     * Every phase change except the one to DONE goes through here, so each phase's timeout counts
     * from its own start.
     */
    private void setPhase(@NotNull Phase phase) {
        this.phase = phase;
        this.phaseTicks = 0;
    }

    @NotNull
    private DecorationOverlayPreviewConfig requireConfig() {
        if (this.config == null) {
            throw new IllegalStateException("The preview has no settings");
        }
        return this.config;
    }

    private void pass(@NotNull String name, @NotNull String details) {
        LOGGER.info("[CHECK] {}: PASS {}", name, details);
    }

    /**
     * Can run on the writer thread, hence the atomic counter.
     */
    private void fail(@NotNull String name, @NotNull String details) {
        this.failures.incrementAndGet();
        LOGGER.info("[CHECK] {}: FAIL {}", name, details);
    }

    @Nullable
    private static AbstractWidget findWidget(@Nullable Screen screen, @NotNull String identifierOrLabel) {
        if (screen == null) {
            return null;
        }
        // First by identifier in the screen's customization layer.
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);
        if (layer != null) {
            for (WidgetMeta meta : layer.cachedScreenWidgetMetas) {
                if (identifierOrLabel.equals(meta.getIdentifier()) && meta.getWidget().visible) {
                    return meta.getWidget();
                }
            }
        }
        // Then the screen's own widgets, by identifier or label.
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget) || !widget.visible) {
                continue;
            }
            String identifier = (widget instanceof UniqueWidget uniqueWidget) ? uniqueWidget.getWidgetIdentifierFancyMenu() : null;
            // Identifiers match exactly and labels ignore case; the first match in children order
            // wins.
            if (identifierOrLabel.equals(identifier) || identifierOrLabel.equalsIgnoreCase(widget.getMessage().getString())) {
                return widget;
            }
        }
        return null;
    }

    @NotNull
    private static List<String> describeWidgets(@Nullable Screen screen) {
        List<String> widgets = new ArrayList<>();
        if (screen == null) {
            return widgets;
        }
        // Lists only the customization layer's widgets, each as its identifier and quoted label,
        // for the failure message.
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);
        if (layer != null) {
            for (WidgetMeta meta : layer.cachedScreenWidgetMetas) {
                widgets.add(meta.getIdentifier() + " '" + meta.getWidget().getMessage().getString() + "'");
            }
        }
        return widgets;
    }

    @Nullable
    private static AbstractWidget findWidgetAt(@Nullable Screen screen, double x, double y) {
        if (screen == null) {
            return null;
        }
        for (GuiEventListener child : screen.children()) {
            // Only visible, active widgets under the point count; the first one in children order
            // wins.
            if ((child instanceof AbstractWidget widget) && widget.visible && widget.active && widget.isMouseOver(x, y)) {
                return widget;
            }
        }
        return null;
    }

    @NotNull
    private static String describeScreen(@Nullable Screen screen) {
        return (screen != null) ? screen.getClass().getSimpleName() : "no screen";
    }

    @NotNull
    private static String formatPosition(float x, float y) {
        return String.format(Locale.ROOT, "%.0f,%.0f", x, y);
    }

    /**
     * Run in this order; a setup failure jumps straight to DONE through finish.
     */
    private enum Phase {
        WAIT_FOR_GAME,
        SIZE_WINDOW,
        WAIT_FOR_FIRST_FRAME,
        RUN,
        WRITE_SCREENSHOTS,
        DONE
    }

    /**
     * State of one click between its press and its check, advanced by tickClick once per run tick.
     */
    private static final class PendingClick {

        @NotNull
        private final String name;
        /**
         * Null when no screen was open at press time.
         */
        @Nullable
        private final Screen screenBefore;
        /**
         * Label of the widget under the pointer at press time, or null when there was none; only
         * used in the log line.
         */
        @Nullable
        private final String widgetLabel;
        private final boolean expectScreenChange;
        /**
         * Run ticks since the press.
         */
        private int ticks = 0;

        private PendingClick(@NotNull String name, @Nullable Screen screenBefore, @Nullable String widgetLabel, boolean expectScreenChange) {
            this.name = name;
            this.screenBefore = screenBefore;
            this.widgetLabel = widgetLabel;
            this.expectScreenChange = expectScreenChange;
        }

    }

}
