/*
 * Holds one capture session. The Builder fills its fields, requires an OverflowStrategy and a
 * ScreenCapture, and build calls start, which stamps dateCreated and registers the recording with
 * its strategy. startCapture posts a self-rescheduling task on the recording's own handler thread.
 * Each run asks the strategy whether to capture, and if so the ScreenCapture prepares the view and
 * delivers frames to the strategy's saveFrame under this identifier. The capture reports its size
 * back through onSizeChanged. Fields marked SerializedName are written by Gson and transient ones
 * are not, and finish sets dateFinished, which isFinished checks.
 */
package co.garlador.garlador.recording;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;

import co.garlador.garlador.capture.ScreenCapture;
import co.garlador.garlador.frame.Frame;
import co.garlador.garlador.util.Logger;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A recording that captures frames from a view into an {@link OverflowStrategy}.
 */
public final class Recording implements ScreenCapture.SizeListener {

    /**
     * Every Recording starts its own HandlerThread, so capture runs and cancellations are handled
     * one at a time on it.
     */
    final transient HandlerThread thread;
    final transient Handler handler;

    @SerializedName("overflowStrategy")
    OverflowStrategy overflowStrategy;

    @SerializedName("identifier")
    String identifier;

    @SerializedName("cropRect")
    Rect cropRect;

    @SerializedName("frameRate")
    int frameRate;

    /**
     * Stored as a 16-bit unsigned char: the Builder's cast keeps only the low 16 bits, so 70000
     * becomes 4464.
     */
    @SerializedName("lastFrameDelay")
    char lastFrameDelay;

    @SerializedName("playbackFrameRate")
    int playbackFrameRate;

    @SerializedName("maxFrames")
    int maxFrames;

    @SerializedName("width")
    int width;

    @SerializedName("height")
    int height;

    @SerializedName("dateFinished")
    private Date dateFinished;

    @SerializedName("dateCreated")
    private Date dateCreated;

    transient CaptureTask pendingCapture;
    transient ScreenCapture screenCapture;

