/*
 * Streams an animated image as a series of frame updates, decoding and compositing on a shared
 * background executor while the render thread calls poll and hands each update back through
 * recycle. The call order is construct, start, then poll, markActive and recycle repeatedly, with
 * restart as needed and close at the end. All queues, flags and firstFrame are guarded by lock,
 * but the decoder, compositor and frame cursor are touched only by the single task that
 * taskScheduled allows at a time. The generation counter makes a task drop any update whose
 * restart, trim or close happened while it was decoding. After the inactivity timeout, decoding
 * stops and a delayed trim check frees queued frames and pooled buffers.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes frames on a shared background task and hands them to the render thread through a
 * small ring of pooled buffers. Decoding continues as the frames get polled.
 */
final class AnimatedFrameStream implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Minimum display time of a single frame. */
    static final long MIN_FRAME_DELAY_NANOS = 10_000_000L;

    /**
     * Clamp range for targetQueuedUpdates; the lower bound wins even when the memory limit allows
     * fewer frames.
     */
    static final int MIN_QUEUED_UPDATES = 2;
    static final int MAX_QUEUED_UPDATES = 6;

    /** Playback time the queue of decoded frames aims to cover. */
    private static final long QUEUED_PLAYBACK_NANOS = 80_000_000L;
    /** Upper bound for the decoded frames waiting for rendering. */
    private static final long QUEUED_BYTES_LIMIT = 16L * 1024L * 1024L;
    /**
     * Discarding decoded frames requires replaying the animation from the source, so queue
     * trimming starts only after the animation has gone unused long enough.
     */
    static final long INACTIVITY_TIMEOUT_NANOS = 10_000_000_000L;

    @NotNull
    private final AnimatedImage image;
    @NotNull
    private final String sourceName;
    @NotNull
    private final ScheduledExecutorService executor;
    @NotNull
    private final LongSupplier nanoClock;
    /**
     * Bounds both the ready queue and, through canPoolBufferLocked, the pooled buffers plus the
     * queued updates.
     */
    private final int targetQueuedUpdates;
    private final int canvasBytes;

    /**
     * Guards every non-volatile field except the decoder, compositor and frame cursor, which only
     * the running task uses.
     */
    private final Object lock = new Object();

    @NotNull
    private final ArrayDeque<AnimatedFrameUpdate> readyUpdates = new ArrayDeque<>();
    @NotNull
    private final ArrayDeque<ByteBuffer> freeBuffers = new ArrayDeque<>();

    /**
     * Bumped by restart, close and trim; a task that started under an older value discards its
     * update.
     */
    private long generation;
    /**
     * Stays true from scheduling until the task chain stops, even while runTask resubmits itself,
     * so at most one chain decodes per stream.
     */
    private boolean taskScheduled;
    private boolean trimCheckScheduled;
    /**
     * Consumed and cleared by the next runTask, which then resets the frame cursor through
     * applyRestart.
     */
    private boolean restartPending;
    private boolean restartAfterFirstFrame;
    /**
     * Decides the trim behaviour: once a frame was delivered the renderer has a canvas to patch,
     * so only a full-canvas update is needed; otherwise playback restarts.
     */
    private boolean frameDelivered;
    /**
     * Dropped updates were partial regions, so the next produced update must cover the whole
     * canvas.
     */
    private boolean fullCanvasPending;
    private boolean productionFinished;
    private boolean failed;
    private boolean closed;
    /**
     * Volatile because runTask reads it outside the lock when deciding whether to log.
     */
    private volatile boolean sourceClosed;
    /**
     * Full-canvas snapshot of frame 0, handed out as shared pixels and freed only on close or by
     * the closing task.
     */
    @Nullable
    private ByteBuffer firstFrame;
    /**
     * Volatile because poll and markActive write it without taking the lock.
     */
    private volatile long lastActiveNanos;
    /**
     * Read without the lock in markActive, so an active stream refreshes its clock without locking
     * each time.
     */
    private volatile boolean waitingForActivity;

    @Nullable
    private AnimatedFrameDecoder decoder;
    @Nullable
    private AnimatedFrameCompositor compositor;
    /**
     * nextFrameIndex and nextPlay are the next frame to produce and the number of completed loops.
     */
    private int nextFrameIndex;
    private int nextPlay;
    /** Frames before a corrupt frame; smaller than the frame count only after recovery. */
    private int playableFrameCount;

    /**
     * Uses the shared decoder pool and System.nanoTime.
     */
    AnimatedFrameStream(@NotNull AnimatedImage image, @NotNull String sourceName) {
        this(image, sourceName, SharedExecutor.INSTANCE, System::nanoTime);
    }

    /** Uses the given executor and clock instead of the shared executor and the system clock. */
    AnimatedFrameStream(@NotNull AnimatedImage image, @NotNull String sourceName,
                        @NotNull ScheduledExecutorService executor, @NotNull LongSupplier nanoClock) {
        this.image = image;
        this.sourceName = sourceName;
        this.executor = executor;
        this.nanoClock = nanoClock;
        // Four bytes per pixel; a 256x256 canvas needs 262144 bytes.
        this.canvasBytes = image.getWidth() * image.getHeight() * 4;
        this.playableFrameCount = image.getFrameCount();
        this.targetQueuedUpdates = resolveTargetQueuedUpdates(image, this.canvasBytes);
        // Starting from now keeps the stream from counting as inactive before its first poll.
        this.lastActiveNanos = nanoClock.getAsLong();
    }

    int getWidth() {
        return this.image.getWidth();
    }

    int getHeight() {
        return this.image.getHeight();
    }

    /**
     * Nothing decodes before this schedules the first task.
     */
    void start() {
        synchronized (this.lock) {
            this.scheduleTaskLocked();
        }
    }

    /** Returns the next decoded frame for rendering, or null while decoding falls behind. */
    @Nullable
    AnimatedFrameUpdate poll() {
        // Stamped before locking, so the wantsMoreUpdatesLocked check below doesn't treat the
        // stream as inactive.
        this.lastActiveNanos = this.nanoClock.getAsLong();
        AnimatedFrameUpdate update;
        synchronized (this.lock) {
            update = this.readyUpdates.pollFirst();
            if (update != null) {
                this.frameDelivered = true;
            }
            this.waitingForActivity = false;
            // Taking an update frees a queue slot, so the task may need to run again.
            this.scheduleTaskLocked();
        }
        return update;
    }

    /** Refreshes the activity time and resumes decoding if it stopped for inactivity. */
    void markActive() {
        this.lastActiveNanos = this.nanoClock.getAsLong();
        if (this.waitingForActivity) {
            synchronized (this.lock) {
                this.waitingForActivity = false;
                this.scheduleTaskLocked();
            }
        }
    }

    /** Returns a rendered frame's pixel buffer for reuse by the decoder. */
    void recycle(@NotNull AnimatedFrameUpdate update) {
        // Shared pixels come back as null here, so the first-frame snapshot stays with the stream.
        ByteBuffer buffer = update.takeOwnedPixels();
        if (buffer == null) {
            return;
        }
        synchronized (this.lock) {
            // Buffers are pooled only while more frames will be decoded, and only up to the target
            // count; any other buffer is freed outside the lock.
            if (!this.closed && !this.productionFinished && this.canPoolBufferLocked()) {
                this.freeBuffers.addLast(buffer);
                return;
            }
        }
        MemoryUtil.memFree(buffer);
    }

    /**
     * Starts the animation over. While the first frame is still held by the stream it can be
     * re-delivered immediately instead of waiting for file decoding to replay from frame zero.
     */
    @Nullable
    AnimatedFrameUpdate restart() {
        synchronized (this.lock) {
            if (this.closed || this.failed) {
                return null;
            }
            // An update being decoded right now will see the new generation and be discarded.
            this.generation++;
            this.dropReadyUpdatesLocked();
            ByteBuffer cachedFirstFrame = this.firstFrame;
            this.restartPending = true;
            // With a cached first frame the caller gets frame 0 at once and the task resumes at
            // frame 1; without it the task replays from frame 0.
            this.restartAfterFirstFrame = cachedFirstFrame != null;
            this.frameDelivered = cachedFirstFrame != null;
            this.fullCanvasPending = false;
            this.productionFinished = false;
            this.lastActiveNanos = this.nanoClock.getAsLong();
            this.scheduleTaskLocked();

            if (cachedFirstFrame == null) {
                return null;
            }
            // Frame 0 of play 0 with shared pixels, so recycling it never frees or pools
            // firstFrame.
            AnimatedFrameUpdate update = new AnimatedFrameUpdate(0, 0, displayDelayNanos(this.image.getFrame(0)));
            update.setFullCanvas(this.image.getWidth(), this.image.getHeight());
            update.setPixels(cachedFirstFrame, true);
            return update;
        }
    }

    /** Whether production has finished and every decoded frame was delivered. */
    boolean isFinished() {
        synchronized (this.lock) {
            // A pending restart or a task still running means more frames may still come.
            return this.productionFinished && !this.taskScheduled && this.readyUpdates.isEmpty() && !this.restartPending;
        }
    }

    boolean hasFailed() {
        synchronized (this.lock) {
            return this.failed;
        }
    }

    /** Native bytes currently owned by this stream. */
    long getNativeMemoryBytes() {
        synchronized (this.lock) {
            // Shared updates add nothing in ownedBytes, so the snapshot is counted once here.
            long bytes = this.firstFrame != null ? this.firstFrame.capacity() : 0L;
            for (AnimatedFrameUpdate update : this.readyUpdates) {
                bytes += ownedBytes(update);
            }
            for (ByteBuffer freeBuffer : this.freeBuffers) {
                bytes += freeBuffer.capacity();
            }
            return bytes;
        }
    }

    /**
     * Marks the source as closed, so later decoding errors are no longer logged, and closes
     * the image.
     */
    void closeSource() {
        synchronized (this.lock) {
            this.sourceClosed = true;
        }
        // The image is closed outside the lock; the task isn't stopped, and a read failure it hits
        // afterwards still marks the stream failed without logging.
        this.image.close();
    }

    @Override
    public void close() {
        ByteBuffer first;
        boolean taskRunning;
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.sourceClosed = true;
            this.generation++;
            this.dropReadyUpdatesLocked();
            this.freePooledBuffersLocked();
            // A scheduled task may be decoding without the lock and reading firstFrame, the
            // decoder and the compositor, so their release is left to finishClosedTaskLocked.
            taskRunning = this.taskScheduled;
            first = taskRunning ? null : this.firstFrame;
            if (!taskRunning) {
                this.firstFrame = null;
            }
        }
        // Closed outside the lock in both cases.
        this.image.close();
        if (taskRunning) {
            // The running task frees the first frame and the decoding state when it finishes.
            return;
        }
        if (first != null) {
            MemoryUtil.memFree(first);
        }
        this.releaseDecodingState();
    }

    /** Tops up the ring. Called from the shared executor thread only. */
    private void runTask() {
        long taskGeneration;
        boolean restart;
        boolean restartAfterFirst;
        boolean fullCanvas;
        ByteBuffer first;
        // Pending flags are copied under the lock so decoding can run without blocking poll on the
        // render thread.
        synchronized (this.lock) {
            if (this.closed) {
                this.finishClosedTaskLocked();
                return;
            }
            if (!this.wantsMoreUpdatesLocked()) {
                this.stopTaskLocked();
                return;
            }
            taskGeneration = this.generation;
            restart = this.restartPending;
            restartAfterFirst = this.restartAfterFirstFrame;
            fullCanvas = this.fullCanvasPending;
            // Cleared before decoding; a restart arriving meanwhile sets them again and bumps the
            // generation.
            this.restartPending = false;
            this.fullCanvasPending = false;
            first = this.firstFrame;
        }

        AnimatedFrameUpdate update = null;
        boolean fatal = false;
        try {
            if (restart) {
                // The cached frame is passed only when restart already delivered it; otherwise the
                // cursor replays from frame 0.
                this.applyRestart(restartAfterFirst ? first : null);
            }
            // A finished production after restart can't occur, because applyRestart resets
            // nextPlay to 0 and zero plays means endless looping.
            if (!this.isProductionFinished()) {
                update = this.produceNextUpdate(fullCanvas, first);
            }
        } catch (AnimatedImageSourceChangedException e) {
            fatal = true;
            if (!this.sourceClosed) {
                LOGGER.warn("[FANCYMENU] Stopped playing the {} image, because its file changed after it got loaded or can't get read anymore ({}): {}",
                        this.image.getFormatName(), e.getMessage(), this.sourceName);
            }
        } catch (IOException e) {
            fatal = true;
            if (!this.sourceClosed) {
                LOGGER.error("[FANCYMENU] Failed to decode the first frame of the {} image: {}",
                        this.image.getFormatName(), this.sourceName, e);
            }
        } catch (Throwable e) {
            fatal = true;
            if (!this.sourceClosed) {
                LOGGER.error("[FANCYMENU] Failed to decode the {} image: {}",
                        this.image.getFormatName(), this.sourceName, e);
            }
        }

        // A fatal error releases the decoding state and closes the image, and
        // wantsMoreUpdatesLocked then refuses all further tasks.
        synchronized (this.lock) {
            if (fatal) {
                // A failed stream never decodes again.
                this.failed = true;
                this.releaseDecodingState();
                this.image.close();
            }
            if (update != null) {
                // The generation check drops frames decoded for playback that a restart, trim or
                // close has replaced.
                if (this.closed || taskGeneration != this.generation) {
                    this.discardLocked(update);
                } else {
                    this.readyUpdates.addLast(update);
                }
            }
            if (this.closed) {
                this.finishClosedTaskLocked();
            } else if (this.wantsMoreUpdatesLocked()) {
                // Each run produces at most one frame and then resubmits, so tasks of other
                // streams queued on the few shared threads run between frames.
                this.executor.execute(this::runTask);
            } else {
                this.stopTaskLocked();
            }
        }
    }

    /** Decodes and composites the next frame. Background thread, no lock for decoder work. */
    @Nullable
    private AnimatedFrameUpdate produceNextUpdate(boolean fullCanvas, @Nullable ByteBuffer first) throws IOException {
        // The cursor is read without the lock because only the running task changes it.
        int index = this.nextFrameIndex;
        int play = this.nextPlay;
        AnimatedImageFrame rawFrame = this.image.getFrame(index);
        AnimatedFrameUpdate update = new AnimatedFrameUpdate(index, play, displayDelayNanos(rawFrame));

        // A later loop reuses the snapshot instead of decoding frame 0 again; the compositor
        // canvas is restored only when more frames follow it.
        if (index == 0 && first != null) {
            if (this.playableFrameCount > 1) {
                this.ensureCompositor().restoreFirstFrame(first);
            }
            update.setFullCanvas(this.image.getWidth(), this.image.getHeight());
            update.setPixels(first, true);
            // A single playable frame repeats the same pixels, unless a full-canvas upload is pending.
            update.setContentUnchanged(this.playableFrameCount == 1 && !fullCanvas);
            this.advance(index, play);
            return update;
        }

        AnimatedFrameCompositor activeCompositor = this.ensureCompositor();
        try {
            // After this call the update's rectangles decide what gets copied below.
            activeCompositor.composeFrame(index, this.ensureDecoder(), update);
        } catch (AnimatedImageSourceChangedException e) {
            throw e;
        } catch (IOException e) {
            // A broken frame 0 leaves nothing to play, so it stays fatal.
            if (index == 0) {
                throw e;
            }
            // The frames before a corrupt frame still play: cut the animation there instead of
            // throwing away pictures that were decoded fine.
            LOGGER.warn("[FANCYMENU] Frame {} of the {} image is corrupted, so the animation only plays the frames before it: {}",
                    index, this.image.getFormatName(), this.sourceName, e);
            // For a corrupt frame 5 of 10, frames 0 to 4 loop from now on and the current loop
            // counts as completed; this run returns no update and the task resubmits.
            this.playableFrameCount = index;
            this.nextFrameIndex = 0;
            this.nextPlay = play + 1;
            this.updateProductionFinished();
            return null;
        }

        // Set after composing, so it replaces whatever region the compositor recorded.
        if (fullCanvas) {
            update.setFullCanvas(this.image.getWidth(), this.image.getHeight());
        }

        if (index == 0) {
            // The snapshot takes a full canvas allocation; if storeFirstFrame rejects it, it is
            // freed there and this run yields nothing.
            ByteBuffer snapshot = MemoryUtil.memAlloc(this.canvasBytes);
            activeCompositor.writePixels(update, snapshot);
            if (!this.storeFirstFrame(snapshot)) {
                return null;
            }
            update.setPixels(snapshot, true);
            if (this.playableFrameCount == 1) {
                // A single-frame image has no second pass that could need any decoding state.
                this.releaseDecodingState();
            }
        } else if (update.getRectangleCount() == 0) {
            // Nothing changed on the canvas; the update still carries the frame's delay.
            update.setContentUnchanged(true);
        } else {
            // Owned buffer sized to the changed region only, which the renderer hands back through
            // recycle.
            ByteBuffer pixels = this.takeBuffer((int) (update.getPixelCount() * 4L));
            activeCompositor.writePixels(update, pixels);
            update.setPixels(pixels, false);
        }
        this.advance(index, play);
        return update;
    }

    /** Resets the production cursor; continues after the cached first frame when one is given. */
    private void applyRestart(@Nullable ByteBuffer cachedFirstFrame) {
        // Called on the task thread, which owns the cursor.
        this.nextFrameIndex = 0;
        this.nextPlay = 0;
        if (cachedFirstFrame != null) {
            if (this.playableFrameCount > 1) {
                this.ensureCompositor().restoreFirstFrame(cachedFirstFrame);
            }
            // Moves the cursor past frame 0, since restart already delivered it.
            this.advance(0, 0);
        } else {
            this.updateProductionFinished();
        }
    }

    private void advance(int index, int play) {
        int next = index + 1;
        // With 3 playable frames, index 2 of play 0 moves the cursor to index 0 of play 1.
        if (next >= this.playableFrameCount) {
            this.nextFrameIndex = 0;
            this.nextPlay = play + 1;
        } else {
            this.nextFrameIndex = next;
            this.nextPlay = play;
        }
        this.updateProductionFinished();
    }

    private void updateProductionFinished() {
        // A still image counts as one play.
        int totalPlays = this.image.isAnimated() ? this.image.getNumPlays() : 1;
        // 0 plays means the animation loops forever.
        boolean finished = totalPlays != 0 && this.nextPlay >= totalPlays;
        synchronized (this.lock) {
            this.productionFinished = finished;
        }
        if (finished) {
            // No further frame is needed; a later restart recreates both objects through
            // ensureCompositor and ensureDecoder.
            this.releaseDecodingState();
        }
    }

    private boolean isProductionFinished() {
        synchronized (this.lock) {
            return this.productionFinished;
        }
    }

    /** Publishes the first frame; returns false when the stream closed while decoding it. */
    private boolean storeFirstFrame(@NotNull ByteBuffer snapshot) {
        synchronized (this.lock) {
            // Only one snapshot is kept; a duplicate or one finished after close is freed at once.
            if (this.closed || this.firstFrame != null) {
                MemoryUtil.memFree(snapshot);
                return false;
            }
            this.firstFrame = snapshot;
            return true;
        }
    }

    /** Reuses a pooled buffer, growing the largest one when none is big enough. */
    @NotNull
    private ByteBuffer takeBuffer(int bytes) {
        // First fit; with 40000 bytes needed and a pool of 10000 and 30000 bytes, the 30000-byte
        // buffer is reallocated to 40000.
        ByteBuffer pooled = null;
        synchronized (this.lock) {
            ByteBuffer largestTooSmall = null;
            Iterator<ByteBuffer> iterator = this.freeBuffers.iterator();
            while (iterator.hasNext()) {
                ByteBuffer candidate = iterator.next();
                if (candidate.capacity() >= bytes) {
                    iterator.remove();
                    pooled = candidate;
                    break;
                }
                if (largestTooSmall == null || candidate.capacity() > largestTooSmall.capacity()) {
                    largestTooSmall = candidate;
                }
            }
            if (pooled == null && largestTooSmall != null) {
                this.freeBuffers.remove(largestTooSmall);
                pooled = largestTooSmall;
            }
        }
        // Allocation and reallocation happen outside the lock.
        if (pooled == null) {
            return MemoryUtil.memAlloc(bytes);
        }
        if (pooled.capacity() < bytes) {
            return MemoryUtil.memRealloc(pooled, bytes);
        }
        return pooled;
    }

    @NotNull
    private AnimatedFrameCompositor ensureCompositor() {
        // Created lazily on the task thread, so no lock is needed.
        AnimatedFrameCompositor activeCompositor = this.compositor;
        if (activeCompositor == null) {
            activeCompositor = new AnimatedFrameCompositor(this.image);
            this.compositor = activeCompositor;
        }
        return activeCompositor;
    }

    @NotNull
    private AnimatedFrameDecoder ensureDecoder() {
        AnimatedFrameDecoder activeDecoder = this.decoder;
        if (activeDecoder == null) {
            activeDecoder = this.image.createFrameDecoder();
            this.decoder = activeDecoder;
        }
        return activeDecoder;
    }

    /** Releases the decoder and the compositor. */
    private void releaseDecodingState() {
        // Fields are cleared before the objects are closed, so the next ensure call creates fresh
        // ones.
        AnimatedFrameDecoder activeDecoder = this.decoder;
        this.decoder = null;
        if (activeDecoder != null) {
            activeDecoder.close();
        }
        AnimatedFrameCompositor activeCompositor = this.compositor;
        this.compositor = null;
        if (activeCompositor != null) {
            activeCompositor.release();
        }
    }

    private void stopTaskLocked() {
        this.taskScheduled = false;
        // Lets the next markActive or poll reschedule decoding.
        this.waitingForActivity = true;
        if (this.wantsMoreUpdatesLocked()) {
            this.scheduleTaskLocked();
        } else {
            // When no more frames are wanted, arms the trim check so held memory is released after
            // the inactivity timeout.
            this.scheduleTrimCheckLocked();
        }
    }

    private boolean isInactiveLocked() {
        // True once 10 seconds pass without a poll or markActive.
        return this.nanoClock.getAsLong() - this.lastActiveNanos >= INACTIVITY_TIMEOUT_NANOS;
    }

    private boolean wantsMoreUpdatesLocked() {
        // A pending restart overrides a finished production.
        if (this.closed || this.failed || this.productionFinished && !this.restartPending) {
            return false;
        }
        if (this.isInactiveLocked()) {
            return false;
        }
        return this.readyUpdates.size() < this.targetQueuedUpdates;
    }

    private boolean canPoolBufferLocked() {
        // Buffers held by the renderer aren't counted, so the pool refills only as far as the
        // queue leaves room.
        return this.freeBuffers.size() + this.readyUpdates.size() < this.targetQueuedUpdates;
    }

    private void scheduleTaskLocked() {
        if (this.taskScheduled || !this.wantsMoreUpdatesLocked()) {
            return;
        }
        this.taskScheduled = true;
        this.executor.execute(this::runTask);
    }

    private void scheduleTrimCheckLocked() {
        if (this.trimCheckScheduled || this.closed) {
            return;
        }
        // Nothing to free, so no check is armed.
        if (this.readyUpdates.isEmpty() && this.freeBuffers.isEmpty()) {
            return;
        }
        this.trimCheckScheduled = true;
        // Waits until the timeout would end; with the last activity 3 seconds ago, the check runs
        // in 7 seconds, and it runs at once if the time has already passed.
        long delay = Math.max(0L, this.lastActiveNanos + INACTIVITY_TIMEOUT_NANOS - this.nanoClock.getAsLong());
        this.executor.schedule(this::runTrimCheck, delay, TimeUnit.NANOSECONDS);
    }

    private void runTrimCheck() {
        synchronized (this.lock) {
            this.trimCheckScheduled = false;
            if (this.closed) {
                return;
            }
            // Activity since arming moves the deadline, so the check is armed again.
            if (!this.isInactiveLocked()) {
                this.scheduleTrimCheckLocked();
                return;
            }

            // A running task arms a new check through stopTaskLocked when it stops.
            if (this.taskScheduled) {
                return;
            }
            this.waitingForActivity = true;
            // With production finished the queue is the last frames to play, so it is kept; only
            // pooled buffers are freed then.
            if (!this.productionFinished && !this.readyUpdates.isEmpty()) {
                // Drop the queued frames; decoding later continues with a full-canvas update, or
                // starts over when no frame was delivered yet.
                this.generation++;
                this.dropReadyUpdatesLocked();
                if (this.frameDelivered) {
                    this.fullCanvasPending = true;
                } else {
                    this.restartPending = true;
                    this.restartAfterFirstFrame = false;
                }
            }
            this.freePooledBuffersLocked();
        }
    }

    /**
     * Frees what close left to the task because the task might still be using it.
     */
    private void finishClosedTaskLocked() {
        this.taskScheduled = false;
        ByteBuffer first = this.firstFrame;
        this.firstFrame = null;
        if (first != null) {
            MemoryUtil.memFree(first);
        }
        this.releaseDecodingState();
        this.image.close();
    }

    private void dropReadyUpdatesLocked() {
        AnimatedFrameUpdate update;
        while ((update = this.readyUpdates.pollFirst()) != null) {
            this.discardLocked(update);
        }
    }

    private void discardLocked(@NotNull AnimatedFrameUpdate update) {
        ByteBuffer buffer = update.takeOwnedPixels();
        if (buffer == null) {
            return;
        }
        // After close every buffer is freed, since nothing will decode into it.
        if (this.closed || !this.canPoolBufferLocked()) {
            MemoryUtil.memFree(buffer);
        } else {
            this.freeBuffers.addLast(buffer);
        }
    }

    private void freePooledBuffersLocked() {
        ByteBuffer buffer;
        while ((buffer = this.freeBuffers.pollFirst()) != null) {
            MemoryUtil.memFree(buffer);
        }
    }

    private static long ownedBytes(@NotNull AnimatedFrameUpdate update) {
        ByteBuffer pixels = update.getPixels();
        // Shared first-frame pixels are counted once, through firstFrame.
        return pixels != null && !update.hasSharedPixels() ? pixels.capacity() : 0L;
    }

    private static long displayDelayNanos(@NotNull AnimatedImageFrame frame) {
        // A frame delay of 0 becomes 10 ms.
        return Math.max(MIN_FRAME_DELAY_NANOS, frame.delayNanos());
    }

    /**
     * At 40 ms per frame on a 256x256 canvas, the playback bound is 2 and the memory bound 64,
     * giving 2; at 10 ms it is min(6, 8, 64) = 6; a 2048x2048 canvas gives a memory bound of 1,
     * raised to 2.
     */
    private static int resolveTargetQueuedUpdates(@NotNull AnimatedImage image, int canvasBytes) {
        long totalDelayNanos = 0L;
        for (int i = 0; i < image.getFrameCount(); i++) {
            totalDelayNanos += displayDelayNanos(image.getFrame(i));
        }
        long averageDelayNanos = Math.max(MIN_FRAME_DELAY_NANOS, totalDelayNanos / image.getFrameCount());
        // Ceiling division: 80 ms over a 30 ms average gives 3.
        long bufferedUpdatesForPlaybackDuration = (QUEUED_PLAYBACK_NANOS + averageDelayNanos - 1L) / averageDelayNanos;
        long bufferedUpdatesForMemoryLimit = QUEUED_BYTES_LIMIT / canvasBytes;
        return (int) Math.max(
                MIN_QUEUED_UPDATES,
                Math.min(Math.min(MAX_QUEUED_UPDATES, bufferedUpdatesForPlaybackDuration), bufferedUpdatesForMemoryLimit)
        );
    }

    /** One small decoder pool shared by all animated frame streams. */
    private static final class SharedExecutor {

        private static final ScheduledExecutorService INSTANCE = create();

        @NotNull
        private static ScheduledExecutorService create() {
            // One thread per four processors, from 1 to 3: 8 cores give 2, 2 cores give 1, 16
            // cores give 3.
            int threads = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 4));
            AtomicInteger counter = new AtomicInteger();
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(threads, runnable -> {
                Thread thread = new Thread(runnable, "FancyMenu-AnimatedImageDecoder-" + counter.incrementAndGet());
                // Daemon threads don't keep the JVM alive, and the lower priority favours the
                // render thread.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.setUncaughtExceptionHandler((failedThread, throwable) ->
                        LOGGER.error("[FANCYMENU] Uncaught exception in animated image decoder thread '{}'.", failedThread.getName(), throwable));
                return thread;
            });
            // Cancelled scheduled tasks are taken off the queue at once instead of waiting there
            // until their delay ends.
            executor.setRemoveOnCancelPolicy(true);
            return executor;
        }

    }

}
