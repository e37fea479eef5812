package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Base for the per-recording overflow strategies. create() picks the subclass from the config, and
 * the Serializer picks it from the stored name.
 */
abstract class BaseOverflowStrategy {

    /**
     * volatile, so a store set on one thread is visible to readers on another. It is null until
     * setFrameStore is called.
     */
    private volatile FrameStore frameStore;
    /**
     * transient keeps the Context out of Gson and Java serialization.
     */
    protected final transient Context context;

    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    @NonNull
    static BaseOverflowStrategy create(Context context, OverflowStrategy overflow) {
        switch (overflow) {
            case LATEST:
                return new LatestOverflowStrategy(context);
            case TIMELAPSE:
                return new TimelapseBuffer(context);
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(context);
            // Only reached for a value not listed above, so the caller still gets a working
            // strategy.
            default:
                DebugLogger.logWarning(
                        "Invalid overflow strategy given, using latest instead");
                return new LatestOverflowStrategy(context);
        }
    }

    abstract String getName();

    abstract JsonObject serializeData(JsonSerializationContext context);

    abstract void loadData(JsonObject jsonData);

    abstract void addFrame(Frame frame);

    /**
     * Only the highlight strategy tracks scores. Here the score is ignored with a warning.
     */
    void registerScoreChange(int score) {
        DebugLogger.logWarning(
                "RegisterScoreChange was called incorrectly, the current recording does not " +
                        "use the highlight overflow strategy (was %s)",
                getName()
        );
    }

    /**
     * Strategies without scoring report 0.
     */
    int getRecordingScore() {
        DebugLogger.logWarning(
                "getRecordingScore called for recording not using the highlight" +
                        "overflow strategy (was %s)",
                getName()
        );
        return 0;
    }

    boolean accepts(boolean lastFrame) {
        return true;
    }

    abstract void attachRecording(Recording recording);

    @NonNull
    List<File> getFrameFiles() {
        // A missing store means there are no frames yet, so this returns an empty list rather than
        // failing.
        if (frameStore == null) {
            return Collections.emptyList();
        } else {
            return frameStore.listFrames();
        }
    }

    abstract int getFrameCount();

    FrameStore getFrameStore() {
        return frameStore;
    }

    void setFrameStore(FrameStore frameStore) {
        this.frameStore = frameStore;
    }
}
