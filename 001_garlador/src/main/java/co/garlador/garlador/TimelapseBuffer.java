/*
 * Keeps a recording's frame count bounded by thinning: it stores every rate-th frame. Whenever the
 * frames on disk exceed four thirds of maxFrames, it doubles rate and evicts frames through the
 * frame directory. attachRecording or loadData must run first to set the directory, frame store
 * and counters. The caller then asks accepts about each incoming frame and calls addFrame only
 * when it returns true. The fields are transient, so state is persisted through serializeData and
 * loadData.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.Locale;

class TimelapseBuffer extends BaseOverflowStrategy {
    // Stateful fields
    transient int frameNumber;
    transient int rate;
    transient int framesBeforeNextStorage;
    transient int framesOnDisk;

    transient File rootDirectory;
    transient File bufferDirectory;
    transient int maxFrames;

    protected TimelapseBuffer(Context context) {
        super(context);
        rootDirectory = CoreUtils.getRootDirectory(context);
    }

    @Override
    public void attachRecording(Recording recording) {
        bufferDirectory = CoreUtils.getExistingDirectory(context, recording.getIdentifier());
        setFrameStore(new FrameDirectory(bufferDirectory));
        rate = 1;
        framesBeforeNextStorage = 1;
        // frameNumber starts at -1 so that the first accepts call advances it to 0 and, with the
        // counter at 1, accepts that frame.
        frameNumber = -1;
        maxFrames = recording.getMaxFrames();
    }

    @Override
    public String getName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }

    @Override
    public JsonObject serializeData(JsonSerializationContext context) {
        JsonObject data = new JsonObject();
        data.addProperty("bufferDirectory", bufferDirectory.getPath());
        data.addProperty("garladorDirectory", rootDirectory.getPath());
        data.addProperty("frameNumber", frameNumber);
        data.addProperty("maxFrames", maxFrames);
        data.addProperty("rate", rate);
        data.addProperty("framesOnDisk", framesOnDisk);
        data.addProperty("framesBeforeNextStorage", framesBeforeNextStorage);
        return data;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
                "TimelapseBuffer(frameNumber=%d, rate=%d, , framesBeforeStorage=%d, framesOnDisk=%d)",
                frameNumber, rate, framesBeforeNextStorage, framesOnDisk
        );
    }

    @Override
    public void loadData(JsonObject data) {
        rootDirectory = new File(data.get("garladorDirectory").getAsString());
        rate = data.get("rate").getAsInt();
        framesBeforeNextStorage = data.get("framesBeforeNextStorage").getAsInt();
        frameNumber = data.get("frameNumber").getAsInt();
        framesOnDisk = data.get("framesOnDisk").getAsInt();
        bufferDirectory = new File(data.get("bufferDirectory").getAsString());
        setFrameStore(FrameDirectory.create(bufferDirectory));
        maxFrames = data.get("maxFrames").getAsInt();
    }

    @Override
    public boolean accepts(boolean droppedLastFrame) {
        framesBeforeNextStorage--;

        // A dropped frame forces the next frame to be stored and moves frameNumber to the next
        // multiple of rate: 5 with rate 4 becomes 8, and 8 becomes 12.
        if (droppedLastFrame) {
            framesBeforeNextStorage = 0;
            frameNumber = frameNumber + rate - frameNumber % rate;
        } else {
            frameNumber++;
        }

        return framesBeforeNextStorage <= 0;
    }

    @Override
    public void addFrame(Frame frame) {
        getFrameStore().addFrame(frame, frameNumber);
        framesOnDisk++;

        // With maxFrames 30, 40 frames may sit on disk; the 41st doubles rate, capped at 2^20.
        int maxStoredFrames = maxFrames * 4 / 3;

        if (framesOnDisk > maxStoredFrames) {
            rate = (int) Math.min(rate * 2, Math.pow(2, 20));
            evictOldFrames();
        }
        // Schedules the next store so that frameNumber lands on a multiple of rate: with rate 2,
        // frameNumber 7 gives 1 and frameNumber 8 gives 2.
        framesBeforeNextStorage = rate - frameNumber % rate;
    }

    @Override
    public int getFrameCount() {
        return framesOnDisk;
    }

    private void evictOldFrames() {
        int numberOfDeletedFrames = ((FrameDirectory) getFrameStore()).deleteFrames(frameNumber, rate);
        framesOnDisk -= numberOfDeletedFrames;
    }

}
