package de.ixlevia.fancymenu.customization.profile;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coordinates a profile switch with the running client: Suspending and resuming the
 * runtime, retrying the switch after a failed attempt, and finishing interrupted
 * switches and leftover cleanup work once that is possible again. The profile
 * files themselves are handled by {@link ProfileSwitcher}.
 */
final class ProfileSwitchController {

    private static final Logger LOGGER = LogManager.getLogger();

    /** How often the pending profile switch is attempted before it gives up. */
    static final int MAX_SWITCH_ATTEMPTS = 4;
    /** Delay between two attempts of a pending profile switch, in ticks. */
    static final int SWITCH_RETRY_DELAY_TICKS = 10;
    /** How often completing a pending profile switch is retried before giving up. */
    static final int MAX_CLEANUP_ATTEMPTS = 8;
    /** Delay between two attempts of completing a pending profile switch, in ticks. */
    static final int CLEANUP_RETRY_DELAY_TICKS = 20;

    /** Does the actual profile switch. */
    @NotNull
    private final ProfileSwitcher switcher;
    /** Stops all profile related work that is running at the moment. */
    @NotNull
    private final Runnable stopProfileWalks;
    /** Returns if a background task is running at the moment. */
    @NotNull
    private final BooleanSupplier taskRunning;
    /** Returns the ID of the profile that is active at the moment. */
    @NotNull
    private final Supplier<String> activeProfileId;

    @Nullable
    private PendingSwitch pendingSwitch;
    private long ticks = 0;
    /** How often completing a still pending switch is attempted in the background. */
    private int cleanupAttemptsLeft = 0;
    /**
     * -1 while no background completion is scheduled.
     */
    private long cleanupRetryAtTick = -1L;

    /**
     * Increased after every ended switch and every completed pending switch. Profile
     * walks started earlier might belong to another profile, so a walk might have to
     * be restarted when the revision changed.
     */
    private long revision = 0;

    ProfileSwitchController(@NotNull ProfileSwitcher switcher,
                            @NotNull Runnable stopProfileWalks,
                            @NotNull BooleanSupplier taskRunning,
                            @NotNull Supplier<String> activeProfileId) {
        this.switcher = switcher;
        this.stopProfileWalks = stopProfileWalks;
        this.taskRunning = taskRunning;
        this.activeProfileId = activeProfileId;
    }

    /**
     * Completes a pending profile switch at launch. Also takes care of stashed profiles
     * that are no part of a pending profile switch.
     */
    void completePendingSwitchAtLaunch() {
        try {
            this.switcher.completePendingSwitch();
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to complete the pending profile switch! It gets completed later.", ex);
        }
        // This runs after success and failure alike. If the journal is still there, an incomplete
        // active profile is marked as in use; otherwise completing it in the background is
        // scheduled.
        this.onSwitchStillPending();
    }

    /**
     * Suspends the runtime and starts switching to the given profile. The callback gets
     * called once the switch either succeeded or failed. The result is {@code null} for
     * success, a {@link IllegalStateException} if another profile switch is still in
     * progress, or the error that caused the switch to fail.
     */
    void startSwitch(@NotNull String targetProfileId, boolean keepActiveProfile,
                     @NotNull SwitchRuntime runtime, @NotNull Consumer<Throwable> callback) {
        // Only one switch runs at a time. A second request is refused at once through its
        // callback, and the runtime and the files stay untouched.
        if (this.pendingSwitch != null) {
            callback.accept(new IllegalStateException("Another profile switch is still in progress!"));
            return;
        }
        LOGGER.info("[FANCYMENU] Switching profile to '" + targetProfileId + "'..");
        // If saving pending variable changes fails, the runtime is resumed without keeping pending
        // changes and no switch is recorded, so isSwitching stays false.
        if (!runtime.suspend()) {
            runtime.resume(false);
            callback.accept(new IOException("Failed to save pending variable changes!"));
            return;
        }
        this.pendingSwitch = new PendingSwitch(targetProfileId, keepActiveProfile, runtime, callback);
        this.attemptPendingSwitch();
    }

