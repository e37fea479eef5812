package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;

/**
 * Overflow strategy that keeps the latest captured frames on disk in a rotating file queue.
 */
class LatestOverflowStrategy extends BaseOverflowStrategy {

    /**
     * Not serialized. deserializeData restores it from "recordingDirectory", and bindRecording
     * sets it otherwise.
     */
    transient File directory;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public void bindRecording(RecordingConfig recording) {
        // serializeData reads this directory, so bindRecording or deserializeData must run before
        // any serialization.
        directory = FileUtils.getRecordingDir(context, recording.getIdentifier());
        setRecording(new RotatingFileQueue(directory, recording.getMaxFrames()));
    }

    @Override
    public String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    public JsonObject serializeData(JsonSerializationContext jsonSerializationContext) {
        JsonObject data = new JsonObject();

        RotatingFileQueue rotateQueue = (RotatingFileQueue)getRecording();
        data.addProperty("recordingDirectory", directory.getPath());
        // The queue's writeIndex is stored as "size", and getFrameCount reports the same value.
        data.addProperty("size", rotateQueue.writeIndex);
        data.addProperty("maxSize", rotateQueue.maxFiles);

        return data;
    }

    @Override
    public void deserializeData(JsonObject data) {
        directory = new File(data.get("recordingDirectory").getAsString());
        RotatingFileQueue rotateQueue = RotatingFileQueue.create(directory);
        // Assigned after create(), so the saved counters replace whatever values the new queue
        // starts with.
        rotateQueue.writeIndex = data.get("size").getAsInt();
        rotateQueue.maxFiles = data.get("maxSize").getAsInt();
        setRecording(rotateQueue);
    }

    @Override
    public void applyScoreChange(CapturedFrame change) {
        getRecording().encodeFrame(change, 0);
    }

    @Override
    public int getFrameCount() {
        return ((RotatingFileQueue)getRecording()).writeIndex;
    }
}
