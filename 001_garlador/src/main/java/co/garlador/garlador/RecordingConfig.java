package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Recording Config class is used as a Builder class used for creating
 * {@link ImmutableRecordingConfig} objects
 */
public final class RecordingConfig extends ImmutableRecordingConfig {

    /**
     * Boxed on purpose: null means no explicit playback rate was set. Once it is non-null,
     * frameRate no longer changes the playback rate. It is volatile so all threads see the change.
     */
    private volatile Boolean playbackRateSet;

    /**
     * Combines this config with another one into a new {@link ImmutableRecordingConfig} object.
     * <p>
     * Values set on {@code toMerge} take precedence over the values of this object.
     * A max frames of 1 combined with the timelapse strategy falls back to the latest strategy.
     *
     * @param toMerge The {@link RecordingConfig} object to merge with this object.
     * @return The resulting {@link ImmutableRecordingConfig} object
     */
    @NonNull
    ImmutableRecordingConfig merge(@Nullable final RecordingConfig toMerge) {
        // Field by field, a non-null value on toMerge wins, otherwise this object's value is kept.
        // Neither input is modified.
        final ImmutableRecordingConfig result = new ImmutableRecordingConfig();
        final Reference<OverflowStrategy> newOverflowStrategy = (toMerge != null && toMerge.overflowStrategy != null) ? toMerge.overflowStrategy : overflowStrategy;
        final Integer newMaxFrames = (toMerge != null && toMerge.maxFrames != null) ? toMerge.maxFrames : maxFrames;
        // The fallback applies only to the result; both source configs keep timelapse.
        if ((newMaxFrames != null) && (newMaxFrames == 1) && (newOverflowStrategy != null) && newOverflowStrategy.get().equals(OverflowStrategy.TIMELAPSE)) {
            DebugLogger.logWarning("maxFrames=1 and strategy=timelapse are incompatible, using latest instead");
            result.overflowStrategy = new SoftReference<>(OverflowStrategy.LATEST);
        } else {
            result.overflowStrategy = newOverflowStrategy;
        }
        result.maxFrames = newMaxFrames;
        // With no config to merge, every field below is copied from this object.
        if (toMerge == null) {
            result.cropRect = this.cropRect;
            result.frameRate = this.frameRate;
            result.playbackFrameRate = this.playbackFrameRate;
            result.lastFrameDelay = this.lastFrameDelay;
            result.lastFrameOverlay = this.lastFrameOverlay;
            result.lastFrameOverlayAsset = this.lastFrameOverlayAsset;
            result.peakLocation = this.peakLocation;
            result.recordingId = this.recordingId;
        } else {
            result.cropRect = (toMerge.cropRect != null) ? toMerge.cropRect : this.cropRect;
            result.frameRate = (toMerge.frameRate != null) ? toMerge.frameRate : this.frameRate;
            result.playbackFrameRate = (toMerge.playbackFrameRate != null) ? toMerge.playbackFrameRate : this.playbackFrameRate;
            result.lastFrameDelay = (toMerge.lastFrameDelay != null) ? toMerge.lastFrameDelay : this.lastFrameDelay;
            result.lastFrameOverlay = (toMerge.lastFrameOverlay != null) ? toMerge.lastFrameOverlay : this.lastFrameOverlay;
            result.lastFrameOverlayAsset = (toMerge.lastFrameOverlayAsset != null) ? toMerge.lastFrameOverlayAsset : this.lastFrameOverlayAsset;
            result.peakLocation = (toMerge.peakLocation != null) ? toMerge.peakLocation : this.peakLocation;
            result.recordingId = (toMerge.recordingId != null) ? toMerge.recordingId : this.recordingId;
        }
        return result;
    }

