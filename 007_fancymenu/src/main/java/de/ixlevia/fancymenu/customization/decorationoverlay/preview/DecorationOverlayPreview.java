package de.ixlevia.fancymenu.customization.decorationoverlay.preview;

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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives the off-screen visual test of the decoration overlays: It builds the preview layout
 * (optional color background plus the decoration overlay), sizes the off-screen window and the GUI
 * scale, presses input at scripted times, and grabs the game's own framebuffer as PNG screenshots.
 * Everything it checks or writes is logged with a {@code [CHECK] ...: PASS/FAIL ...} line.
 *
 * It is configured through environment variables, see {@link DecorationOverlayPreviewConfig}.
 *
 * While armed, it also installs a visibility controller for the menu bar overlay, so it never shows
 * up in the preview screenshots.
 */
public final class DecorationOverlayPreview {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The game's tick rate — run and shot times are configured in seconds. */
    private static final int TICKS_PER_SECOND = 20;

    /** Give up waiting for the game to finish loading after this many ticks. */
    private static final int LOADING_TIMEOUT_TICKS = 180 * TICKS_PER_SECOND;
    /** Give up waiting for the window resize after this many ticks. */
    private static final int WINDOW_TIMEOUT_TICKS = 2 * TICKS_PER_SECOND;
    /** Give up waiting for the overlay to render the first frame after this many ticks. */
    private static final int START_TIMEOUT_TICKS = 30 * TICKS_PER_SECOND;
    /** Give up waiting for the screenshots to get written after this many ticks. */
    private static final int WRITE_TIMEOUT_TICKS = 30 * TICKS_PER_SECOND;

    /** Ticks between pressing and releasing the mouse button. */
    private static final int CLICK_STEP_TICKS = 2;

    /**
     * Exactly one of config and configError is set.
     */
    @Nullable
    private final DecorationOverlayPreviewConfig config;
    @Nullable
    private final String configError;

    /** Writes the PNGs off the render thread — the pixels get copied on the render thread first. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FancyMenu Overlay Preview Writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Screenshots queued but not yet written, or whose writing has not yet failed.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger();
    /**
     * Atomic because the writer thread reports its checks through pass and fail.
     */
    private final AtomicInteger failures = new AtomicInteger();

    @NotNull
    private Phase phase = Phase.WAIT_FOR_GAME;
    /** Ticks spent in the current phase — for the timeouts. */
    private int phaseTicks = 0;
    /** Ticks since the run started — drives the timed inputs and screenshots. */
    private int runTicks = 0;
    /**
     * Indices of the next due shot and input in the config lists; each entry gets used once.
     */
    private int nextShot = 0;
    private int nextInput = 0;

    @Nullable
    private AbstractDecorationOverlay<?> overlay;
    @Nullable
    private class_437 previewScreen;
    @Nullable
    private PendingClick pendingClick;
    @Nullable
    private String menuBarControllerId;

    /** The render frames in which the preview screen got rendered during the run. */
    private long framesRendered = 0;
    /**
     * A sentinel no real frame number matches.
     */
    private long lastCountedFrame = Long.MIN_VALUE;
    private long startUpdates = 0;
    private long startBackgroundPasses = 0;
    private long startForegroundPasses = 0;
    /** Ticks spent on the preview screen — the fps estimate uses this. */
    private int previewScreenTicks = 0;

    private DecorationOverlayPreview(@Nullable DecorationOverlayPreviewConfig config, @Nullable String configError) {
        this.config = config;
        this.configError = configError;
    }

