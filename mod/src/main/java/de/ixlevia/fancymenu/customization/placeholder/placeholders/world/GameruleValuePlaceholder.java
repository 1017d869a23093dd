/*
 * Fetches a game rule's value asynchronously. Each replacement sends a request tagged with the
 * placeholder string, and onResponse stores the server's answer under that tag. The replacement
 * returns whatever is stored, so the first replacement in a world shows nothing until an answer
 * arrives.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.world;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.networking.PacketHandler;
import de.ixlevia.fancymenu.networking.packets.placeholders.gamerule.ServerGameruleValueRequestPacket;
import de.ixlevia.fancymenu.networking.packets.placeholders.gamerule.ServerGameruleValueResponsePacket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;

/**
 * The value of a game rule on the server of the world the player is in. In a world each
 * replacement asks the server for the value and shows the last answer for its placeholder string:
 * empty before one arrives and outside a world.
 */
public class GameruleValuePlaceholder extends AbstractWorldPlaceholder {

    /** The last answer for each placeholder string. */
    private static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();

    public GameruleValuePlaceholder() {
        super("gamerule_value");
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        if (Minecraft.getInstance().level == null) {
            // Leaving the world drops all answers, so values from a previous world aren't shown in
            // the next.
            ANSWERS.clear();
            return "";
        }
        // The placeholder string pairs answers with requests, and identical placeholder strings
        // share one answer.
        String placeholder = dps.toString();
        // A request goes out on every replacement, even when an answer is already stored, and a
        // missing gamerule value is sent as null.
        PacketHandler.sendToServer(new ServerGameruleValueRequestPacket(placeholder, dps.values.get("gamerule")));
        return ANSWERS.getOrDefault(placeholder, "");
    }

    /** Keeps the server's answer for its placeholder string. */
    public static void onResponse(@NotNull ServerGameruleValueResponsePacket packet) {
        ANSWERS.put(packet.placeholder, packet.value);
    }

    @Override
    @NotNull
    protected String getLocalizationBase() {
        return "fancymenu.placeholders.world.gamerule_value";
    }

    @Override
    public List<String> getValueNames() {
        return List.of("gamerule");
    }

    @Override
    @NotNull
    public DeserializedPlaceholderString getDefaultPlaceholderString() {
        return new DeserializedPlaceholderString(this.getIdentifier(), Map.of("gamerule", "keepInventory"), "");
    }

}