    /**
     * Returns if a profile switch was started and has not finished yet.
     */
    boolean isSwitching() {
        return this.pendingSwitch != null;
    }

    /**
     * Finishes a pending profile switch once that is possible again.
     *
     * @return if no profile switch is pending anymore, so profile contents can be
     *         accessed safely right now.
     */
    boolean tryCompletePendingSwitch() {
        if (!this.switcher.isSwitchPending()) {
            return true;
        }
        // Nothing gets touched while a switch of this controller or a background task is running.
        if (this.pendingSwitch != null || this.taskRunning.getAsBoolean()) {
            return false;
        }
        // An incomplete active profile is not completed here, that is left to a later switch.
        if (this.switcher.isActiveProfileIncomplete()) {
            return false;
        }
        // Walks are stopped before any file moves, and the revision bump below tells them to
        // restart.
        this.stopProfileWalks.run();
        try {
            this.switcher.completePendingSwitch();
            // Profile walks might have to be restarted.
            this.revision++;
            return true;
        } catch (Exception ex) {
            LOGGER.warn("[FANCYMENU] Failed to complete the pending profile switch! Trying again later..", ex);
            return false;
        }
    }

    long getRevision() {
        return this.revision;
    }

    void tick() {
        this.ticks++;
        PendingSwitch pending = this.pendingSwitch;
        if (pending != null) {
            // A retry tick of -1 means no retry is scheduled. That is the case while an attempt
            // runs and after a failure that cannot be retried.
            if ((pending.retryAtTick >= 0) && (this.ticks >= pending.retryAtTick)) {
                this.attemptPendingSwitch();
            }
            // Background cleanup waits until the running switch has ended; endSwitch schedules it
            // again if a journal is left.
            return;
        }
        // While a background task runs, a due cleanup just waits for a later tick, and no attempt
        // is used up.
        if ((this.cleanupRetryAtTick >= 0) && (this.ticks >= this.cleanupRetryAtTick) && !this.taskRunning.getAsBoolean()) {
            this.cleanupRetryAtTick = -1L;
            if (!this.tryCompletePendingSwitch()) {
                // This is a pre-decrement. With MAX_CLEANUP_ATTEMPTS = 8 and a delay of 20 ticks,
                // at most 8 attempts run, ideally at +20, +40 and so on up to +160 ticks after
                // scheduling.
                if (--this.cleanupAttemptsLeft > 0) {
                    this.cleanupRetryAtTick = this.ticks + CLEANUP_RETRY_DELAY_TICKS;
                }
            }
        }
    }

    private void attemptPendingSwitch() {
        PendingSwitch pending = Objects.requireNonNull(this.pendingSwitch);
        // Counted before the attempt runs, so the first attempt is number 1.
        pending.attempts++;
        pending.retryAtTick = -1L;
        // No other profile related work might touch this profile while it gets switched away.
        this.stopProfileWalks.run();
        Throwable error = null;
        boolean finished = false;
        try {
            // An earlier attempt already left the active profile incomplete.
            if (this.switcher.isActiveProfileIncomplete()) {
                // Once set, this flag stays true for all later attempts of this switch.
                pending.activeProfileChanged = true;
            }
            // Leftovers of an earlier switch are finished first, because switchTo refuses to start
            // while a journal exists.
            this.switcher.completePendingSwitch();
            // Read after completing, since completing a pending switch can change which profile is
            // active.
            String activeId = this.activeProfileId.get();
            if (!activeId.equals(pending.targetProfileId)) {
                LOGGER.info("[FANCYMENU] Switching profile from '" + activeId + "' to '" + pending.targetProfileId + "'..");
                // false means the target is active but the store cleanup failed. This still counts
                // as success, and endSwitch schedules the cleanup in the background.
                finished = this.switcher.switchTo(activeId, pending.targetProfileId, pending.keepActiveProfile);
                pending.activeProfileChanged = true;
            } else {
                finished = true;
            }
            LOGGER.info("[FANCYMENU] Switched profile to '" + pending.targetProfileId + "'!");
            if (!finished) {
                LOGGER.warn("[FANCYMENU] The cleanup of the profile store after the switch is still pending, so it gets retried in the background.");
            }
        } catch (Exception ex) {
            // The failed attempt might have left the active profile incomplete.
            if (this.switcher.isActiveProfileIncomplete()) {
                pending.activeProfileChanged = true;
            }
            // I/O failures get retried a few times.
            if ((ex instanceof IOException) && (pending.attempts < MAX_SWITCH_ATTEMPTS)) {
                LOGGER.warn("[FANCYMENU] Profile switch failed (attempt " + pending.attempts + "), retrying soon..", ex);
                pending.retryAtTick = this.ticks + SWITCH_RETRY_DELAY_TICKS;
                return;
            }
            error = ex;
            LOGGER.error("[FANCYMENU] Failed to switch profile!", ex);
        }
        this.endSwitch(pending, error);
    }