    /**
     * Registers the preview when it was requested through the launch environment. Does nothing
     * (without even logging) on normal launches.
     */
    public static void startIfRequested() {
        if (!DecorationOverlayPreviewConfig.isRequested(System::getenv)) return;
        if (!OffscreenTestClient.isEnabled()) {
            LOGGER.warn("[FANCYMENU] The decoration overlay preview only runs in off-screen test clients (see TESTING_GUIDELINES.md), so it got skipped.");
            return;
        }
        DecorationOverlayPreview preview;
        try {
            // A bad configuration doesn't stop the preview from registering. Its message is
            // reported as a failed setup check once the game has loaded, and then the preview
            // finishes.
            preview = new DecorationOverlayPreview(DecorationOverlayPreviewConfig.read(System::getenv), null);
        } catch (IllegalArgumentException ex) {
            preview = new DecorationOverlayPreview(null, ex.getMessage());
        }
        LOGGER.info("[FANCYMENU] Decoration overlay preview is active.");
        EventHandler.INSTANCE.registerListenersOf(preview);
    }

    @EventListener
    public void onClientTickPre(ClientTickEvent.Pre e) {
        try {
            this.tick();
        } catch (Exception ex) {
            LOGGER.error("[CHECK] overlay preview: FAIL the preview crashed", ex);
            this.failures.incrementAndGet();
            // A crash before the writing phase still waits for screenshots already queued. A crash
            // while writing or done finishes right away, and finish returns early when the phase
            // is already DONE.
            if ((this.phase == Phase.WRITE_SCREENSHOTS) || (this.phase == Phase.DONE)) {
                this.finish();
            } else {
                this.setPhase(Phase.WRITE_SCREENSHOTS);
            }
        }
    }

    @EventListener
    public void onRenderScreenPost(RenderScreenEvent.Post e) {
        // Counts only during the run and only for the current preview screen. A render frame is
        // counted once even if this event fires several times within it.
        if ((this.phase != Phase.RUN) || (e.getScreen() != this.previewScreen)) return;
        long frame = RenderFrameCounter.getFrame();
        if (frame == this.lastCountedFrame) return;
        this.lastCountedFrame = frame;
        this.framesRendered++;
    }

    private void tick() {
        class_310 mc = class_310.method_1551();
        this.phaseTicks++;
        switch (this.phase) {

            case WAIT_FOR_GAME -> {
                // Counts as loading while method_18506 returns something or no screen is open yet.
                boolean loading = (mc.method_18506() != null) || (ScreenUtils.getScreen() == null);
                if (loading && (this.phaseTicks < LOADING_TIMEOUT_TICKS)) return;
                if (loading) {
                    this.fail("overlay preview setup", "the game didn't finish loading");
                    this.finish();
                    return;
                }
                DecorationOverlayPreviewConfig config = this.config;
                if (config == null) {
                    // String.valueOf also covers an exception without a message.
                    this.fail("overlay preview setup", String.valueOf(this.configError));
                    this.finish();
                    return;
                }
                // Resize the off-screen window so the framebuffer gets the requested GUI size times
                // the GUI scale, corrected for the window's pixel density.
                class_1041 window = mc.method_22683();
                // Framebuffer pixels per window unit, or 1 while the window width is still 0. With
                // a 480x270 GUI at scale 2 the framebuffer must be 960x540; at a density of 2 the
                // window gets asked for 480x270.
                float density = (window.method_4480() > 0) ? ((float) window.method_4489() / (float) window.method_4480()) : 1.0F;
                int framebufferWidth = config.guiWidth() * config.guiScale();
                int framebufferHeight = config.guiHeight() * config.guiScale();
                window.method_36813(Math.round(framebufferWidth / density), Math.round(framebufferHeight / density));
                this.setPhase(Phase.SIZE_WINDOW);
            }

            case SIZE_WINDOW -> {
                DecorationOverlayPreviewConfig config = this.requireConfig();
                class_1041 window = mc.method_22683();
                // Compares the framebuffer, not the window, against the GUI size times the scale.
                // After the timeout the run goes on anyway, and startRun logs a failed check if
                // the GUI size ended up wrong.
                boolean sized = (window.method_4489() == (config.guiWidth() * config.guiScale()))
                        && (window.method_4506() == (config.guiHeight() * config.guiScale()));
                if (!sized && (this.phaseTicks < WINDOW_TIMEOUT_TICKS)) return;
                if (!this.openPreview(config)) {
                    this.finish();
                    return;
                }
                this.setPhase(Phase.WAIT_FOR_FIRST_FRAME);
            }

            case WAIT_FOR_FIRST_FRAME -> {
                AbstractDecorationOverlay<?> overlay = this.overlay;
                // The first foreground pass shows that the overlay has rendered on the preview
                // screen.
                if ((overlay != null) && (overlay._getPassCount(DecorationOverlayPass.FOREGROUND) > 0L)) {
                    this.startRun(mc, overlay);
                    return;
                }
                if (this.phaseTicks >= START_TIMEOUT_TICKS) {
                    this.fail("overlay preview setup", "the overlay never rendered (screen: " + describeScreen(ScreenUtils.getScreen()) + ")");
                    this.finish();
                }
            }

            case RUN -> this.tickRun(mc);

            case WRITE_SCREENSHOTS -> {
                // Wait for the writer thread, but not forever.
                if ((this.pendingWrites.get() > 0) && (this.phaseTicks < WRITE_TIMEOUT_TICKS)) return;
                if (this.pendingWrites.get() > 0) {
                    this.fail("screenshots", this.pendingWrites.get() + " screenshots didn't get written in time");
                }
                this.finish();
            }

            case DONE -> {
            }

        }
    }

