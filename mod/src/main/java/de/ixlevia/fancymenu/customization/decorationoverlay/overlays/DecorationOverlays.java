/*
 * Holds one shared builder instance per decoration overlay type as a public static constant, and
 * hands every one of them to DecorationOverlayRegistry when registerAll runs. The constants are
 * built during class initialization, so they exist before any registration call. Other code
 * reading these fields gets the same objects that the registry receives. Nothing is passed to the
 * registry until registerAll is called; the fields themselves need no other setup.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayRegistry;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.aurora.AuroraDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bats.BatsDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.birds.BirdsDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.browser.BrowserDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bubbles.BubblesDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.buddy.BuddyDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.butterflies.ButterfliesDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cherryblossoms.CherryBlossomsDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.clouds.CloudsDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cobwebs.CobwebsDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.confetti.ConfettiDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.embers.EmbersDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.firefly.FireflyDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fireworks.FireworksDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fog.FogDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.frost.FrostDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.glsl.GlslDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.leaves.LeavesDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth.OvergrowthDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.rain.RainDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.shootingstars.ShootingStarsDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.skylanterns.SkyLanternsDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.snow.SnowDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.stringlights.StringLightsDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams.SunbeamsDecorationOverlayBuilder;

/**
 * Only groups constants and one static method; it keeps no other state and nothing here creates an
 * instance of it.
 */
public class DecorationOverlays {

    /**
     * Each constant is final, so its reference cannot be swapped after class initialization; 25
     * builders are declared here, and the 25 register calls below pass each of them exactly once.
     */
    public static final SnowDecorationOverlayBuilder SNOW = new SnowDecorationOverlayBuilder();
    public static final RainDecorationOverlayBuilder RAIN = new RainDecorationOverlayBuilder();
    public static final FireflyDecorationOverlayBuilder FIREFLIES = new FireflyDecorationOverlayBuilder();
    public static final FireworksDecorationOverlayBuilder FIREWORKS = new FireworksDecorationOverlayBuilder();
    public static final StringLightsDecorationOverlayBuilder STRING_LIGHTS = new StringLightsDecorationOverlayBuilder();
    public static final LeavesDecorationOverlayBuilder LEAVES = new LeavesDecorationOverlayBuilder();
    public static final ConfettiDecorationOverlayBuilder CONFETTI = new ConfettiDecorationOverlayBuilder();
    /**
     * Declaration order here differs from registration order below, so moving a field does not
     * change the sequence in which register is called.
     */
    public static final BuddyDecorationOverlayBuilder BUDDY = new BuddyDecorationOverlayBuilder();
    public static final BrowserDecorationOverlayBuilder BROWSER = new BrowserDecorationOverlayBuilder();
    /**
     * Adding a builder needs two edits: a constant here and a matching register call in
     * registerAll. Without the call, the constant exists but is never passed to the registry.
     */
    public static final GlslDecorationOverlayBuilder GLSL = new GlslDecorationOverlayBuilder();
    public static final CherryBlossomsDecorationOverlayBuilder CHERRY_BLOSSOMS = new CherryBlossomsDecorationOverlayBuilder();
    public static final ShootingStarsDecorationOverlayBuilder SHOOTING_STARS = new ShootingStarsDecorationOverlayBuilder();
    public static final AuroraDecorationOverlayBuilder AURORA = new AuroraDecorationOverlayBuilder();
    public static final CloudsDecorationOverlayBuilder CLOUDS = new CloudsDecorationOverlayBuilder();
    public static final FogDecorationOverlayBuilder FOG = new FogDecorationOverlayBuilder();
    public static final SunbeamsDecorationOverlayBuilder SUNBEAMS = new SunbeamsDecorationOverlayBuilder();
    public static final SkyLanternsDecorationOverlayBuilder SKY_LANTERNS = new SkyLanternsDecorationOverlayBuilder();
    public static final ButterfliesDecorationOverlayBuilder BUTTERFLIES = new ButterfliesDecorationOverlayBuilder();
    public static final BirdsDecorationOverlayBuilder BIRDS = new BirdsDecorationOverlayBuilder();
    public static final BatsDecorationOverlayBuilder BATS = new BatsDecorationOverlayBuilder();
    public static final BubblesDecorationOverlayBuilder BUBBLES = new BubblesDecorationOverlayBuilder();
    public static final OvergrowthDecorationOverlayBuilder OVERGROWTH = new OvergrowthDecorationOverlayBuilder();
    public static final FrostDecorationOverlayBuilder FROST = new FrostDecorationOverlayBuilder();
    public static final CobwebsDecorationOverlayBuilder COBWEBS = new CobwebsDecorationOverlayBuilder();
    /**
     * Fields initialize top to bottom during class initialization, each through its no-argument
     * constructor, and all of them are set before registerAll can run.
     */
    public static final EmbersDecorationOverlayBuilder EMBERS = new EmbersDecorationOverlayBuilder();

    /**
     * Passes the builders to DecorationOverlayRegistry.register one at a time, in the order of the
     * calls below. No flag records whether it already ran, so a second call hands the same
     * instances over again.
     */
    public static void registerAll() {
        // Each call runs only after the previous one returns, so if register throws for one
        // builder, every builder after it in this sequence stays unregistered.
        DecorationOverlayRegistry.register(BROWSER);
        DecorationOverlayRegistry.register(GLSL);
        DecorationOverlayRegistry.register(SHOOTING_STARS);
        DecorationOverlayRegistry.register(AURORA);
        DecorationOverlayRegistry.register(CLOUDS);
        DecorationOverlayRegistry.register(BUDDY);
        DecorationOverlayRegistry.register(STRING_LIGHTS);
        DecorationOverlayRegistry.register(FIREWORKS);
        DecorationOverlayRegistry.register(SNOW);
        DecorationOverlayRegistry.register(RAIN);
        DecorationOverlayRegistry.register(FIREFLIES);
        DecorationOverlayRegistry.register(SKY_LANTERNS);
        // SKY_LANTERNS, BUTTERFLIES, BIRDS, BATS and BUBBLES are registered as a consecutive run,
        // matching their consecutive order among the fields.
        DecorationOverlayRegistry.register(BUTTERFLIES);
        DecorationOverlayRegistry.register(BIRDS);
        DecorationOverlayRegistry.register(BATS);
        DecorationOverlayRegistry.register(BUBBLES);
        DecorationOverlayRegistry.register(LEAVES);
        DecorationOverlayRegistry.register(CHERRY_BLOSSOMS);
        DecorationOverlayRegistry.register(CONFETTI);
        DecorationOverlayRegistry.register(EMBERS);
        DecorationOverlayRegistry.register(FOG);
        DecorationOverlayRegistry.register(SUNBEAMS);
        DecorationOverlayRegistry.register(OVERGROWTH);
        DecorationOverlayRegistry.register(COBWEBS);
        // FROST is the final call; its field is declared before COBWEBS and EMBERS but is
        // registered after both.
        DecorationOverlayRegistry.register(FROST);
    }

}
