/*
 * Checks placeholders that read the save folders and the loaded world. The raid and gamerule tests
 * load a new server world into the client and change it on the server side. They then run ticks so
 * the client's request and the answer both pass before the placeholders are read, and they always
 * disconnect at the end.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.gamerules.GameRules;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class WorldPlaceholdersTest {

    @Test
    void levelSaveCountCountsTheWorldFoldersOfTheSavesFolder() {
        // The expected "2 worlds" holds only if the saves folder has no other world folders when
        // the test starts.
        File saves = new File(TestGame.start().gameDirectory, "saves");
        File[] worlds = {new File(saves, "World A"), new File(saves, "World B")};
        try {
            // mkdirs returns false for a folder that already exists, so leftovers from an earlier
            // run fail here instead of skewing the count.
            assertTrue(worlds[0].mkdirs() && worlds[1].mkdirs());
            assertEquals("2 worlds", PlaceholderParser.replacePlaceholders("{\"placeholder\":\"level_save_count\"} worlds"));
        } finally {
            // The folders stay empty, so File.delete can remove them.
            for (File world : worlds) world.delete();
        }
    }

    @Test
    void raidPlaceholdersFollowTheRaidAroundThePlayer() {
        Minecraft minecraft = TestGame.start();
        String text = "{\"placeholder\":\"active_raid_current_wave\"}/{\"placeholder\":\"active_raid_total_waves\"} "
                + "{\"placeholder\":\"active_raid_remaining_waves\"} {\"placeholder\":\"active_raid_alive_raiders_count\"}: {\"placeholder\":\"active_raid_alive_raiders_list\"}";
        MinecraftServer server = new MinecraftServer();
        minecraft.loadWorld(server);
        try {
            // Traced: there are 5 waves in total. Two spawned groups make the current wave 2,
            // which leaves 3 remaining. Four raiders minus the removed Vindicator leave 3 alive,
            // listed in spawn order.
            Raid raid = server.overworld().startRaid(5);
            raid.spawnGroup("Pillager", "Vindicator");
            raid.spawnGroup("Pillager", "Evoker");
            raid.removeFromRaid("Vindicator");
            // The client asks at the end of a tick; the answer is handled at the start of the next.
            TestGame.runTicks(2);
            assertEquals("2/5 3 3: Pillager, Pillager, Evoker", PlaceholderParser.replacePlaceholders(text));
            // After stop, every number reads 0 and the list is empty once the ticks have let the
            // client learn it.
            raid.stop();
            TestGame.runTicks(2);
            assertEquals("0/0 0 0: ", PlaceholderParser.replacePlaceholders(text));
        } finally {
            minecraft.disconnect();
        }
    }

    @Test
    void gameruleValueIsAnsweredByTheServerOfTheWorld() {
        Minecraft minecraft = TestGame.start();
        // Legacy names ignore case, registry names take precedence, unknown rules answer empty.
        String text = String.join("|", Stream.of("keepInventory", "KEEPINVENTORY", "minecraft:random_tick_speed", "disableRaids", "allowFireTicksAwayFromPlayer", "no_such_rule")
                .map(rule -> "{\"placeholder\":\"gamerule_value\",\"values\":{\"gamerule\":\"" + rule + "\"}}").toList());
        MinecraftServer server = new MinecraftServer();
        minecraft.loadWorld(server);
        try {
            // KEEP_INVENTORY must answer "true" under its name and its upper-cased name. The
            // radius rule set to -1 is expected to read back as "true" under the name
            // allowFireTicksAwayFromPlayer.
            server.getWorldData().getGameRules().set(GameRules.KEEP_INVENTORY, true);
            server.getWorldData().getGameRules().set(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, -1);
            // Asked now, answered at the start of the next tick.
            assertEquals("|||||", PlaceholderParser.replacePlaceholders(text));
            TestGame.runTicks(1);
            // random_tick_speed and disableRaids are never set here, and the test expects 3 and
            // false for them; the unknown rule stays empty.
            assertEquals("true|true|3|false|true|", PlaceholderParser.replacePlaceholders(text));
        } finally {
            minecraft.disconnect();
        }
        // After disconnect the answers are empty again, so no value outlives the world.
        assertEquals("|||||", PlaceholderParser.replacePlaceholders(text));
    }

}