    /** Builds the preview layout around the decoration overlay and opens it. */
    private boolean openPreview(@NotNull DecorationOverlayPreviewConfig config) {
        AbstractDecorationOverlayBuilder<?> builder = DecorationOverlayRegistry.getByIdentifier(config.overlayType());
        if (builder == null) {
            List<String> known = DecorationOverlayRegistry.getAll().stream().map(AbstractDecorationOverlayBuilder::getIdentifier).toList();
            this.fail("overlay preview setup", "no overlay type '" + config.overlayType() + "', known types: " + known);
            return false;
        }
        try {
            Files.createDirectories(config.outputDirectory());
        } catch (Exception ex) {
            this.fail("overlay preview setup", "can't create the output folder " + config.outputDirectory() + ": " + ex.getMessage());
            return false;
        }
        // A fixed seed so the pixel effects look the same on every run.
        PixelRandom.setSeedOverride(config.seed());
        AbstractDecorationOverlay<?> overlay = createOverlay(builder, config);
        // Build a layout for a fresh title screen with the overlay in it and set it as preview layout.
        class_442 screen = new class_442();
        Layout layout = Layout.buildForScreen(screen);
        layout.forcedScale = config.guiScale();
        if (config.backgroundColor() != null) {
            // An optional solid color background below the overlay.
            ColorMenuBackground background = MenuBackgrounds.COLOR.buildDefaultInstance();
            background.color.set(config.backgroundColor());
            background.showBackground.set(true);
            layout.menuBackgrounds.add(background);
        }
        layout.decorationOverlays.add(Pair.of(builder, overlay));
        LayoutHandler.setPreviewLayout(layout);
        // The controller hides the menu bar on every screen; finish unregisters it by this id.
        this.menuBarControllerId = CustomizationOverlay.registerOverlayVisibilityController(screen2 -> false);
        this.overlay = overlay;
        this.previewScreen = screen;
        // The overlay and screen are stored before the screen opens, so the first-frame check and
        // the frame counter can match them.
        ScreenUtils.setScreen(screen);
        this.pass("overlay preview setup", "overlay=" + config.overlayType()
                + " layers=" + overlay.getLayers().getName()
                + " properties=" + config.properties());
        return true;
    }

    /**
     * Builds the overlay from its settings through the builder's own serialize/deserialize round
     * trip.
     */
    @NotNull
    private static AbstractDecorationOverlay<?> createOverlay(@NotNull AbstractDecorationOverlayBuilder<?> builder, @NotNull DecorationOverlayPreviewConfig config) {
        PropertyContainer serialized = builder._serialize(builder.buildDefaultInstance());
        // Allow overwriting the serialized defaults.
        serialized.setInvulnerableProperties(false);
        serialized.putProperty("show_decoration_overlay", "true");
        if (config.layers() != null) serialized.putProperty("decoration_overlay_layers", config.layers());
        // Configured properties override the defaults.
        config.properties().forEach(serialized::putProperty);
        PropertyContainerSet set = new PropertyContainerSet("fancymenu_layout");
        set.putContainer(serialized);
        // The set holds only this one container, so the first deserialized overlay is the one
        // built from it.
        return builder._deserializeAll(set).get(0);
    }

