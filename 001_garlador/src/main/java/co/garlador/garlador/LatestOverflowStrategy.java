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
     * Not serialized. loadData restores it from "recordingDirectory", and attachRecording
     * sets it otherwise.
     */
    transient File directory;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public void attachRecording(Recording recording) {
        // serializeData reads this directory, so attachRecording or loadData must run before
        // any serialization.
        directory = CoreUtils.getDirectory(context, recording.getIdentifier());
        setFrameStore(new RotatingFileQueue(directory, recording.getMaxFrames()));
    }

    @Override
    public String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    public JsonObject serializeData(JsonSerializationContext jsonSerializationContext) {
        JsonObject data = new JsonObject();

        RotatingFileQueue rotateQueue = (RotatingFileQueue)getFrameStore();
        data.addProperty("recordingDirectory", directory.getPath());
        // The queue's writeCount is stored as "size"; getFrameCount caps it at the capacity.
        data.addProperty("size", rotateQueue.writeCount);
        data.addProperty("maxSize", rotateQueue.capacity);

        return data;
    }

    @Override
    public void loadData(JsonObject data) {
        directory = new File(data.get("recordingDirectory").getAsString());
        RotatingFileQueue rotateQueue = RotatingFileQueue.create(directory);
        // Assigned after create(), so the saved counters replace whatever values the new queue
        // starts with.
        rotateQueue.writeCount = data.get("size").getAsInt();
        rotateQueue.capacity = data.get("maxSize").getAsInt();
        setFrameStore(rotateQueue);
    }

    @Override
    public void addFrame(Frame frame) {
        getFrameStore().addFrame(frame, 0);
    }

    @Override
    public int getFrameCount() {
        RotatingFileQueue rotateQueue = (RotatingFileQueue)getFrameStore();
        return Math.min(rotateQueue.writeCount, rotateQueue.capacity);
    }
}