    private void endSwitch(@NotNull PendingSwitch pending, @Nullable Throwable error) {
        // Cleared first, so the callback can start a new switch and tick handles background
        // cleanup again.
        this.pendingSwitch = null;
        this.onSwitchStillPending();
        // Profile walks might need to be restarted, in case the active profile changed.
        this.revision++;
        // Pending changes are kept whenever the active profile got touched, even if the switch
        // failed.
        pending.runtime.resume((error == null) || pending.activeProfileChanged);
        pending.callback.accept(error);
    }

    /**
     * Marks an incomplete active profile as in use. Otherwise, if a switch is still
     * pending, schedules completing it in the background.
     */
    private void onSwitchStillPending() {
        // No background completion is scheduled in this case, since tryCompletePendingSwitch
        // refuses an incomplete active profile anyway.
        if (this.switcher.isActiveProfileIncomplete()) {
            try {
                this.switcher.markActiveProfileInUse();
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to update the journal of the pending profile switch!", ex);
            }
        } else if (this.switcher.isSwitchPending()) {
            // Every call restarts the full budget of cleanup attempts.
            this.cleanupAttemptsLeft = MAX_CLEANUP_ATTEMPTS;
            this.cleanupRetryAtTick = this.ticks + CLEANUP_RETRY_DELAY_TICKS;
        }
    }

    /**
     * State of the single switch started through startSwitch, kept across its retries until
     * endSwitch.
     */
    private static final class PendingSwitch {

        @NotNull
        private final String targetProfileId;
        private final boolean keepActiveProfile;
        @NotNull
        private final SwitchRuntime runtime;
        @NotNull
        private final Consumer<Throwable> callback;

        private int attempts = 0;
        private long retryAtTick = -1L;
        private boolean activeProfileChanged = false;

        private PendingSwitch(@NotNull String targetProfileId, boolean keepActiveProfile,
                              @NotNull SwitchRuntime runtime, @NotNull Consumer<Throwable> callback) {
            this.targetProfileId = targetProfileId;
            this.keepActiveProfile = keepActiveProfile;
            this.runtime = runtime;
            this.callback = callback;
        }

    }

    /**
     * Suspends and resumes the parts of the runtime that are affected by a profile
     * switch, while a profile switch is in progress.
     */
    interface SwitchRuntime {

        /**
         * Suspends the runtime and saves pending variable changes.
         *
         * @return {@code false} in case the pending variable changes could not be saved
         *         and the switch has to be cancelled.
         */
        boolean suspend();

        /**
         * Resumes the runtime.
         *
         * @param keepPendingChanges {@code true} if the switch succeeded or the active
         *                           profile got changed by it.
         */
        void resume(boolean keepPendingChanges);

    }

}