    private void startRun(@NotNull class_310 mc, @NotNull AbstractDecorationOverlay<?> overlay) {
        this.startUpdates = overlay._getUpdateCount();
        this.startBackgroundPasses = overlay._getPassCount(DecorationOverlayPass.BACKGROUND);
        this.startForegroundPasses = overlay._getPassCount(DecorationOverlayPass.FOREGROUND);
        this.framesRendered = 0;
        // Starts at the current frame, so the frame already in progress isn't counted.
        this.lastCountedFrame = RenderFrameCounter.getFrame();
        this.previewScreenTicks = 0;
        this.runTicks = 0;
        class_1041 window = mc.method_22683();
        DecorationOverlayPreviewConfig config = this.requireConfig();
        String details = describeScreen(ScreenUtils.getScreen())
                + " gui=" + window.method_4486() + "x" + window.method_4502()
                + " guiScale=" + window.method_4495()
                + " framebuffer=" + window.method_4489() + "x" + window.method_4506();
        // Check that the screen got the requested GUI size.
        if ((window.method_4486() == config.guiWidth()) && (window.method_4502() == config.guiHeight())) {
            this.pass("preview screen", details);
        } else {
            this.fail("preview screen", details + ", but " + config.guiWidth() + "x" + config.guiHeight() + " GUI pixels were asked for");
        }
        this.setPhase(Phase.RUN);
    }

    private void tickRun(@NotNull class_310 mc) {
        DecorationOverlayPreviewConfig config = this.requireConfig();
        this.runTicks++;
        // Ticks on other screens, for example after a click_widget opened one, don't count toward
        // the fps time.
        if (ScreenUtils.getScreen() == this.previewScreen) this.previewScreenTicks++;
        float seconds = (float) this.runTicks / (float) TICKS_PER_SECOND;
        // A click in progress always completes before further inputs run.
        if (this.pendingClick != null) this.tickClick(mc);
        // Inputs due by now run before the screenshots due by now.
        List<DecorationOverlayPreviewConfig.Input> inputs = config.inputs();
        // Inputs run in list order, and only once every earlier one has run. A started click stops
        // the loop, so later inputs wait until it has been checked. The 0.0001 margin lets a
        // configured time like 0.15 match the computed tick time 3 / 20 despite float rounding.
        while ((this.pendingClick == null) && (this.nextInput < inputs.size()) && (inputs.get(this.nextInput).seconds() <= seconds + 0.0001F)) {
            this.runInput(mc, inputs.get(this.nextInput++));
        }
        List<Float> shots = config.shotSeconds();
        // Screenshots don't wait for a pending click, so a shot can land between press and
        // release.
        while ((this.nextShot < shots.size()) && (shots.get(this.nextShot) <= seconds + 0.0001F)) {
            this.takeScreenshot(mc, config, shots.get(this.nextShot++));
        }
        // The run ends only when every shot and input is done and no click is pending.
        if ((this.nextShot >= shots.size()) && (this.nextInput >= inputs.size()) && (this.pendingClick == null)) {
            this.logFrameChecks();
            this.setPhase(Phase.WRITE_SCREENSHOTS);
        }
    }

