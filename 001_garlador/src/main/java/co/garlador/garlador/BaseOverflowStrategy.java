/*
 * Base for the strategies a recording uses to take in frames through addFrame and report the
 * frames it kept. A factory maps each OverflowStrategy value to a subclass. Each subclass supplies
 * its name, its frame handling and its own JSON state. The base holds an optional FrameStore and
 * default versions of the score calls. The nested Gson adapter stores a strategy as a name plus a
 * data object and restores it by picking the subclass from the name, then calling loadData.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

abstract class BaseOverflowStrategy {

    /**
     * volatile so a store set on one thread is seen by readers on another; it stays null until
     * setFrameStore, and getFrameFiles treats null as having no frames.
     */
    private volatile FrameStore frameStore;
    /**
     * transient keeps default Gson reflection away from the Context; after a restore, the adapter
     * passes its own Context to the constructor instead.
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
     * The base version only logs a warning naming the current strategy and drops the score.
     */
    void registerScoreChange(int score) {
        DebugLogger.logWarning(
                "RegisterScoreChange was called incorrectly, the current recording does not " +
                        "use the highlight overflow strategy (was %s)",
                getName()
        );
    }

    /**
     * The base version logs a warning and reports a score of 0.
     */
    int getRecordingScore() {
        DebugLogger.logWarning(
                "getRecordingScore called for recording not using the highlight" +
                        "overflow strategy (was %s)",
                getName()
        );
        return 0;
    }

    /**
     * The base version accepts every frame, whether or not it is the last.
     */
    boolean accepts(boolean lastFrame) {
        return true;
    }

    abstract void attachRecording(Recording recording);

    @NonNull
    List<File> getFrameFiles() {
        // With no store set, an empty immutable list is returned; otherwise the list comes from
        // the store.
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

    /**
     * Writes {"name": getName(), "data": serializeData(...)} and rebuilds strategies with the
     * Context passed in here, since each strategy constructor needs one.
     */
    static class Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {

        private final Context context;

        public Serializer(Context context) {
            this.context = context;
        }

        public JsonElement serializeStrategy(
                BaseOverflowStrategy strategy,
                Type typeOfSrc,
                JsonSerializationContext context
        ) {
            JsonObject json = new JsonObject();
            json.addProperty("name", strategy.getName());
            json.add("data", strategy.serializeData(context));
            return json;
        }

        public BaseOverflowStrategy deserializeStrategy(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext
        ) {
            JsonObject json = jsonElement.getAsJsonObject();
            String name = json.get("name").getAsString();
            JsonObject data = json.getAsJsonObject("data");
            BaseOverflowStrategy strategy;
            // Names are compared with the toString of the enum values. Only LATEST and HIGHLIGHT
            // are matched explicitly, so any other name, including an unknown one, becomes a
            // TimelapseBuffer. Example: {"name": value of HIGHLIGHT.toString(), "data": {...}}
            // yields a HighlightOverflowStrategy, which then restores its own fields from data.
            if (name.equals(OverflowStrategy.LATEST.toString())) {
                strategy = new LatestOverflowStrategy(context);
            } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
                strategy = new HighlightOverflowStrategy(context);
            } else {
                strategy = new TimelapseBuffer(context);
            }
            strategy.loadData(data);
            return strategy;
        }

        @Override
        public JsonElement serialize(BaseOverflowStrategy strategy, Type type, JsonSerializationContext context) {
            return serializeStrategy(strategy, type, context);
        }

        @Override
        public BaseOverflowStrategy deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            return deserializeStrategy(element, type, context);
        }
    }
}
