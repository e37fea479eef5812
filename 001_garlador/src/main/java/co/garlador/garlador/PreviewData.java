package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the frames of a recording for preview playback and tracks the current playback position.
 */
public class PreviewData {

    /** Set of preview files */
    PreviewFrame[] frames;

    /** How long to show the last frame, in milliseconds. */
    final int lastFrameDelayMs;

    /** Frames per second during playback. */
    private final int playbackFrameRate;

    /**
     * -1 means no frame has been shown yet, so the first getNextFrame moves to index 0.
     */
    private int currentIndex = -1;
    private final AtomicBoolean repeat = new AtomicBoolean(true);

    /**
     * Used to wait for loading of frames in this instance.
     */
    final CountDownLatch loadLatch = new CountDownLatch(1);

    private PreviewData(@NonNull final Recording recording) {
        lastFrameDelayMs = recording.getFrameDelay();
        playbackFrameRate = recording.computePlaybackFrameRate();

        final List<File> files = recording.waitAndGetFrames(0);
        loadFrames(files);

        DebugLogger.setActionIntAttribute("frames", files.size());
        DebugLogger.setActionIntAttribute("height", recording.getHeight());
        DebugLogger.setActionIntAttribute("width", recording.getWidth());
        DebugLogger.setActionIntAttribute("targetFrameRate", recording.getTargetFrameRate());
        DebugLogger.setActionIntAttribute("frameRate", recording.getFrameRate());
        DebugLogger.setActionIntAttribute("playbackFrameRate", recording.computePlaybackFrameRate());
    }

    /** Create a list of local frames */
    synchronized void loadFrames(final List<File> files) {
        this.frames = new PreviewFrame[files.size()];
        // Integer division: a rate of 30 gives 33 ms per frame. A rate of 0 would throw
        // ArithmeticException.
        final int msBetweenFrames = 1000 / this.playbackFrameRate;
        for (int i = 0; i < files.size(); i++) {
            this.frames[i] = new PreviewFrame(files.get(i).getAbsolutePath(), msBetweenFrames);
        }
    }

    /** Number of frames to be shown */
    @Keep
    public synchronized int getNumberOfFrames() {
        return this.frames.length;
    }

    /**
     * Advances to the next frame and returns it, or null when there are no frames or the end is
     * reached without repeat
     */
    @Keep
    @Nullable
    public PreviewFrame getNextFrame() {
        // The check is made under the lock, but the latch is awaited outside it. This lets the
        // synchronized loadFrames run while this thread waits.
        final boolean atLastFrame;
        synchronized (this) {
            atLastFrame = this.currentIndex == getNumberOfFrames() - 1;
        }
        if (atLastFrame) {
            try {
                // Wait for loading to finish before wrapping around
                this.loadLatch.await();
            } catch (InterruptedException e) {
                // Restore the interrupt flag for whoever owns this thread.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            // The currentIndex > 0 test means a one-frame preview ignores repeat and returns that
            // frame on every call.
            if ((this.currentIndex > 0) && (this.currentIndex == getNumberOfFrames() - 1)) {
                if (!this.repeat.get()) {
                    return null;
                }
            }
            // With no frames left to show, as when the loader found the recording's frames gone,
            // there is no next frame.
            if (getNumberOfFrames() == 0) {
                return null;
            }
            // Wraps from the last index back to 0; with 5 frames, index 4 becomes 0.
            this.currentIndex = (this.currentIndex + 1) % getNumberOfFrames();
            return currentFrame();
        }
    }

    /** Sets whether the preview loops */
    @Keep
    public void setRepeat(boolean repeat) {
        this.repeat.set(repeat);
    }

    /** Returns the current frame based on the set {@link PreviewData#currentIndex} */
    synchronized PreviewFrame currentFrame() {
        // A negative index, as before the first advance, maps to frame 0.
        final int safeIndex = Math.min(Math.max(0, this.currentIndex), this.frames.length);
        return this.frames[safeIndex];
    }

    /** Returns the playback frame rate of the recording */
    @Keep
    public int getPlaybackFrameRate() {
        return this.playbackFrameRate;
    }

    /** Returns how long the last frame is shown, in milliseconds */
    @Keep
    public int getLastFrameDelayMs() {
        return this.lastFrameDelayMs;
    }

    /**
     * Returns at once. The loader thread gets the same instance and is named after the recording
     * identifier.
     */
    static PreviewData startLoading(@NonNull final Context context, @NonNull final Recording recording) {
        final PreviewData previewData = new PreviewData(recording);
        final FrameOverlay frameOverlay = recording.getFrameOverlay();
        final List<File> frames = recording.waitAndGetFrames(0);
        // Monotonic timestamp taken just before the loader thread starts, not the recording's
        // creation date.
        final long startTime = System.nanoTime();
        new Thread(
                null,
                new PreviewLastFrameTask(startTime, frames, recording, previewData, frameOverlay, context),
                "GarladorPreviewLoader-" + recording.getIdentifier()
        ).start();
        return previewData;
    }
}