    /**
     * The handler is bound to thread's Looper, so captures run on thread.
     */
    Recording() {
        thread = new HandlerThread("Recording");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Clearing dateFinished makes a restarted recording read as unfinished again.
     */
    void start() {
        dateCreated = new Date();
        dateFinished = null;
        overflowStrategy.addRecording(this);
    }

    /**
     * Runs on whatever thread the ScreenCapture delivers frames on, which for UnityScreenCapture
     * is its own handler thread, not this recording's.
     */
    private final transient ScreenCapture.FrameCallback frameCallback = new ScreenCapture.FrameCallback() {
        @Override
        public void onFrame(Frame frame) {
            overflowStrategy.saveFrame(frame, getIdentifier());
        }
    };

    /**
     * CaptureTask calls this on the recording's thread, and the logged time covers only the
     * synchronous prepare call, not any posted readback.
     */
    public void captureFrame(final View view) {
        final long start = System.nanoTime();
        if (overflowStrategy.shouldCapture(this)) {
            screenCapture.prepareCapture(view, cropRect, frameCallback);
        }
        Logger.logDuration("Recording.captureFrame", start);
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    public char getLastFrameDelay() {
        return lastFrameDelay;
    }

    public void setScreenCapture(ScreenCapture screenCapture) {
        this.screenCapture = screenCapture;
        this.screenCapture.setSizeListener(this);
    }

    public boolean isFinished() {
        return dateFinished != null;
    }

    private void markFinished() {
        dateFinished = new Date();
    }

    /**
     * Restarting only resets the dates and re-registers with the strategy; it does not post a
     * capture task.
     */
    public void restart() {
        start();
    }

    private class CaptureTask implements Runnable {

        private final View view;

        public CaptureTask(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            captureFrame(view);
            // Reschedules itself after integer division: frameRate 30 gives a 33 ms delay, a rate
            // above 1000 gives 0 ms, and a frameRate of 0 throws ArithmeticException on the
            // handler thread.
            handler.postDelayed(CaptureTask.this, (1000 / frameRate));

        }
    }

    /**
     * Cancels the previous task, then replaces pendingCapture.
     */
    public void startCapture(View view) {
        // Both posts go to the same queue, so the old task's removal runs before the new task's
        // first run.
        cancelCapture();
        pendingCapture = new CaptureTask(view);
        handler.post(pendingCapture);
    }

    public void finish() {
        cancelCapture();
        // dateFinished is set at once, while the removal of the task is only queued.
        markFinished();
    }

    /**
     * The removal is posted, so tasks already queued ahead of it still run first. It removes the
     * task pending when this is called, not one a later startCapture sets.
     */
    public void cancelCapture() {
        final CaptureTask task = pendingCapture;
        // The removal runs on the handler thread, so it cannot land while the task is mid-run.
        // removeCallbacks also drops the task's pending delayed repost.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(task);
            }
        });
    }

    @Override
    public String toString() {
        return "Recording{" +
                "screenCapture=" + screenCapture +
                ", overflowStrategy=" + overflowStrategy +
                ", identifier='" + identifier + '\'' +
                ", cropRect=" + cropRect +
                ", frameRate=" + frameRate +
                ", lastFrameDelay=" + lastFrameDelay +
                ", playbackFrameRate=" + playbackFrameRate +
                ", maxFrames=" + maxFrames +
                ", dateFinished=" + dateFinished +
                ", dateCreated=" + dateCreated +
                '}';
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Recording recording = (Recording) o;

        // Equality and hashCode depend only on identifier, so two recordings with the same
        // identifier are equal, and identifier must not be null here.
        return identifier.equals(recording.identifier);

    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Configuration of a recording: identifier, overflow strategy name and crop rect.
     */
    public static class Config {

        private String identifier;

        private String strategyName;

        private Rect cropRect;

        private Config(String identifier, String strategyName, Rect cropRect) {
            this.identifier = identifier;
            // A null strategy name falls back to "latest", while a null identifier is stored as
            // null and later reads as "default" through getIdentifier.
            this.strategyName = strategyName != null ? strategyName : OverflowStrategy.LATEST;
            this.cropRect = cropRect;
        }

        @Keep
        public static Config create(String identifier, String strategyName, Rect cropRect) {
            return new Config(identifier, strategyName, cropRect);
        }

        /**
         * Each shortcut leaves the other values null, so withCrop(r) reads as identifier "default"
         * and strategy "latest".
         */
        @Keep
        public static Config withCrop(Rect cropRect) {
            return new Config(null, null, cropRect);
        }

        @Keep
        public static Config withId(String identifier) {
            return new Config(identifier, null, null);
        }

        @Keep
        public static Config withStrategy(String strategyName) {
            return new Config(null, strategyName, null);
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public String getIdentifier() {
            return identifier != null ? identifier : "default";
        }

        public String getStrategy() {
            return strategyName;
        }

    }

    public static class Builder {

        private Recording recording;

        public Builder() {
            recording = new Recording();
            recording.identifier = "default";
        }

        public Builder setIdentifier(String identifier) {
            recording.identifier = identifier;
            return this;
        }

        public Builder setOverflowStrategy(OverflowStrategy overflowStrategy) {
            recording.overflowStrategy = overflowStrategy;
            return this;
        }

        public Builder setLastFrameDelay(int lastFrameDelay) {
            recording.lastFrameDelay = (char) lastFrameDelay;
            return this;
        }

        public Builder setMaxFrames(int maxFrames) {
            // Clamped to at least 2: 0 or 1 become 2, while 5 stays 5.
            recording.maxFrames = maxFrames < 2 ? 2 : maxFrames;
            return this;
        }

        public Builder setPlaybackFrameRate(int playbackFrameRate) {
            recording.playbackFrameRate = playbackFrameRate;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            recording.frameRate = frameRate;
            return this;
        }

        public Builder setCropRect(@Nullable Rect cropRect) {
            recording.cropRect = cropRect;
            return this;
        }

        public Builder setScreenCapture(ScreenCapture screenCapture) {
            recording.setScreenCapture(screenCapture);
            return this;
        }

        /**
         * The strategy is checked before the capture. Because build calls start, the returned
         * recording is already registered with its strategy.
         */
        public Recording build() {
            if (recording.overflowStrategy == null) {
                throw new IllegalStateException("Recording must have an OverflowStrategy");
            } else if (recording.screenCapture == null) {
                throw new IllegalStateException("Recording must have a ScreenCapture");
            } else {
                recording.start();
            }
            return recording;
        }

    }

}
