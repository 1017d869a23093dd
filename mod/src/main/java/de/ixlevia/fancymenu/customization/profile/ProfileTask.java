package de.ixlevia.fancymenu.customization.profile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks a running profile operation.<br>
 * Used to check for the result, the progress, to {@link #cancel() cancel} and to get errors once this task is {@link #isDone() done}.
 */
public class ProfileTask {

    /**
     * What caused this task.
     */
    public enum Type {
        /** Creating a profile. */
        CREATE(false),
        /** Duplicating a profile. */
        DUPLICATE(true),
        /** Deleting a profile. */
        DELETE(false),
        /** Exporting a profile. */
        EXPORT(true),
        /** Importing a profile. */
        IMPORT(true),
        /** Setting (or removing) a profile icon. */
        SET_ICON(false);

        /**
         * CREATE, DELETE and SET_ICON are fixed as non-cancellable here, so cancel() on them is
         * ignored.
         */
        private final boolean cancellable;

        Type(boolean cancellable) {
            this.cancellable = cancellable;
        }
    }

    public enum State {
        /** The task is still running. */
        RUNNING,
        /** The task has finished without any errors. */
        SUCCEEDED,
        /** The task has stopped with an error. The error is available via {@link #getError()}. */
        FAILED,
        /** The task got cancelled. */
        CANCELLED
    }

    @NotNull
    private final Type type;

    @NotNull
    private final ProfileTaskProgress progress = new ProfileTaskProgress();

    @NotNull
    private volatile State state = State.RUNNING;
    @Nullable
    private volatile Throwable error;
    @Nullable
    private volatile String resultProfileId;

    public ProfileTask(@NotNull Type type) {
        this.type = type;
    }

    @NotNull
    public Type getType() {
        return this.type;
    }

    @NotNull
    public ProfileTaskProgress getProgress() {
        return this.progress;
    }

    @NotNull
    public State getState() {
        return this.state;
    }

    /**
     * @return The error that got thrown, if this task has {@link State#FAILED failed}.
     */
    @Nullable
    public Throwable getError() {
        return this.error;
    }

    /**
     * @return The ID of the profile this task resulted in, if there is one.
     */
    @Nullable
    public String getResultProfileId() {
        return this.resultProfileId;
    }

    public boolean isDone() {
        // FAILED and CANCELLED also count as done, not only SUCCEEDED.
        return this.state != State.RUNNING;
    }

    public boolean isCancellable() {
        return this.type.cancellable;
    }

    /**
     * Requests this task to stop as soon as possible.<br>
     * Only tasks that {@link #isCancellable() are cancellable} can actually be cancelled.
     */
    public void cancel() {
        // Calls on non-cancellable types do nothing. Cancelling is cooperative: the running work
        // has to check the progress flag itself.
        if (this.isCancellable()) {
            this.progress.requestCancel();
        }
    }

    void succeed(@Nullable String resultProfileId) {
        this.resultProfileId = resultProfileId;
        // state is written last. Because both fields are volatile, a thread that sees SUCCEEDED
        // also sees the result ID.
        this.state = State.SUCCEEDED;
    }

    void fail(@NotNull Throwable error) {
        this.error = error;
        // error is set before state, so a thread that sees FAILED also sees the error.
        this.state = State.FAILED;
    }

    void markCancelled() {
        this.state = State.CANCELLED;
    }

}
