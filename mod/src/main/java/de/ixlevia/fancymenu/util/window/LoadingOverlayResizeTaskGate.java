package de.ixlevia.fancymenu.util.window;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Holds back the deferred tasks while the loading overlay is visible and the framebuffer was resized,
 * until a frame presents at different dimensions than the stale frame or a timeout lapses.
 *
 * <p>Usage: {@link #onFullscreenSwitch} and {@link #onDisplayResized} close the gate while the
 * overlay is up, {@link #onFramePresenting} tracks the size a frame was drawn to, and
 * {@link #shouldRunTasks} gates the tasks and resets the gate once the overlay is gone.
 */
public final class LoadingOverlayResizeTaskGate {

	public static final LoadingOverlayResizeTaskGate INSTANCE = new LoadingOverlayResizeTaskGate(System::nanoTime);

	// Bounds how long the deferred tasks are held back while the gate is closed and no frame presents
	// at new dimensions to open it.
	static final long TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(500);

	private final LongSupplier nanoClock;

	private State state = State.OPEN;
	private boolean holdingTasks;
	private long holdDeadlineNanos;

	// The framebuffer size the stale frame was presented at. A new frame that presents at different
	// dimensions replaced it, so the gate may open.
	private int staleFrameWidth;
	private int staleFrameHeight;

	// Whether any frame has presented yet. Until one does, onDisplayResized is ignored.
	private boolean framePresented;
	// The framebuffer dimensions of the most recent frame.
	private int lastFrameWidth;
	private int lastFrameHeight;

	/**
	 * The clock is supplied here, and INSTANCE uses System::nanoTime.
	 */
	LoadingOverlayResizeTaskGate(LongSupplier nanoClock) {
		this.nanoClock = nanoClock;
	}

	/**
	 * A fullscreen switch happened at {@code framebufferWidth} x {@code framebufferHeight}. Closes the
	 * gate if the overlay is up and remembers that size as the stale frame size.
	 */
	public void onFullscreenSwitch(boolean loadingOverlayActive, int framebufferWidth, int framebufferHeight) {
		if (loadingOverlayActive) {
			this.close(framebufferWidth, framebufferHeight);
		}
	}

	/**
	 * The display was resized to {@code framebufferWidth} x {@code framebufferHeight}. If the overlay is
	 * up, a frame has presented and the new size differs from the last presented frame, closes the gate
	 * with the last presented frame size as the stale frame size.
	 */
	public void onDisplayResized(boolean loadingOverlayActive, int framebufferWidth, int framebufferHeight) {
		if (loadingOverlayActive && this.framePresented
				&& (framebufferWidth != this.lastFrameWidth || framebufferHeight != this.lastFrameHeight)) {
			// The stale size is the last frame actually presented, not the new size, so the gate
			// opens once a frame shows at any other size.
			this.close(this.lastFrameWidth, this.lastFrameHeight);
		}
	}

	/**
	 * A frame {@code frameWidth} x {@code frameHeight} is being presented. If the gate is closed and this
	 * frame's size differs from the stale frame size, the gate opens for the next task run.
	 */
	public void onFramePresenting(int frameWidth, int frameHeight) {
		// Recorded in every state, so onDisplayResized compares against the latest frame even
		// while the gate is open.
		this.framePresented = true;
		this.lastFrameWidth = frameWidth;
		this.lastFrameHeight = frameHeight;
		if (this.state == State.CLOSED && (frameWidth != this.staleFrameWidth || frameHeight != this.staleFrameHeight)) {
			this.state = State.OPEN_UNTIL_TASKS_RAN;
		}
	}

	/**
	 * Whether the deferred tasks may run this frame.
	 *
	 * <ol>
	 * <li>No loading overlay: always run, and reset the gate.</li>
	 * <li>While the gate is closed, the first call starts the timeout and every call holds the tasks back
	 * until it lapses; after that the tasks run until the overlay ends.</li>
	 * <li>After {@link #onFramePresenting} opened the gate, the tasks run and the gate returns to open.</li>
	 * </ol>
	 */
	public boolean shouldRunTasks(boolean loadingOverlayActive) {
		if (!loadingOverlayActive) {
			// This also ends OPEN_UNTIL_OVERLAY_ENDS, so the next overlay can close the gate
			// again.
			this.state = State.OPEN;
			return true;
		}
		// OPEN and OPEN_UNTIL_OVERLAY_ENDS fall through unchanged and run the tasks.
		if (this.state == State.OPEN_UNTIL_TASKS_RAN) {
			this.state = State.OPEN;
		} else if (this.state == State.CLOSED) {
			long now = this.nanoClock.getAsLong();
			if (!this.holdingTasks) {
				// The first gated call: hold the tasks back and start the timeout.
				this.holdingTasks = true;
				this.holdDeadlineNanos = now + TIMEOUT_NANOS;
				return false;
			}
			// Comparing the difference rather than the raw values keeps the deadline check correct
			// if the nanosecond clock wraps.
			if (now - this.holdDeadlineNanos < 0) {
				return false;
			}
			// Nothing presented at a new size within the timeout, so the tasks run until the overlay ends.
			this.state = State.OPEN_UNTIL_OVERLAY_ENDS;
		}
		return true;
	}

	private void close(int staleWidth, int staleHeight) {
		if (this.state == State.OPEN) {
			this.state = State.CLOSED;
			this.holdingTasks = false;
		}
		// Only a closed gate takes the new stale size. Closing again while already closed keeps
		// the running timeout, since holdingTasks is left as is. The two open-until states ignore
		// resizes.
		if (this.state == State.CLOSED) {
			this.staleFrameWidth = staleWidth;
			this.staleFrameHeight = staleHeight;
		}
	}

	private enum State {
		/** The tasks run, and a resize while the overlay is up closes the gate. */
		OPEN,
		/** A resize happened while the overlay was up: the tasks are held back. */
		CLOSED,
		/**
		 * A frame presented at new dimensions: the tasks run on the next call and the gate returns to open.
		 */
		OPEN_UNTIL_TASKS_RAN,
		/**
		 * The timeout lapsed: the tasks run and resizes no longer close the gate until the overlay finishes.
		 */
		OPEN_UNTIL_OVERLAY_ENDS
	}
}
