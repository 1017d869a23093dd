/*
 * Records when each message last passed, in a bounded cache weighted by message length. It refuses
 * the message while less than cooldownMs has passed since then.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import org.jetbrains.annotations.NotNull;

/**
 * Lets each message through at most once per cooldown. Remembers a bounded number of messages.
 */
final class LogCooldownTracker {

    private final long cooldownMs;
    @NotNull
    private final BoundedConcurrentCache<String, Long> lastLogged;

    LogCooldownTracker(long cooldownMs, int maxEntries, long maxWeight) {
        this.cooldownMs = cooldownMs;
        this.lastLogged = new BoundedConcurrentCache<>(maxEntries, maxWeight, (message, time) -> (long) message.length());
    }

    /**
     * Returns {@code true} and starts the message's cooldown when the message was not let through
     * within the cooldown before {@code nowMs}.
     */
    synchronized boolean tryAcquire(@NotNull String message, long nowMs) {
        Long last = this.lastLogged.get(message);
        // Example: with a cooldown of 1000 and a pass at 5000, the message is refused at 5999 and
        // passes again at 6000. A message evicted from the cache passes at once.
        if ((last != null) && ((nowMs - last) < this.cooldownMs)) return false;
        this.lastLogged.put(message, nowMs);
        return true;
    }

}