    private void runInput(@NotNull class_310 mc, @NotNull DecorationOverlayPreviewConfig.Input input) {
        switch (input.action()) {
            case MOVE -> {
                this.movePointer(mc, input.x(), input.y());
                LOGGER.info("[FANCYMENU] Overlay preview moved the pointer to {},{} at {}s.", input.x(), input.y(), input.seconds());
            }
            case CLICK -> this.pressAt(mc, input.x(), input.y(), "click at " + formatPosition(input.x(), input.y()), false);
            case CLICK_WIDGET -> {
                class_339 widget = findWidget(ScreenUtils.getScreen(), input.argument());
                if (widget == null) {
                    this.fail("click_widget " + input.argument(), "no widget with that identifier or label on " + describeScreen(ScreenUtils.getScreen()) + ", widgets: " + describeWidgets(ScreenUtils.getScreen()));
                    return;
                }
                // Clicks the widget's center, its position plus half its size.
                float x = (float) widget.field_22760 + ((float) widget.method_25368() / 2.0F);
                float y = (float) widget.field_22761 + ((float) widget.method_25364() / 2.0F);
                this.pressAt(mc, x, y, "click_widget " + input.argument(), true);
            }
            case TITLE -> {
                // A fresh title screen becomes the new preview screen, so frames and fps follow it
                // from here on.
                class_437 previewScreen = new class_442();
                this.previewScreen = previewScreen;
                ScreenUtils.setScreen(previewScreen);
                LOGGER.info("[FANCYMENU] Overlay preview opened the title screen again at {}s.", input.seconds());
            }
            case SET -> this.setProperty(input.argument());
        }
    }

    /**
     * Sets one property of the shown overlay from a {@code key=value} assignment by deserializing
     * the value into it.
     */
    private void setProperty(@NotNull String assignment) {
        // Splits at the first '=', so the value may contain '=' itself.
        String key = assignment.substring(0, assignment.indexOf('=')).trim();
        String value = assignment.substring(assignment.indexOf('=') + 1).trim();
        AbstractDecorationOverlay<?> overlay = this.overlay;
        Property<?> property = (overlay != null) ? overlay.getProperty(key) : null;
        if (property == null) {
            this.fail("set " + assignment, "the overlay has no property '" + key + "'");
            return;
        }
        // The value goes through the property's own deserializer, the same way it would be read
        // from a layout.
        PropertyContainer container = new PropertyContainer("decoration_overlay");
        container.putProperty(key, value);
        property.deserialize(container);
        this.pass("set " + assignment, key + " is " + property.get());
    }