    /**
     * Sets the string id of a recording.
     *
     * @param recordingId an id, {@code null} is stored as an empty string
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig id(@Nullable String recordingId) {
        // Because null becomes "", an id set to null still counts as set in merge and overrides
        // the other config's id.
        this.recordingId = (recordingId != null) ? recordingId : "";
        return this;
    }

    /**
     * Set how long to linger on the last frame of the recording during playback.
     *
     * @param lastFrameDelayMs Time in milliseconds, minimum 0
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from = 0) int lastFrameDelayMs) {
        // @IntRange is only a lint hint, so negative values reach this method and are clamped
        // rather than rejected.
        if (lastFrameDelayMs < 0) {
            DebugLogger.logWarning("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelayMs = 0;
        }
        this.lastFrameDelay = lastFrameDelayMs;
        return this;
    }

    /**
     * Set the maximum number of frames of a recording.
     *
     * @param maxFrames Minimum 1.
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 1) int maxFrames) {
        // Values below 1, including 0 and negatives, are stored as 1.
        if (maxFrames < 1) {
            DebugLogger.logWarning("Attempted to set max frames to less than 1, setting to 1");
            this.maxFrames = 1;
        } else {
            this.maxFrames = maxFrames;
        }
        return this;
    }

    /**
     * Set the frame rate used for playback.
     * <p>
     * Once set, changing the capture frame rate no longer changes the playback frame rate.
     *
     * @param frameRate minimum 1.
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int frameRate) {
        // The flag is set before clamping, so even an out-of-range value marks the playback rate
        // as explicit.
        this.playbackRateSet = true;
        if (frameRate < 1) {
            DebugLogger.logWarning("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
        } else {
            this.playbackFrameRate = frameRate;
        }
        return this;
    }

    /**
     * Set where in the recording the most interesting part is.
     *
     * @param location number between 0 (first frame) and 1 (last frame).
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig peakLocation(@FloatRange(from = 0.0, to = 1.0) double location) {
        // NaN fails both comparisons and is stored unchanged.
        if (location < 0) {
            DebugLogger.logWarning("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0.0;
        } else if (location > 1) {
            DebugLogger.logWarning("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1.0;
        } else {
            this.peakLocation = location;
        }
        return this;
    }

    /**
     * Set the frame rate of the captured frames.
     * <p>
     * Unless a playback frame rate was set, the playback frame rate becomes 1.2 times this rate.
     *
     * @param frameRate Minimum 1.
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        // Has no @IntRange hint, but it clamps the same way as the other setters.
        if (frameRate < 1) {
            DebugLogger.logWarning("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
        } else {
            this.frameRate = frameRate;
        }
        // Must come after the assignment, because the derived playback rate reads the new frame
        // rate.
        this.applyPlaybackRate();
        return this;
    }

    /**
     * Set the captured frames to be cropped to the rectangle provided.
     *
     * @param cropRect a rectangle, or {@code null} to not do any cropping
     * @return this instance for chaining
     */
    RecordingConfig cropRect(@Nullable Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    /**
     * The strategy to decide what frames to discard when there are more than {@code maxFrames}.
     *
     * @param overflowStrategy a {@link OverflowStrategy}
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        // The strategy is held through a SoftReference, so merge reads it through get().
        this.overflowStrategy = new SoftReference<>(overflowStrategy);
        return this;
    }

    /**
     * Sets the base overflow strategy.
     *
     * @param baseOverflowStrategy base overflow strategy to use
     * @return this instance for chaining
     */
    RecordingConfig baseOverflowStrategy(BaseOverflowStrategy baseOverflowStrategy) {
        this.strategy = baseOverflowStrategy;
        return this;
    }

    /**
     * Sets the asset used as overlay on the last frame.
     *
     * @param lastFrameOverlayAsset the asset to show on the recording.
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(String lastFrameOverlayAsset) {
        this.lastFrameOverlayAsset = lastFrameOverlayAsset;
        return this;
    }

    /**
     * Sets the drawable resource used as overlay on the last frame.
     *
     * @param drawableResId Resource id of the overlay image
     * @return this instance for chaining
     */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int drawableResId) {
        this.lastFrameOverlay = drawableResId;
        return this;
    }

    /**
     * Sets the overlay for the last frame.
     *
     * @param frameOverlay may be {@code null} to not apply a frame overlay
     * @return this instance for chaining
     */
    RecordingConfig setFrameOverlay(FrameOverlay frameOverlay) {
        this.frameOverlay = frameOverlay;
        return this;
    }

    /** Derives the playback frame rate from the capture frame rate unless it was set explicitly. */
    private void applyPlaybackRate() {
        // Any non-null value counts as explicitly set, even one that was clamped.
        if (this.playbackRateSet != null)
            return;
        // Worked example: 30 gives 36, and 24 gives 28.8, rounded to 29.
        this.playbackFrameRate = Math.round(frameRate * 1.2f);
    }
}
