/*
 * Dispatches events to listeners kept in one ordered list. Listeners come from @EventListener
 * methods found by reflection or from plain consumers. Each entry holds the event type it accepts,
 * the owner it was registered for and an action that calls it. postEvent walks the list in order
 * and calls every entry whose type matches, and unregisterListenersOf drops entries by owner.
 */
package de.ixlevia.fancymenu.util.event.acara;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The mod's event bus: listeners get every posted event of their type (subtypes included), in the
 * order they were registered. A listener that throws is logged and the others still run.
 */
public class EventHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final EventHandler INSTANCE = new EventHandler();

    /**
     * Copy-on-write, so listeners can be added or removed while an event is posted: the running
     * post keeps iterating its old snapshot, and a listener added during it only gets later
     * events.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private record Listener(@NotNull Class<?> eventType, @NotNull Object owner, @NotNull Consumer<Object> action) {
    }

    /**
     * Registers the {@link EventListener} methods of the given object, or the static ones when a
     * {@link Class} is given.
     */
    public void registerListenersOf(@NotNull Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // Only methods declared on the class itself are looked at, not inherited ones.
            if (!method.isAnnotationPresent(EventListener.class) || (method.getParameterCount() != 1)) continue;
            // A Class target takes only its static methods, and an object takes only its instance
            // methods.
            if (Modifier.isStatic(method.getModifiers()) != statics) continue;
            // Needed so that private listener methods can be called.
            method.setAccessible(true);
            Object instance = statics ? null : target;
            // Registering the same target twice adds its methods twice, so each event reaches them
            // twice.
            this.listeners.add(new Listener(method.getParameterTypes()[0], target, event -> {
                try {
                    method.invoke(instance, event);
                } catch (InvocationTargetException ex) {
                    // Unwraps the exception the listener threw and rethrows it unchecked, so the
                    // catch in postEvent logs the listener's own exception as the cause.
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }));
        }
    }

    /** Removes every listener that was registered for the given object or class. */
    public void unregisterListenersOf(@NotNull Object target) {
        // Owners are compared by identity, not by equals.
        this.listeners.removeIf(listener -> listener.owner() == target);
    }

    @SuppressWarnings("unchecked")
    public <T> void registerListener(@NotNull Consumer<T> listener, @NotNull Class<T> eventType) {
        // The consumer is its own owner, so passing that same consumer to unregisterListenersOf
        // removes it.
        this.listeners.add(new Listener(eventType, listener, event -> listener.accept((T) event)));
    }

    public void postEvent(@NotNull Object event) {
        for (Listener listener : this.listeners) {
            // isInstance also matches subtypes, so a listener for Object gets every event.
            if (!listener.eventType().isInstance(event)) continue;
            try {
                listener.action().accept(event);
            } catch (RuntimeException ex) {
                LOGGER.error("[FANCYMENU] An event listener failed for " + event.getClass().getName(), ex);
            }
        }
    }

}