    /**
     * Moves the pointer to the center of the given GUI pixel through Minecraft's mouse handler.
     */
    private void movePointer(@NotNull class_310 mc, float guiX, float guiY) {
        class_1041 window = mc.method_22683();
        // Center of the GUI pixel in window coordinates.
        double x = (((double) guiX + 0.5D) * (double) window.method_4480()) / (double) window.method_4486();
        double y = (((double) guiY + 0.5D) * (double) window.method_4507()) / (double) window.method_4502();
        AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) mc.field_1729;
        mouse.invoke_onMove_FancyMenu(window.method_4490(), x, y);
        // The same position is sent twice, so the second event carries no movement relative to the
        // first and the handler ends on exactly this position.
        mouse.invoke_onMove_FancyMenu(window.method_4490(), x, y);
    }

    /**
     * Presses the left mouse button at the given GUI position and releases it
     * {@link #CLICK_STEP_TICKS} ticks later; the result gets checked after as many ticks again.
     */
    private void pressAt(@NotNull class_310 mc, float guiX, float guiY, @NotNull String checkName, boolean expectScreenChange) {
        this.movePointer(mc, guiX, guiY);
        class_437 screen = ScreenUtils.getScreen();
        // The widget under the pointer, for the log.
        class_339 target = findWidgetAt(screen, (double) guiX + 0.5D, (double) guiY + 0.5D);
        ((AccessorMixinMouseHandler) mc.field_1729).invoke_onPress_FancyMenu(mc.method_22683().method_4490(), 0, 1, 0);
        // The screen before the press is kept, so the check can tell whether the click opened
        // another screen.
        this.pendingClick = new PendingClick(checkName, screen, (target != null) ? target.method_25369().getString() : null, expectScreenChange);
    }

    private void tickClick(@NotNull class_310 mc) {
        PendingClick click = this.pendingClick;
        if (click == null) return;
        click.ticks++;
        // The press happened in runInput; tickClick first runs on the next run tick. It releases
        // at tick 2 and checks at tick 4, so the result is read four run ticks after the press.
        if (click.ticks == CLICK_STEP_TICKS) {
            // Release the button.
            ((AccessorMixinMouseHandler) mc.field_1729).invoke_onPress_FancyMenu(mc.method_22683().method_4490(), 0, 0, 0);
            return;
        }
        if (click.ticks < (CLICK_STEP_TICKS * 2)) return;
        this.pendingClick = null;
        class_437 after = ScreenUtils.getScreen();
        String widget = (click.widgetLabel != null) ? ("'" + click.widgetLabel + "'") : "no widget";
        String result = (after != click.screenBefore) ? ("opened " + describeScreen(after)) : ("the screen stayed " + describeScreen(after));
        // A plain CLICK never expects a screen change, so it always passes and only logs what
        // happened.
        if (click.expectScreenChange && (after == click.screenBefore)) {
            this.fail(click.name, widget + " under the pointer, but " + result + ", so the click didn't reach it (or it doesn't open a screen)");
        } else {
            this.pass(click.name, widget + " under the pointer, " + result);
        }
    }

    private void takeScreenshot(@NotNull class_310 mc, @NotNull DecorationOverlayPreviewConfig config, float seconds) {
        class_276 framebuffer = mc.method_1522();
        // Downscale by the integer GUI scale so each GUI pixel ends up as one image pixel, unless
        // full-resolution shots were asked for or the framebuffer doesn't divide evenly.
        class_1041 window = mc.method_22683();
        double guiScale = (double) window.method_4495();
        // For example, a 1440x810 framebuffer at GUI scale 3 becomes a 480x270 image. A fractional
        // scale like 2.5, or a framebuffer width or height not divisible by the scale, keeps the
        // full resolution.
        int downscale = (config.fullResolutionShots() || (guiScale != Math.rint(guiScale))) ? 1 : (int) guiScale;
        if ((downscale < 1) || ((framebuffer.field_1482 % downscale) != 0) || ((framebuffer.field_1481 % downscale) != 0)) {
            downscale = 1;
        }
        String checkName = String.format(Locale.ROOT, "screenshot %.2fs", seconds);
        // The time is zero-padded to six characters, so 2.5 seconds gives prefix_002.50s.png and
        // the files sort by time.
        Path file = config.outputDirectory().resolve(String.format(Locale.ROOT, "%s_%06.2fs.png", config.namePrefix(), seconds));
        AbstractDecorationOverlay<?> overlay = this.overlay;
        // The quad count is logged only for pixel overlays.
        String quads = (overlay instanceof PixelDecorationOverlay<?> pixel) ? (" quads/frame=" + pixel.getLastFrameQuadCount()) : "";
        String details = " " + (framebuffer.field_1482 / downscale) + "x" + (framebuffer.field_1481 / downscale)
                + " screen=" + describeScreen(ScreenUtils.getScreen()) + quads
                + " textures=" + PixelTextures.getLiveTextureCount();
        // Counted before queuing, so the writing phase sees this shot as pending even if the
        // writer hasn't started it yet.
        this.pendingWrites.incrementAndGet();
        // Copy the pixels on the render thread while their frame is still current.
        class_1011 image = class_318.method_1663(framebuffer);
        int finalDownscale = downscale;
        this.writer.execute(() -> this.writeScreenshot(image, finalDownscale, file, checkName, details));
    }

    private void writeScreenshot(@NotNull class_1011 image, int downscale, @NotNull Path file, @NotNull String checkName, @NotNull String details) {
        // Both images get closed. A null scaled image is skipped by try-with-resources, and then
        // the full-size copy is written.
        try (class_1011 sourceImage = image; class_1011 scaled = downscale(image, downscale)) {
            (scaled != null ? scaled : image).method_4314(file);
            this.pass(checkName, file + details);
        } catch (Exception ex) {
            this.fail(checkName, "can't write " + file + ": " + ex.getMessage());
        } finally {
            // Counted down even when writing failed, so the writing phase never waits on a failed
            // shot.
            this.pendingWrites.decrementAndGet();
        }
    }

    /**
     * Compares the update and render pass counts of the shown overlay against the rendered frames:
     * the update count has to stay within one of the frame count, and the background pass count
     * within one of the foreground pass count.
     */
    private void logFrameChecks() {
        AbstractDecorationOverlay<?> overlay = this.overlay;
        if (overlay == null) return;
        long updates = overlay._getUpdateCount() - this.startUpdates;
        long backgroundPasses = overlay._getPassCount(DecorationOverlayPass.BACKGROUND) - this.startBackgroundPasses;
        long foregroundPasses = overlay._getPassCount(DecorationOverlayPass.FOREGROUND) - this.startForegroundPasses;
        // Only the time spent on the preview screen counts for the fps.
        float renderSeconds = (float) this.previewScreenTicks / (float) TICKS_PER_SECOND;
        String counts = "updates=" + updates + " frames=" + this.framesRendered
                + " backgroundPasses=" + backgroundPasses + " foregroundPasses=" + foregroundPasses
                + String.format(Locale.ROOT, " fps=%.1f", (renderSeconds > 0.0F) ? (this.framesRendered / renderSeconds) : 0.0F);
        // A difference of one is allowed for a frame cut off at the start or end of the run.
        if (Math.abs(updates - this.framesRendered) <= 1L) {
            this.pass("update once per frame", counts);
        } else {
            this.fail("update once per frame", counts);
        }
        if (Math.abs(backgroundPasses - foregroundPasses) <= 1L) {
            this.pass("background and foreground pass per frame", counts);
        } else {
            this.fail("background and foreground pass per frame", counts);
        }
    }

    private void finish() {
        // Makes finish safe to call more than once.
        if (this.phase == Phase.DONE) return;
        this.phase = Phase.DONE;
        LayoutHandler.setPreviewLayout(null);
        PixelRandom.setSeedOverride(null);
        String menuBarControllerId = this.menuBarControllerId;
        if (menuBarControllerId != null) CustomizationOverlay.unregisterOverlayVisibilityController(menuBarControllerId);
        // Already queued writes still run, but nothing new can be queued.
        this.writer.shutdown();
        EventHandler.INSTANCE.unregisterListenersOf(this);
        int failed = this.failures.get();
        if (failed == 0) {
            LOGGER.info("[CHECK] overlay preview finished: PASS");
        } else {
            LOGGER.info("[CHECK] overlay preview finished: FAIL {} failed checks", failed);
        }
        // Called only after the final result line has been logged.
        class_310.method_1551().method_1592();
    }

    private void setPhase(@NotNull Phase phase) {
        this.phase = phase;
        this.phaseTicks = 0;
    }

    @NotNull
    private DecorationOverlayPreviewConfig requireConfig() {
        // Only reached after the game-loading phase has found a configuration.
        if (this.config == null) throw new IllegalStateException("The preview has no settings");
        return this.config;
    }

    private void pass(@NotNull String name, @NotNull String details) {
        LOGGER.info("[CHECK] {}: PASS {}", name, details);
    }

    private void fail(@NotNull String name, @NotNull String details) {
        // The failure count decides the final PASS or FAIL line.
        this.failures.incrementAndGet();
        LOGGER.info("[CHECK] {}: FAIL {}", name, details);
    }

    /**
     * Box-downscales a captured image by the given factor into an opaque image. Returns
     * {@code null} when the factor is 1 or less.
     */
    @Nullable
    private static class_1011 downscale(@NotNull class_1011 image, int factor) {
        // Dimensions that don't divide evenly would lose their remainder rows and columns, so
        // takeScreenshot only passes a factor that divides both.
        if (factor <= 1) return null;
        int width = image.method_4307() / factor;
        int height = image.method_4323() / factor;
        class_1011 scaled = new class_1011(width, height, false);
        int samples = factor * factor;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c0 = 0;
                int c1 = 0;
                int c2 = 0;
                for (int sy = 0; sy < factor; sy++) {
                    for (int sx = 0; sx < factor; sx++) {
                        // Channel 0 is the low byte. Each sum holds at most 255 * factor * factor,
                        // and the average is truncated. Alpha is dropped, so the result is always
                        // opaque.
                        int abgr = image.method_4315(x * factor + sx, y * factor + sy);
                        c0 += abgr & 0xFF;
                        c1 += (abgr >> 8) & 0xFF;
                        c2 += (abgr >> 16) & 0xFF;
                    }
                }
                scaled.method_4305(x, y, 0xFF000000 | ((c2 / samples) << 16) | ((c1 / samples) << 8) | (c0 / samples));
            }
        }
        return scaled;
    }

    /** Finds a visible widget of the screen by its identifier or by its label. */
    @Nullable
    private static class_339 findWidget(@Nullable class_437 screen, @NotNull String identifierOrLabel) {
        if (screen == null) return null;
        // The customization layer's widget metas carry the identifiers of the screen's widgets.
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);
        if (layer != null) {
            for (WidgetMeta meta : layer.cachedScreenWidgetMetas) {
                // Identifiers from the layer must match exactly, and only visible widgets count.
                if (identifierOrLabel.equals(meta.getIdentifier()) && meta.getWidget().field_22764) return meta.getWidget();
            }
        }
        // Then the screen's own children, by widget identifier or label.
        for (class_364 child : screen.method_25396()) {
            if (!(child instanceof class_339 widget)) continue;
            if (!widget.field_22764) continue;
            String identifier = (widget instanceof UniqueWidget uniqueWidget) ? uniqueWidget.getWidgetIdentifierFancyMenu() : null;
            // Identifiers must match exactly, while labels are compared ignoring case.
            if (identifierOrLabel.equals(identifier) || identifierOrLabel.equalsIgnoreCase(widget.method_25369().getString())) {
                return widget;
            }
        }
        return null;
    }

    /** All identifier/label pairs of the screen's widgets — logged when a click_widget misses. */
    @NotNull
    private static List<String> describeWidgets(@Nullable class_437 screen) {
        List<String> widgets = new ArrayList<>();
        if (screen == null) return widgets;
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);
        if (layer != null) {
            for (WidgetMeta meta : layer.cachedScreenWidgetMetas) {
                // Only the layer's widget metas get listed, not the screen's other children.
                widgets.add(meta.getIdentifier() + " '" + meta.getWidget().method_25369().getString() + "'");
            }
        }
        return widgets;
    }

    /** The first visible, active widget under the given GUI position. */
    @Nullable
    private static class_339 findWidgetAt(@Nullable class_437 screen, double mouseX, double mouseY) {
        if (screen == null) return null;
        for (class_364 child : screen.method_25396()) {
            if (!(child instanceof class_339 widget)) continue;
            // Unlike findWidget, this also requires the widget to be active.
            if (widget.field_22764 && widget.field_22763 && widget.method_25405(mouseX, mouseY)) return widget;
        }
        return null;
    }

    @NotNull
    private static String describeScreen(@Nullable class_437 screen) {
        return (screen != null) ? screen.getClass().getSimpleName() : "no screen";
    }

    @NotNull
    private static String formatPosition(float x, float y) {
        return String.format(Locale.ROOT, "%.0f,%.0f", x, y);
    }

    private enum Phase {
        WAIT_FOR_GAME,
        SIZE_WINDOW,
        WAIT_FOR_FIRST_FRAME,
        RUN,
        WRITE_SCREENSHOTS,
        DONE
    }

    /**
     * A pressed mouse button waiting for its release and its result check.
     */
    private static final class PendingClick {

        @NotNull
        private final String name;
        @Nullable
        private final class_437 screenBefore;
        @Nullable
        private final String widgetLabel;
        private final boolean expectScreenChange;
        /**
         * Run ticks since the press.
         */
        private int ticks = 0;

        private PendingClick(@NotNull String name, @Nullable class_437 screenBefore, @Nullable String widgetLabel, boolean expectScreenChange) {
            this.name = name;
            this.screenBefore = screenBefore;
            this.widgetLabel = widgetLabel;
            this.expectScreenChange = expectScreenChange;
        }

    }

}
