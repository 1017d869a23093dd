package de.ixlevia.fancymenu.customization.placeholder.placeholders;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.networking.packets.placeholders.gamerule.ServerGameruleValueRequestPacket;
import de.ixlevia.fancymenu.networking.packets.placeholders.gamerule.ServerGameruleValueResponsePacket;
import de.ixlevia.fancymenu.util.level.raid.ActiveRaidClientState;
import de.ixlevia.fancymenu.util.level.raid.RaidSnapshot;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.gamerules.GameRules;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WorldPlaceholdersTest {

    @Test
    void levelSaveCountCountsTheWorldFoldersOfTheSavesFolder() {
        File saves = new File(TestGame.start().gameDirectory, "saves");
        File[] worlds = {new File(saves, "World A"), new File(saves, "World B")};
        try {
            assertTrue(worlds[0].mkdirs() && worlds[1].mkdirs());
            assertEquals("2 worlds", PlaceholderParser.replacePlaceholders("{\"placeholder\":\"level_save_count\"} worlds"));
        } finally {
            for (File world : worlds) world.delete();
        }
    }

    @Test
    void raidPlaceholdersReadTheActiveRaid() {
        TestGame.start();
        String text = "{\"placeholder\":\"active_raid_current_wave\"}/{\"placeholder\":\"active_raid_total_waves\"} "
                + "{\"placeholder\":\"active_raid_remaining_waves\"} {\"placeholder\":\"active_raid_alive_raiders_count\"}: {\"placeholder\":\"active_raid_alive_raiders_list\"}";
        assertEquals("0/0 0 0: ", PlaceholderParser.replacePlaceholders(text));
        ActiveRaidClientState.INSTANCE.setActiveRaid(new RaidSnapshot(2, 5, List.of("Pillager", "Vindicator")));
        try {
            assertEquals("2/5 3 2: Pillager, Vindicator", PlaceholderParser.replacePlaceholders(text));
        } finally {
            ActiveRaidClientState.INSTANCE.setActiveRaid(null);
        }
    }

    @Test
    void gameruleRequestsAreAnsweredFromTheServersRules() {
        MinecraftServer server = new MinecraftServer();
        server.getWorldData().getGameRules().set(GameRules.KEEP_INVENTORY, true);
        server.getWorldData().getGameRules().set(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, -1);
        List<Object> received = new ArrayList<>();
        ServerPlayer player = new ServerPlayer(new ServerLevel(server), new ServerGamePacketListenerImpl(received::add));
        // Legacy names ignore case, registry names take precedence, unknown rules answer empty.
        String[][] requests = {{"a", "KEEPINVENTORY"}, {"b", "minecraft:random_tick_speed"}, {"c", "disableRaids"}, {"d", "allowFireTicksAwayFromPlayer"}, {"e", "no_such_rule"}};
        for (String[] request : requests) {
            assertTrue(new ServerGameruleValueRequestPacket(request[0], request[1]).processPacket(player));
        }
        assertFalse(new ServerGameruleValueRequestPacket(null, "keepInventory").processPacket(player));
        assertEquals(List.of("a=true", "b=3", "c=false", "d=true", "e="), received.stream()
                .map(packet -> ((ServerGameruleValueResponsePacket) packet).placeholder + "=" + ((ServerGameruleValueResponsePacket) packet).value).toList());
    }

}
