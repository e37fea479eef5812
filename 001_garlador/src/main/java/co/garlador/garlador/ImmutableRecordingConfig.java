/*
 * Holds recording settings as nullable fields, where null means unset. Each public getter
 * substitutes a default: 10 fps capture, 12 fps playback, 50 frames, a 1000 ms last-frame delay, a
 * 0.7 peak location and the LATEST strategy. The last-frame overlay is resolved lazily.
 * createRecording first stores a new overflow strategy in this object and then builds a Recording
 * from it.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {
    private static final OverflowStrategy DEFAULT_STRATEGY = OverflowStrategy.LATEST;

    String recordingId;
    /**
     * Read through Reference.get in getOverflowStrategy; a null reference means LATEST.
     */
    Reference<OverflowStrategy> overflowStrategy;
    Integer maxFrames;
    Integer lastFrameDelay;
    Integer frameRate;
    Integer playbackFrameRate;
    Double peakLocation;
    Integer lastFrameOverlay;
    String lastFrameOverlayAsset;
    Rect cropRect;
    FrameOverlay frameOverlay;
    /**
     * Null until createRecording assigns it.
     */
    BaseOverflowStrategy strategy;

    @NonNull
    @Keep
    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    @Nullable
    Rect getCropRect() {
        return cropRect;
    }

    @Keep
    public int getFrameRate() {
        return frameRate == null ? 10 : frameRate;
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate == null ? 12 : playbackFrameRate;
    }

    @Keep
    public int getLastFrameDelay() {
        return lastFrameDelay == null ? 1000 : lastFrameDelay;
    }

    @Keep
    public double getPeakLocation() {
        return peakLocation == null ? 0.7 : peakLocation;
    }

    @NonNull
    @Keep
    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategy == null ? DEFAULT_STRATEGY : overflowStrategy.get();
    }

    @Keep
    public int getMaxFrames() {
        return maxFrames == null ? 50 : maxFrames;
    }

    @Keep
    public int getLastFrameOverlay() {
        return lastFrameOverlay == null ? 0 : lastFrameOverlay;
    }

    @Nullable
    @Keep
    public String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }

    @Nullable
    FrameOverlay getFrameOverlay() {
        // Resolution order is the cached overlay, then the drawable id, then the asset name. With
        // both an id and an asset set, the asset is ignored. The first match is cached, so later
        // calls return that instance even if the id or asset changes.
        if (frameOverlay != null) {
            return frameOverlay;
        }

        if (lastFrameOverlay != null) {
            return frameOverlay = new UriBitmapOverlay(lastFrameOverlay);
        }

        if (lastFrameOverlayAsset != null) {
            return frameOverlay = new AssetFrameOverlay(lastFrameOverlayAsset);
        }

        return null;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps number formatting the same whatever the device locale.
        return String.format(Locale.ENGLISH,
                "RecordingConfig(" +
                        "id=\"%s\", " +
                        "maxFrames=%d, " +
                        "lastFrameDelay=%dms, " +
                        "frameRate=%dfps, " +
                        "playbackFrameRate=%dfps, " +
                        "overflowStrategy=\"%s\", " +
                        "%s" +
                        ")",
                getRecordingId(),
                getMaxFrames(),
                getLastFrameDelay(),
                getFrameRate(),
                getPlaybackFrameRate(),
                getOverflowStrategy(),
                getFrameOverlay() == null ? "lastFrameOverlay=null" : getFrameOverlay().toString()
        );
    }

    Recording createRecording(Context context) {
        // Each call replaces any earlier strategy with a fresh one before this config is passed to
        // the new Recording.
        strategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new Recording(this);
    }
}
