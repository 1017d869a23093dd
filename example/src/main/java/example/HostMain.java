/*
 * Starts the game in a run directory taken from the arguments, runs the mods' entry points and
 * opens the title screen. It then drives a fixed number of ticks at a steady rate and stops the
 * game. Before the loop starts it queues a task for the post-tick hook. That task prints once the
 * first tick reaches the mod's listener.
 */
package example;

import de.ixlevia.fancymenu.util.threading.MainThreadTaskExecutor;
import java.io.File;
import modloader.ModLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * The host's part: starts the stand-in game in a run directory, lets the mod loader stand-in run
 * the mods' entry points, opens the title screen, runs N ticks and frames and stops.
 * Arguments: [ticks] [run directory]. The JVM must run with the mod loader stand-in as its agent.
 */
public final class HostMain {

    public static void main(String[] args) {
        // With no arguments this gives 20 ticks and the directory "run". A non-numeric first
        // argument makes parseInt throw before the game starts.
        int ticks = (args.length > 0) ? Integer.parseInt(args[0]) : 20;
        File runDir = new File((args.length > 1) ? args[1] : "run").getAbsoluteFile();
        // The return value is ignored, so a directory that can't be made only shows up later, when
        // the game writes into it.
        runDir.mkdirs();
        Minecraft minecraft = new Minecraft(runDir, 1280, 720);
        System.out.println("[host] game started in " + runDir);
        // Must run after the game object exists and before the screen opens, so the mods' init
        // sees a set-up game.
        ModLoader.runEntrypoints();
        System.out.println("[host] mod entry points ran: " + ModLoader.getMods().stream().map(ModLoader.ModInfo::id).toList());
        minecraft.setScreen(new TitleScreen());
        System.out.println("[host] screen open: " + minecraft.screen.getClass().getSimpleName());
        // A task for the mod's tick listener shows that the game's tick hook reaches the mod.
        MainThreadTaskExecutor.executeInMainThread(() -> System.out.println("[host] ClientTickEvent.Post reached the mod's tick listener"),
                MainThreadTaskExecutor.ExecuteTiming.POST_CLIENT_TICK);
        // The game can stop itself earlier (an automated preview does when it is done).
        int ran = 0;
        // Twenty ticks a second, as the game runs them.
        long nextTick = System.nanoTime();
        // Ends at the requested count, or earlier when the game reports it is no longer running.
        for (; (ran < ticks) && minecraft.isRunning(); ran++) {
            minecraft.runTick(true);
            // The next deadline advances from the last deadline, not from now. After a slow tick,
            // for example 80 ms, the wait turns negative and the next tick runs at once, which
            // catches up the lost time.
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                try {
                    // The wait is split into whole milliseconds and leftover nanoseconds:
                    // 12_345_678 ns sleeps 12 ms and 345_678 ns.
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        System.out.println("[host] ran " + ran + " ticks and frames");
        // Reached both after the loop ends and after an interrupt, so the game is always stopped.
        minecraft.stop();
        System.out.println("[host] game stopped");
    }

}
