package de.ixlevia.fancymenu.customization.profile;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;

/**
 * Thread safe progress of a running {@link ProfileTask}.
 */
public class ProfileTaskProgress {

    /** No estimation is given before this much time has passed. */
    private static final long MIN_ESTIMATION_TIME_MS = 750L;

    private final AtomicLong totalBytes = new AtomicLong();
    private final AtomicLong processedBytes = new AtomicLong();
    private final AtomicBoolean cancelRequested = new AtomicBoolean();
    @NotNull
    private final LongSupplier clockMs;
    private final long startTimeMs;

    public ProfileTaskProgress() {
        this(System::currentTimeMillis);
    }

    /**
     * Allows to supply a custom clock.
     */
    public ProfileTaskProgress(@NotNull LongSupplier clockMs) {
        this.clockMs = clockMs;
        // The start time comes from the same clock that getEstimatedRemainingMs uses, so elapsed
        // time counts from construction.
        this.startTimeMs = clockMs.getAsLong();
    }

    /**
     * Sets the total byte size that this task has to process. Negative values count as {@code 0}.
     */
    public void setTotalBytes(long totalBytes) {
        // Negative values count as 0. The add methods ignore negative amounts, so both counters
        // never decrease.
        this.totalBytes.set(Math.max(0, totalBytes));
    }

    /**
     * Adds the given amount of bytes to the total byte size that this task has to process.
     */
    public void addTotalBytes(long bytes) {
        this.totalBytes.addAndGet(Math.max(0, bytes));
    }

    public long getTotalBytes() {
        return this.totalBytes.get();
    }

    /**
     * Adds the given amount of bytes to the progress of this task.
     */
    public void addProcessedBytes(long bytes) {
        this.processedBytes.addAndGet(Math.max(0, bytes));
    }

    public long getProcessedBytes() {
        return this.processedBytes.get();
    }

    /**
     * @return The progress of this task between {@code 0.0} and {@code 1.0}. Stays at {@code 0} while the total size is not known.
     */
    public float getProgress() {
        long total = this.totalBytes.get();
        if (total <= 0) return 0;
        // Divides as a double, then caps at 1, e.g. 3 of 4 bytes gives 0.75, and an overshoot
        // gives 1.0.
        return (float) Math.min(1, (double) this.processedBytes.get() / total);
    }

    /**
     * @return The estimated milliseconds left until this task is done, based on the throughput so far. {@code -1} while the estimation is not reliable yet or not possible at all.
     */
    public long getEstimatedRemainingMs() {
        long elapsed = this.clockMs.getAsLong() - this.startTimeMs;
        long processed = this.processedBytes.get();
        long total = this.totalBytes.get();
        // These checks also rule out dividing by zero: elapsed is at least 750 and processed is
        // positive.
        if ((elapsed < MIN_ESTIMATION_TIME_MS) || (processed <= 0) || (total <= 0)) {
            return -1;
        }
        double bytesPerMs = (double) processed / elapsed;
        // For example, 2,000,000 bytes in 1000 ms gives 2000 bytes/ms; with a total of 5,000,000
        // that is 3,000,000 / 2000 = 1500 ms. Processed bytes are capped at the total, so
        // overshooting gives 0.
        return Math.max(0, (long) Math.ceil((total - Math.min(processed, total)) / bytesPerMs));
    }

    /**
     * Requests the task to cancel itself. This does not stop it immediately, it is a cooperative process.
     */
    public void requestCancel() {
        this.cancelRequested.set(true);
    }

    public boolean isCancelRequested() {
        return this.cancelRequested.get();
    }

    /**
     * Throws a {@link CancellationException} if a cancellation was requested.
     */
    public void throwIfCancelled() {
        if (this.cancelRequested.get()) {
            // CancellationException is unchecked, so it passes through methods that only declare
            // IOException.
            throw new CancellationException("Profile task got cancelled!");
        }
    }

}
