/*
 * Checks that starting the test game runs the mod's startup and opens the title screen, that one
 * client tick runs queued main-thread tasks and then the pre and post listeners in that order, and
 * that the options file is read back into the options.
 */
package de.ixlevia.fancymenu;

import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import de.ixlevia.fancymenu.util.threading.MainThreadTaskExecutor;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {

    @Test
    void startRunsInitAndTicksReachTheModThroughTheMixin() {
        assertInstanceOf(TitleScreen.class, TestGame.start().screen);
        assertTrue(FancyMenu.MOD_DIR.isDirectory());
        List<String> seen = new ArrayList<>();
        Object listener = new Object() {
            @de.ixlevia.fancymenu.util.event.acara.EventListener
            public void onPre(ClientTickEvent.Pre e) {
                seen.add("pre");
            }

            @de.ixlevia.fancymenu.util.event.acara.EventListener
            public void onPost(ClientTickEvent.Post e) {
                seen.add("post");
            }
        };
        EventHandler.INSTANCE.registerListenersOf(listener);
        // Queued before the tick, so it runs in the pre phase of the first tick.
        MainThreadTaskExecutor.executeInMainThread(() -> seen.add("task"), MainThreadTaskExecutor.ExecuteTiming.PRE_CLIENT_TICK);
        TestGame.runTicks(1);
        EventHandler.INSTANCE.unregisterListenersOf(listener);
        // The second tick happens after unregistering and adds nothing, so the list shows exactly
        // one tick.
        TestGame.runTicks(1);
        // The executor's own listener was registered by the mod's init, before this one.
        assertEquals(List.of("task", "pre", "post"), seen);
    }

    @Test
    void optionsAreReadFromTheOptionsFile() throws Exception {
        TestGame.start();
        // writeOptions reloads the options, so the new value is visible right away.
        TestGame.writeOptions("modpack_mode = true\n");
        assertTrue(FancyMenu.getOptions().modpackMode.getValue());
        // Deletes the file again so later tests in the same JVM start from default options.
        TestGame.writeOptions(null);
    }

}
