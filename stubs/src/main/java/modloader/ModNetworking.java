/*
 * Stand-in for the mod loader's networking: mods register a handler per packet class for each
 * side, and the game's connection hands each packet that arrives at one of its ends to the handler
 * of that side (packets travel as objects: client and server run in the same process). A packet no
 * mod registered is dropped.
 */
package modloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerPlayer;

public final class ModNetworking {

    private static final Map<Class<?>, BiConsumer<Object, ServerPlayer>> SERVER_HANDLERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Consumer<Object>> CLIENT_HANDLERS = new ConcurrentHashMap<>();

    private ModNetworking() {
    }

    /** Handles packets of the class that a player sends to the server; the handler gets the sender. */
    public static <T> void registerServerHandler(Class<T> type, BiConsumer<T, ServerPlayer> handler) {
        SERVER_HANDLERS.put(type, (packet, sender) -> handler.accept(type.cast(packet), sender));
    }

    /** Handles packets of the class that the server sends to the client. */
    public static <T> void registerClientHandler(Class<T> type, Consumer<T> handler) {
        CLIENT_HANDLERS.put(type, packet -> handler.accept(type.cast(packet)));
    }

    /** A packet from the player reached the server. */
    public static void receiveOnServer(Object packet, ServerPlayer sender) {
        BiConsumer<Object, ServerPlayer> handler = SERVER_HANDLERS.get(packet.getClass());
        if (handler != null) {
            handler.accept(packet, sender);
        }
    }

    /** A packet from the server reached the client. */
    public static void receiveOnClient(Object packet) {
        Consumer<Object> handler = CLIENT_HANDLERS.get(packet.getClass());
        if (handler != null) {
            handler.accept(packet);
        }
    }

}
